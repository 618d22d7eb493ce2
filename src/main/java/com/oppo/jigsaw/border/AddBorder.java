/*
 * Loads one border image from the border directory by index, scales it to 512x512 and keeps its
 * pixels, then scans the alpha channel to find the window where the photo goes. getBorderItem
 * pairs the scaled border with that window, mapped from 512-pixel space into cropSize space.
 * getPicWidth and getPicHeight write orgBmpLeft and orgBmpTop as side effects, so getOrgBmpRect
 * calls them before reading those fields. Only the load happens in the constructor; the scan runs
 * again on every getBorderItem call.
 */
package com.oppo.jigsaw.border;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.SaveFile;

import java.io.File;

/**
 * 加边框功能
 *
 */
public class AddBorder {
	
	/*加边框-边框图片*/
	private Bitmap borderBmp;
	/*加边框-边框图片宽*/
	private int borderWidth;
	/*加边框-边框图片高*/
	private int borderHeight;
	/*边框图片像素*/
	private int[] rgbAdd;
	/*边框图片中原图的位置*/
	private int orgBmpLeft;
	private int orgBmpTop;
	/*拼接后的图片宽高*/
	private int cropSize;

	/**
	 * 加边框功能定义，默认为最大的cropBmpSize大小
	 * 
	 * @param index
	 *            边框所在索引
	 * @param cropBmpSize
	 *            拼接后图片大小
	 * 
	 */
	public AddBorder(int index, int cropBmpSize) {
		initParams(index, cropBmpSize);
	};

	/**
	 * 初始化函数，在此图片按512*512尺寸来取得
	 * 
	 */
	private void initParams(int index, int cropBmpSize) {
		// 加边框，可整合到SaveFile类里去
		File[] fileArr = BitmapUtil.getImgPath(SaveFile.BORDER_PATH, false);
		// index must be a valid position in the array getImgPath returns, or this throws
		// ArrayIndexOutOfBoundsException.
		String imgPath = fileArr[index].getPath();
		borderBmp = BitmapFactory.decodeFile(imgPath);
		// The fixed 512 size puts every scan coordinate in 512-pixel space, which is the divisor
		// used in getOrgBmpRect.
		borderBmp = Bitmap.createScaledBitmap(borderBmp, 512, 512, true);
		borderWidth = borderBmp.getWidth();
		borderHeight = borderBmp.getHeight();
		rgbAdd = getRGB(borderBmp);
		this.cropSize = cropBmpSize;
	}

	/**
	 * 得到变形后的原图位置
	 * 
	 */
	private Rect getOrgBmpRect() {

		int cropWidth = getPicWidth();
		int cropHeight = getPicHeight();
		// The window is made square, using the larger of the scanned width and height for both
		// sides.
		if (cropWidth <= cropHeight) {
			cropWidth = cropHeight;
		}
		// Example: cropSize 1024 gives a scale of 2.0, so orgBmpLeft 50 with a side of 400 maps to
		// left 100 and right 900.
		float bili = cropSize / (float) (512);
		int left = (int) (orgBmpLeft * bili);
		int top = (int) (orgBmpTop * bili);
		int right = (int) ((orgBmpLeft + cropWidth) * bili);
		int bottom = (int) ((orgBmpTop + cropWidth) * bili);

		return new Rect(left, top, right, bottom);
	}

	public BorderItem getBorderItem() {
		BorderItem item = new BorderItem();
		item.setBorderBmp(borderBmp);
		item.setOrgBmpRect(getOrgBmpRect());
		return item;
	}

	private int[] getRGB(Bitmap bmp) {// 取得所有像素
		int[] pixes = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixes, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
				bmp.getHeight());
		return pixes;
	}

	// 扫描出相框有效扫描宽度
	private int getPicWidth() {
		int left = borderWidth;
		int right = 0;
		int heig = 0;
		boolean flag = false;
		boolean BlobacktoRed = false;
		boolean RedtoRednum = false;
		while (heig < borderHeight) {
			flag = false;
			BlobacktoRed = false;
			RedtoRednum = false;
			int wi = 0;
			while (wi < borderWidth) {
				// getPixels used a stride of borderWidth, so the pixels are stored row by row.
				int nowPixes = rgbAdd[borderWidth * heig + wi];
				// 透明度位，判断是否完全不透明
				int blud = nowPixes & 0xff000000;

				if (!flag && blud == 0xff000000) {
					flag = true;
				} else if (flag && !BlobacktoRed && blud != 0xff000000) {
					BlobacktoRed = true;
					if (wi < left) {
						left = wi;
					}
					// Jumping to the centre makes the next opaque pixel found lie on the window's
					// right side, not on the border just crossed.
					wi = borderWidth / 2;
				}
				if (flag && BlobacktoRed && !RedtoRednum) {
					if (blud == 0xff000000) {
						RedtoRednum = true;
						if (wi > right) {
							right = wi;
						}
						break;
					}
				}
				wi++;
			}
			heig++;
		}
		// Side effect that getOrgBmpRect depends on.
		orgBmpLeft = left;
		return right - left;
	}

	// 扫描出相框有效扫描高度
	private int getPicHeight() {
		int top = borderHeight;
		int bottom = 0;
		boolean flag = false;
		boolean BlobacktoRed = false;
		boolean RedtoRednum = false;
		int wi = 0;
		while (wi < borderWidth) {
			flag = false;
			BlobacktoRed = false;
			RedtoRednum = false;
			int heig = 0;
			while (heig < borderHeight) {
				int nowPixes = rgbAdd[borderWidth * heig + wi];
				// 透明度位，判断是否完全不透明
				int blud = nowPixes & 0xff000000;

				if (!flag && blud == 0xff000000) {
					flag = true;
				} else if (flag && !BlobacktoRed && blud != 0xff000000) {
					BlobacktoRed = true;
					if (heig < top) {
						top = heig;
					}
					heig = borderHeight / 2;
				}
				if (flag && BlobacktoRed && !RedtoRednum) {
					if (blud == 0xff000000) {
						RedtoRednum = true;
						if (heig > bottom) {
							bottom = heig;
						}
						break;
					}
				}
				heig++;
			}
			wi++;
		}
		orgBmpTop = top;
		return bottom - top;
	}
}

/*
 * Maps a picture count to the five XML template resources for that count, covering counts 2
 * through 6; any other count gets an empty array, which is returned unchanged.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.graphics.drawable.NinePatchDrawable;

import com.oppo.gallery3d.R;

public class TemplateUnits {
/**
 * Static field, so a single drawable is shared by every caller in the process.
 */
public static NinePatchDrawable ninePatchDrawable;
	
	
	/*********************************************************************
	 * 函数名：getXmlResIds 功能：获取 对应的模板资源id
	 * @param imageCount 区域数量
	 * @return  对应的模板XML资源Id数组
	 ******************************************************************/
	public static int[] getXmlResIds(int imageCount) {
		// An empty array is the default so that unsupported counts give a zero-length result
		// instead of null.
		int[] xmlIds = {};
		switch (imageCount) {
		case 2:
			xmlIds = new int[] { R.xml.free_2_1, R.xml.free_2_2,
					R.xml.free_2_3, R.xml.free_2_4, R.xml.free_2_5 };
			break;
		case 3:
			xmlIds = new int[] { R.xml.free_3_1, R.xml.free_3_2,
					R.xml.free_3_3, R.xml.free_3_4, R.xml.free_3_5 };
			break;
		case 4:
			xmlIds = new int[] { R.xml.free_4_1, R.xml.free_4_2,
					R.xml.free_4_3, R.xml.free_4_4, R.xml.free_4_5 };
			break;
		case 5:
			xmlIds = new int[] { R.xml.free_5_1, R.xml.free_5_2,
					R.xml.free_5_3, R.xml.free_5_4, R.xml.free_5_5 };
			break;
		case 6:
			xmlIds = new int[] { R.xml.free_6_1, R.xml.free_6_2,
					R.xml.free_6_3, R.xml.free_6_4, R.xml.free_6_5 };
			break;
		}
		return xmlIds;
	}
}

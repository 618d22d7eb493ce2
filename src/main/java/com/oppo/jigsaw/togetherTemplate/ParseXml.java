/*
 * Reads a compiled XML layout template into a list of areas, each an ordered list of points whose
 * maps hold the keys "x", "y" and "d". The constructor parses once and keeps the result, and the
 * getters only read it. A point's values come from its comma-separated text, and on a 480-wide
 * screen x and y are scaled down first.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ParseXml {
	/**
	 * Outer list is one entry per Area element in document order; inner list is that area's points
	 * in the order their CenterXY elements close.
	 */
	private ArrayList<ArrayList<HashMap<String, Integer>>> areaList; // 背景的模板文件（单个文件存储多个Area）
	private Context context;
	private int screenWidth = 0;

	public ParseXml(Context context, int XmlID, int screenWidth) {
		this.context = context;
		this.screenWidth = screenWidth;
		// 获取区域列表
		areaList = parse(XmlID);
	}

	/**
	 * Reuses one point map and one area list as scratch and copies each on its closing tag, so
	 * later clears cannot change entries already stored. On a pull-parser or IO error the stack
	 * trace is printed and the areas finished so far are returned.
	 */
	private ArrayList<ArrayList<HashMap<String, Integer>>> parse(int resID) {
		// 区域列表，根据生成的布局文件，模板中设置有多少个矩形区域（Area），这个区域列表就动态包含多少个元素
		ArrayList<ArrayList<HashMap<String, Integer>>> t_list = new ArrayList<ArrayList<HashMap<String, Integer>>>();
		ArrayList<HashMap<String, Integer>> l = new ArrayList<HashMap<String, Integer>>();
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		XmlResourceParser xrp = context.getResources().getXml(resID);
		int eventType = 0;
		try {
			eventType = xrp.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {// 开始一个区域或一个坐标点
					if ("Area".equals(xrp.getName())) {
						l.clear();
					} else if ("CenterXY".equals(xrp.getName())) {
						hashMap.clear();
					}
				} else if (eventType == XmlResourceParser.END_TAG) {// 各区域中，矩形四个点的坐标（CenterXY）
					if ("CenterXY".equals(xrp.getName()))// 取完当前内容后，开始取下一个矩形区域
					{
						HashMap<String, Integer> tmpMap = new HashMap<String, Integer>();
						tmpMap.putAll(hashMap);
						l.add(tmpMap);
					} else if ("Area".equals(xrp.getName())) // 取完一个区域，进入下一个
					{
						ArrayList<HashMap<String, Integer>> tmpList = new ArrayList<HashMap<String, Integer>>();
						tmpList.addAll(l);
						t_list.add(tmpList);
					}
				} else if (eventType == XmlResourceParser.TEXT) {
					// 480宽的屏幕按比例缩放模板坐标
					if (screenWidth == 480) {

						// Text is read as "x,y,d". Text with fewer than three integer fields
						// throws NumberFormatException, which neither catch clause handles.
						int x = Integer.parseInt(xrp
								.getText().split(",")[0]);
						int y = Integer.parseInt(xrp
								.getText().split(",")[1]);
						// Integer math truncates: x 500 becomes 470, and y 600 becomes 499800 /
						// 1000 = 499; d is not scaled.
						x = x * 94 / 100;
						y = y * 833 / 1000;
						hashMap.put("x", x);
						hashMap.put("y", y);
						hashMap.put("d",
								Integer.parseInt(xrp.getText().split(",")[2]));

					} else {
						hashMap.put("x",
								Integer.parseInt(xrp.getText().split(",")[0]));
						hashMap.put("y",
								Integer.parseInt(xrp.getText().split(",")[1]));
						hashMap.put("d",
								Integer.parseInt(xrp.getText().split(",")[2]));
					}
				}
				eventType = xrp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on a caught error alike, so the resource parser is always
			// closed.
			xrp.close();
		}

		return t_list;
	}

	public ArrayList<HashMap<String, Integer>> getPointList(int pos) {

		// An out-of-range index gives null rather than throwing, so callers must check the result.
		if (pos < 0 || pos >= areaList.size()) {
			return null;
		}
		return areaList.get(pos);
	}

	public ArrayList<ArrayList<HashMap<String, Integer>>> getAreaList() {
		return areaList;
	}

	public int getAreaCount() {
		return areaList.size();
	}

}

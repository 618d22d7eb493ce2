/*
 * Holds shared layout values and background-paper resource id tables for the photo join. Every
 * field is public, static and mutable, so any class can read or overwrite them. The template
 * tables each group five drawable ids, and hasTemplate gathers those tables into one two-level
 * array.
 */
package com.oppo.jigsaw.togetherjoin;

import android.graphics.drawable.NinePatchDrawable;

import com.oppo.gallery3d.R;

/**
 * 合照相关的常量类
 */
public class JoinUnit {

	public static int screenWidth;// 屏幕宽度
	public static int screenHeight;// 屏幕高度
	public static int picWidth;// 照片的宽度
	public static int picHeight;// 照片的高度
	public static int spaceLeft;// 照片左边框距离背景左边的距离
	public static int spaceRight;// 照片右边框距离背景右边的距离
	public static int spaceTop;// 第一张照片的上边框距离背景上边框的距离
	public static int spaceX;// 横行两张照片之间，左图的右边框距离右图的左边框距离
	public static int spaceY;// 竖排照片之间，上面一张照片的下边框距离下面一张照片的上边框距离
	public static int shadowWidth;// 阴影宽度
	public static int shadowHeight;// 阴影高度
	public static int childHeight;//照片单元的高度
	
	public static NinePatchDrawable ninePatchDrawable;//当前的合照纸（背景图片）
	/**
	 * These three arrays start empty, so a loop over them does nothing and any index into them
	 * throws until another array is assigned.
	 */
	public static int[] joinIds=new int[]{};//每一种纸
	public static int[] hasBottomIds=new int[]{};//有阴影的纸
	public static int[] hasBorderIds=new int[]{};

	public static int[] hasTemplate2Ids=new int[]{R.drawable.template_2_1,R.drawable.template_2_2,R.drawable.template_2_3,R.drawable.template_2_4,R.drawable.template_2_5};
	public static int[] hasTemplate3Ids=new int[]{R.drawable.template_3_1,R.drawable.template_3_2,R.drawable.template_3_3,R.drawable.template_3_4,R.drawable.template_3_5};
	public static int[] hasTemplate4Ids=new int[]{R.drawable.template_4_1,R.drawable.template_4_2,R.drawable.template_4_3,R.drawable.template_4_4,R.drawable.template_4_5};
	public static int[] hasTemplate5Ids=new int[]{R.drawable.template_5_1,R.drawable.template_5_2,R.drawable.template_5_3,R.drawable.template_5_4,R.drawable.template_5_5};
	public static int[] hasTemplate6Ids=new int[]{R.drawable.template_6_1,R.drawable.template_6_2,R.drawable.template_6_3,R.drawable.template_6_4,R.drawable.template_6_5};
	/**
	 * Built from the arrays above when the class loads, so hasTemplate[0] is hasTemplate2Ids and
	 * hasTemplate[4] is hasTemplate6Ids; it holds the same array objects, so a change to an
	 * element shows through both names.
	 */
	public static int[][] hasTemplate={hasTemplate2Ids,hasTemplate3Ids,hasTemplate4Ids,hasTemplate5Ids,hasTemplate6Ids};

}

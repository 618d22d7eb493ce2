/*
 * Holds the beautify settings that Sfb.processFace hands to native code together with a face. It
 * has named constants for the mode and type choices, public integer levels and types, and colors.
 * Every level and type starts at 0, and each instance gets its own Rgb objects.
 */
package com.oppo.gallery3d.docactivity.beautify;

import com.oppo.gallery3d.docactivity.image.Rgb;

public class SfbConfiguration {
	public static final int LIPSHARPENING_TYPE_1 = 1;
	public static final int LIPSHARPENING_TYPE_2 = 2;
	public static final int LIPSHARPENING_TYPE_3 = 3;

	public static final int EYELINER_MAX_TYPE_1 = 1;
	public static final int EYELINER_MAX_TYPE_2 = 2;
	public static final int EYELINER_MAX_TYPE_3 = 3;
	public static final int EYELINER_MAX_TYPE_4 = 4;

	public static final int EYESHADOW_TYPE_1 = 1;
	public static final int EYESHADOW_TYPE_2 = 2;
	public static final int EYESHADOW_TYPE_3 = 3;
	public static final int EYESHADOW_TYPE_4 = 4;
	/**
	 * MODE_FACE_ONLY: 仅处理人脸部分
	 */
	public static final int MODE_FACE_ONLY = 1;
	/**
	 * SFB_MODE_FULL_BODY: 处理全身
	 */
	public static final int SFB_MODE_FULL_BODY = 2;


	public static final int SKIN_SMOOTHING_SUBTLE = 1;
	public static final int SKIN_SMOOTHING_SKINSOFTENING = 2;
	public static final int SKIN_SMOOTHING_EVEN = 3;

	/**
	 * The skin toning values 1 to 5 are split between these SFB_ names and the SKIN_TONING_ names
	 * below, so the two groups never share a value.
	 */
	public static final int SFB_SKIN_TONING_PALE  = 2;
	public static final int SFB_SKIN_TONING_WARM  = 3;

	public static final int SKIN_TONING_WHITE      = 1;
	public static final int SKIN_TONING_TAN        = 4;
	public static final int SKIN_TONING_FOUNDATION = 5;

	public static final int CATCHLIGHT_UMBRELLA  = 1;
	public static final int CATCHLIGHT_RINGFLASH = 2;
	public static final int CATCHLIGHT_SOFTBOX   = 3;
	public static final int CATCHLIGHT_BEAUTYDISH= 4;
	public static final int CATCHLIGHT_OUTDOORS  = 5;


	public static final int MASCARA_TYPE_1       = 1;
	public static final int MASCARA_TYPE_2       = 2;
	public static final int MASCARA_TYPE_3       = 3;

	/**
	 * These fields are public and mutable with no range checks here, so whatever a caller writes
	 * reaches native code unchanged.
	 */
	public int skinSmoothingLevel = 0, skinSmoothingMode = 0, skinSmoothingType = 0, eyesEnhancementLevel = 0, teethWhiteningLevel = 0, skinToningLevel = 0,
				skinToningMode = 0, skinToningType = 0, eyesEnlargementLevel = 0, deflashLevel = 0, faceSlimmingLevel = 0, catchlightLevel = 0, catchlightType = 0,
				blushLevel = 0, mascaraLevel = 0, mascaraType = 0, eyeshadowLevel = 0, eyeshadowType = 0, lipstickLevel = 0, eyelinerLevel = 0, eyelinerType = 0,
				liplinerLevel = 0, lipsharpeningLevel = 0, lipsharpeningType = 0;
	/**
	 * Each configuration creates its own color objects, so changing one face's colors does not
	 * affect another face's.
	 */
	public Rgb foundationColor = new Rgb(), blushColor = new Rgb(), eyeShadowColor1 = new Rgb(), eyeShadowColor2 = new Rgb(), lipstickColor = new Rgb(), liplinerColor = new Rgb();
}

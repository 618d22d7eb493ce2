/*
 * At start-up, loads settings into static fields and moves two save folders to their current paths
 * using SaveFile.
 */
package com.oppo.jigsaw.forActivity;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.oppo.jigsaw.utils.SaveFile;

public class MyBitmapApplication extends Application {

	public static String SETTING = "setting";
	public static String SETTING_RATIO = "setting_ratio";
	public static String SETTING_CAMERA = "setting_camera";
	public static float Ratio = 1.6f;
	public static boolean camera_switch = false;
	public static boolean have_sub_camera = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the folder renames, so the static settings are ready as soon as onCreate
		// returns.
		setSavedPhotoRatio();

		SaveFile.renameFolder(getApplicationContext(), SaveFile.OLD_Caches_PATH, SaveFile.Caches_PATH);
		SaveFile.renameFolder(getApplicationContext(), SaveFile.OLD_IMG_PATH, SaveFile.IMG_PATH);
	}

	private void setSavedPhotoRatio() {
		SharedPreferences set = getSharedPreferences(SETTING, 0);
		set.getFloat(SETTING_RATIO, 1f);
		// The camera switch comes from the "setting" preferences and defaults to false.
		boolean c_switch = set.getBoolean(SETTING_CAMERA, false);
		boolean have_sub = detectSubCamera();

		/**
		 * 用于设置默认图片比例
		 */
		Ratio = 1.3f;
		camera_switch = c_switch;
		have_sub_camera = have_sub;

	}

	/**
	 * Reports a second camera only when more than one is present. It returns false if the count
	 * query fails, including when the method does not exist on the device.
	 */
	private boolean detectSubCamera() {
		try {
			int camera_num = Camera.getNumberOfCameras();
			if (camera_num > 1)
				return true;
			return false;
		} catch (java.lang.NoSuchMethodError e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

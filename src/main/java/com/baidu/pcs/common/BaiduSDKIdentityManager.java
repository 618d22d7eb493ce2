/*
 * Builds and caches three SDK identifiers in a process-wide singleton: a device UID, an
 * AES-encrypted channel ID (CID) and a user-agent string. The first getInstance call runs init
 * once. init reads or creates the UID in private SharedPreferences, then takes the CID from
 * preferences or a bundled resource file and encrypts it with a key built from the UID. Last, it
 * assembles the UA from display, OS and package details. Because the CID key depends on mUID, the
 * UID must be computed first; with a null Context nothing is persisted and defaults are used.
 */
package com.baidu.pcs.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.pcs.common.tools.AES;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.common.tools.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * 类描述: BaiduPCS SDK SDK标识管理。
 * <p>
 * <ul>管理: 
 *   <li>UID(Unique ID)</li>
 *   <li>CID(Channel ID)</li>
 *   <li>UA(User Agent)</li>
 * </ul>
 *
 */
public final class BaiduSDKIdentityManager {

	private static final String TAG = BaiduSDKIdentityManager.class
			.getSimpleName();

	private static final String PREFIX = "X_";

	private static final String UNDERLINE = "_";

	/** SP属性文件名。 */
	private static final String PREFS_NAME = "xcloud_identity";

	/** unique id key in sharedPreferences */
	private static final String KEY_UID = "uid";

	/** channel id key in sharedPreferences */
	private static final String KEY_CID = "tnconfig";

	/** Default channel id key */
	private static final String DEFAULT_CID = "";

	/** Default unique id. */
	private static final String DEFAULT_UID = "";

	/** CID文件名。 */
	private static final String CID_FILE_PATH = "pcs_tnconfig.ini";

	/** a1 */
	private static final String PLATFORM_IDENTITY = "a1";

	/** default package name in user agent */
	private static final String DEFAULT_PACHAGE_NAME = "com.baidu.pcs";

	/** default version name in user agent */
	private static final String DEFAULT_VERSION_NAME = "2.0.0.0";

	/** PCS SDK version */
	private static final String SDK_VERSION = "2.0.1.24";

	/** PCS SDK Name */
	private static final String SDK_NAME = "PCS";

	/** AES key private key. */
	private static final String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";

	/** default width */
	private static final int DEFAULT_WIDTH = 0;
	
	/** default height */
	private static final int DEFAULT_HEIGHT = 0;

	/**
	 * Created on the first getInstance call; later calls return it whatever Context they pass.
	 */
	private static BaiduSDKIdentityManager mInstance;

	private String mUID;

	// CID for common external application
	private String mCID;
	
	// CID for baidu product
	private String mCIDForBaiduProduct = "";

	private String mUA;

	private SharedPreferences mSettings;

	private BaiduSDKIdentityManager(Context context) {
		init(context);
	}

	/**
	 * 获得管理类单例
	 * @param context Context.
	 * @return
	 */
	public static BaiduSDKIdentityManager getInstance(Context context) {
		if (mInstance == null) {
			if (context != null) {
				// Keeps the application context, so the instance does not hold on to a
				// shorter-lived context.
				mInstance = new BaiduSDKIdentityManager(
						context.getApplicationContext());
			} else {
				mInstance = new BaiduSDKIdentityManager(null);
			}
		}
		return mInstance;
	}

	private void init(Context context) {
		
		if (context != null) {
			mSettings = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		}
		mUID = getUID(context);
		
		// mCIDForBaiduProduct still holds its initial empty string at this point, so init always
		// falls through to getCID. A later setCIDForBaiduProduct call does not change mCID.
		mCID = getCIDForBaiduProduct();
		if (TextUtils.isEmpty(mCID)) {
			mCID = getCID(context);
		}
		mUA = getUA(context);
	}

	private String getCID(Context context) {

		String cid = null;

		// A stored CID is already encrypted and is returned as it is.
		if (mSettings != null) {
			cid = mSettings.getString(KEY_CID, DEFAULT_CID);
		}

		if (TextUtils.isEmpty(cid)) {
			InputStream is = null;
			BufferedReader br = null;
			try {

				is = this.getClass().getResourceAsStream(CID_FILE_PATH);

				// Only the first line of the resource is used as the CID.
				br = new BufferedReader(new InputStreamReader(is));

				cid = br.readLine();

			} catch (IOException e) {
				CloudDebugger.e(TAG, e.getMessage());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				if (!TextUtils.isEmpty(cid)) {
					// Encrypts with PRIVATE_KEY plus the UID, so the result depends on the UID. If
					// encryption throws, the unencrypted value is kept and stored.
					cid = AES.encrypt(generatePassword(), cid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Saved so that later starts take the preferences branch above.
			if (cid != null && mSettings != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString(KEY_CID, cid);
				editor.commit();
			}

		}

		if (cid == null) {
			cid = DEFAULT_CID;
		}

		return cid;
	}

	/**
	 * AES加密密钥。
	 * @return
	 */
	private String generatePassword() {
		// The key is the constant concatenated with the current mUID.
		return PRIVATE_KEY + mUID;
	}

	/**
	 * 获得百度应用的渠道ID。
	 * @return 百度应用的渠道ID
	 */
	public String getCIDForBaiduProduct() {
		return mCIDForBaiduProduct;
	}
	
	/**
	 * 设置百度应用的渠道ID。
	 * @param cid 百度应用的渠道ID
	 */
	public void setCIDForBaiduProduct(String cid) {
		if (!TextUtils.isEmpty(cid)) {
			// Encrypted with the same UID-derived key as the CID. Null or empty input leaves the
			// previous value.
			this.mCIDForBaiduProduct = AES.encrypt(generatePassword(), cid);
		}
	}

	/**
	 * 获得渠道ID。
	 * @return 渠道ID
	 */
	public String getCID() {
		return mCID;
	}

	private String getUA(Context context) {

		StringBuffer ua = new StringBuffer();

		String android_version = Build.VERSION.RELEASE;
		int sdk_version = Build.VERSION.SDK_INT;
		
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;

		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}

		// For example, a 1080x1920 screen on Android 10 (SDK 29) gives X_1080_1920_a1_10_29_.
		// Package, version, SDK name, SDK version and device model follow, joined by underscores.
		ua.append(PREFIX).append(width).append(UNDERLINE).append(height)
		        .append(UNDERLINE).append(PLATFORM_IDENTITY)
		        .append(UNDERLINE).append(android_version)
		        .append(UNDERLINE).append(sdk_version).append(UNDERLINE);

		String packageName = DEFAULT_PACHAGE_NAME;
		String version_name = DEFAULT_VERSION_NAME;

		if (context != null) {
			packageName = context.getPackageName();
			PackageInfo pinfo;
			try {
				pinfo = context.getPackageManager().getPackageInfo(packageName,
						0);
				// If the lookup fails, the default version name is kept, but packageName stays the
				// context's.
				version_name = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		ua.append(packageName).append(UNDERLINE).append(version_name)
		        .append(UNDERLINE).append(SDK_NAME).append(UNDERLINE)
		        .append(SDK_VERSION).append(UNDERLINE).append(Build.MODEL);

		return ua.toString();
	}

	/**
	 * 获得UID
	 * @return
	 */
	public String getUID() {
		return mUID;
	}

	private String getUID(Context context) {

		String uid = null;

		if (mSettings != null) {
			uid = mSettings.getString(KEY_UID, DEFAULT_UID);
		}

		// A UID is generated only when none is stored, so the saved value stays the same across
		// restarts.
		if (TextUtils.isEmpty(uid)) {
			uid = generateUID(context);
			// With a null Context, generateUID returns an empty string and nothing is saved.
			if (mSettings != null && uid != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString(KEY_UID, uid);
				editor.commit();
			}
		}

		return uid;
	}

	private String generateUID(Context context) {

		String uid = "";

		if (context != null) {
			String id = getDeviceId(context);

			Random random = new Random();
			// Ten random decimal digits are mixed in, so regenerating on the same device gives a
			// different UID.
			StringBuffer rand = new StringBuffer(10);

			for (int i = 0; i < 10; i++) {
				rand.append(random.nextInt(10));
			}

			String r = rand.toString();

			// For example, device part abc-0 with digits 0123456789 gives X_abc-0|0123456789,
			// whose MD5 hex becomes the UID. If digest returns null, the raw string is used
			// instead.
			uid = PREFIX + id + "|" + r;

			byte[] buff = MD5Util.digest(uid);
			if (buff != null) {
				uid = MD5Util.toHex(buff);
			}
		}

		return uid;
	}

	

	private String getDeviceId(Context context) {

		TelephonyManager tm = null;
		String meta_id = null;

		// MetaID
		if (context != null) {
			tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}

		if (tm != null) {
			try {
				// getDeviceId can throw SecurityException without phone-state permission; in that
				// case the error is logged and "0" is used.
				meta_id = tm.getDeviceId();
			} catch (SecurityException e) {
				CloudDebugger.e(TAG, e.getMessage());
			}
		}

		if (TextUtils.isEmpty(meta_id)) {
			meta_id = "0";
		} else {
			StringBuilder buffer = new StringBuilder(meta_id);
			// The device ID is used reversed.
			meta_id = buffer.reverse().toString();
		}

		// AndroidId
		String android_id = null;

		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			android_id = Settings.Secure.getString(resolver,
					Settings.Secure.ANDROID_ID);
		}

		if (TextUtils.isEmpty(android_id)) {
			android_id = "0";
		}

		// Returns "<reversed device id>-<android id>", with each part "0" when it is unavailable.
		return (meta_id + "-" + android_id);
	}

	/**
	 * 获得UA
	 * @return
	 */
	public String getUA() {
		return mUA;
	}
}

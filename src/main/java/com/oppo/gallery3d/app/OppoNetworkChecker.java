/*
 * Static helpers that check connectivity before cloud actions and can show an error dialog.
 * connect first requires an available active network and then Wi-Fi. When both pass it runs
 * onSuccess at once; when only Wi-Fi is missing, the dialog's continue button runs it instead.
 * checkNetwork alone reports whether any active network is available, and getLocationAvaliable
 * reports whether GPS or network location is enabled.
 */
package com.oppo.gallery3d.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.NetHelper;

public class OppoNetworkChecker {

	/**
	 * Returns false whenever Wi-Fi is not connected; if the dialog is shown, it can still run
	 * onSuccess when the user chooses to continue.
	 */
	private static boolean checkWiFi(Context context, Runnable onSuccess,
			boolean enableShowDialog) {
		boolean bresult = true;
		if (NetHelper.isWifiConnected(context) == false) {
			bresult = false;
			if (enableShowDialog) {
				AlertDialog dialog = makeWiFiErrorDialog(context, onSuccess);
				dialog.show();
			}
		}
		return bresult;
    }

	public static boolean checkNetwork(Context context) {
		// Shows the error dialog by default.
		return checkNetwork(context, true);
	}

	public static boolean checkNetwork(Context context,
			boolean bIsAutoShowDialog) {
		boolean bresult = false;
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no default network; isAvailable is also required, so a
		// network that is present but unusable counts as offline.
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			bresult = true;
		} else {
			if (bIsAutoShowDialog) {
				AlertDialog dialog = makeNetWorkErrorDialog(context);
				dialog.show();
			}
		}
		return bresult;

	}

	private static AlertDialog makeNetWorkErrorDialog(final Context context) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(context, R.style.DialogAlert)
				.setTitle(context.getString(R.string.network_not_contected_title))
				.setPositiveButton(R.string.network_not_contected_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The only button just closes the dialog; no retry is made.
								dialog.dismiss();
							}
						})
				.setMessage(R.string.network_not_contected_msg).create();

		return dialog;
	}

	private static AlertDialog makeWiFiErrorDialog(Context context,
			final Runnable onSuccess) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(context, R.style.DialogAlert)
				.setTitle(context.getString(R.string.wifi_not_contected_title))
				.setPositiveButton(R.string.wifi_not_connected_continue,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// onSuccess may be null, in which case continuing runs nothing.
								if (onSuccess != null) {
									onSuccess.run();
								}
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setMessage(R.string.wifi_not_contected_msg).create();

		return dialog;
	}

	public static void connect(Context context, Runnable onSuccess) {
		connect(context, onSuccess, true);
	}

	public static void connect(Context context, Runnable onSuccess,
			boolean enableShowDialog) {
		// Example with mobile data up, Wi-Fi down and dialogs on: checkNetwork passes, checkWiFi
		// returns false and shows the dialog, so onSuccess runs only if the user presses continue.
		// With dialogs off, onSuccess never runs in that case.
		if (checkNetwork(context, enableShowDialog)) {
			if (checkWiFi(context, onSuccess, enableShowDialog)) {
				if (onSuccess != null) {
					onSuccess.run();
				}
			}
		}
	}

	public static boolean getLocationAvaliable(Context mContext) {

		boolean mIsLocationAvaliable;
		boolean mIsNetAvaliable;
		// The result is true if either the GPS or the network location provider is enabled.
		mIsLocationAvaliable = Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.GPS_PROVIDER);
		mIsNetAvaliable = Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.NETWORK_PROVIDER);
		return mIsLocationAvaliable || mIsNetAvaliable;

	}

}

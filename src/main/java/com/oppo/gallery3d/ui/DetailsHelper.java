/*
 * show builds one text line per non-null detail into an ArrayAdapter, shows it in an AlertDialog
 * and then starts LocationDetails on the same source. When LocationDetails closes with an address,
 * the line recorded at mLocationIndex is replaced in place, which is why the adapter and the index
 * outlive show. Dismissing the dialog calls the CloseListener set through setCloseListener.
 */
package com.oppo.gallery3d.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaDetails;

import java.util.ArrayList;
import java.util.Map;

// The details dialog of the item a DetailsSource names: one line a detail; the location line
// shows the coordinates until LocationDetails has resolved them to an address.
public class DetailsHelper {
    private final GalleryActivity mActivity;
    private final DetailsSource mSource;
    private final LocationDetails mLocation;
    private CloseListener mCloseListener;
    private ArrayAdapter<String> mAdapter;
    private AlertDialog mDialog;
    private int mLocationIndex = -1;

    public interface DetailsSource {
        public int getIndex();
        public int findIndex(int indexHint);
        public MediaDetails getDetails();
    }

    public interface CloseListener {
        public void onClose();
    }

    public interface DetailsViewContainer {
        public void reloadDetails(int indexHint);
        public void setCloseListener(CloseListener listener);
        public void show();
        public void hide();
        public String getLocationString();
        public String getlatlng();
        public double getlat();
        public double getlng();
    }

    public DetailsHelper(GalleryActivity activity, DetailsSource source) {
        mActivity = activity;
        mSource = source;
        mLocation = new LocationDetails(activity, source);
        mLocation.setCloseListener(new CloseListener() {
            public void onClose() {
                // Needs a resolved address, a location line found by the last show and a built
                // adapter; otherwise the coordinate text stays.
                String address = mLocation.getLocationString();
                if (address != null && mLocationIndex >= 0 && mAdapter != null) {
                    String line = mAdapter.getItem(mLocationIndex);
                    // Removed and inserted at the same index, so the line keeps its place: the
                    // location label, a colon and the address.
                    mAdapter.remove(line);
                    mAdapter.insert(String.format("%s : %s", getDetailsName(
                            mActivity.getAndroidContext(), MediaDetails.INDEX_LOCATION), address),
                            mLocationIndex);
                }
            }
        });
    }

    public void setCloseListener(CloseListener listener) {
        mCloseListener = listener;
    }

    public void show() {
        MediaDetails details = mSource.getDetails();
        if (details == null) return;
        Context context = mActivity.getAndroidContext();
        ArrayList<String> lines = new ArrayList<String>();
        // Reset on every show so an item without a location does not reuse the previous item's
        // index.
        mLocationIndex = -1;
        for (Map.Entry<Integer, Object> detail : details) {
            int key = detail.getKey();
            Object value = detail.getValue();
            // Null values add no line, so the location index is the count of lines already added,
            // not the detail key.
            if (value == null) continue;
            if (key == MediaDetails.INDEX_LOCATION) {
                double[] latlng = (double[]) value;
                mLocationIndex = lines.size();
                value = String.format("(%f, %f)", latlng[0], latlng[1]);
            } else if (key == MediaDetails.INDEX_SIZE) {
                // The size is a byte count held as a Long and shown in readable units by the
                // platform formatter.
                value = Formatter.formatFileSize(context, (Long) value);
            }
            // Keys with a unit get the unit string after the value: name, colon, value, unit.
            if (details.hasUnit(key)) {
                lines.add(String.format("%s : %s %s", getDetailsName(context, key), value,
                        context.getString(details.getUnit(key))));
            } else {
                lines.add(String.format("%s : %s", getDetailsName(context, key), value));
            }
        }
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lines);
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.details_title)
                .setAdapter(mAdapter, null)
                .setPositiveButton(R.string.ok, null)
                .create();
        // Runs on any dismissal, the OK button or hide included.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (mCloseListener != null) {
                    mCloseListener.onClose();
                }
            }
        });
        mDialog.show();
        // Called after the dialog is shown; its close listener, set in the constructor, patches
        // the location line.
        mLocation.showLocation();
    }

    public void hide() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static String resolveAddress(GalleryActivity activity, double[] latlng,
            DetailsAddressResolver.AddressResolvingListener listener) {
        // Each call builds its own resolver, so requests from separate calls do not cancel each
        // other.
        return new DetailsAddressResolver(activity).resolveAddress(latlng, listener);
    }

    public static String getDetailsName(Context context, int key) {
        switch (key) {
            case MediaDetails.INDEX_TITLE:
                return context.getString(R.string.title);
            case MediaDetails.INDEX_DATETIME:
                return context.getString(R.string.time);
            case MediaDetails.INDEX_LOCATION:
                return context.getString(R.string.location);
            case MediaDetails.INDEX_WIDTH:
                return context.getString(R.string.width);
            case MediaDetails.INDEX_HEIGHT:
                return context.getString(R.string.height);
            case MediaDetails.INDEX_MIMETYPE:
                return context.getString(R.string.mimetype);
            case MediaDetails.INDEX_SIZE:
                return context.getString(R.string.file_size);
            case MediaDetails.INDEX_PATH:
                return context.getString(R.string.path);
            default:
                // Unknown keys show the key number after the text, so key 42 reads as "Unknown
                // key42".
                return "Unknown key" + key;
        }
    }
}

/*
 * Collects an item's details in order to expose its location, without showing any view of its own.
 * reloadDetails fetches the source's details and, only when the index or the details object
 * changed, builds a DetailsAdapter. The adapter formats each entry, stores the location
 * coordinates and starts address resolution. The resolved address arrives through
 * onAddressAvailable, which stores it and signals the close listener. Items without a location
 * clear the address and signal close at once, so setCloseListener has to be called before any
 * reload.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaDetails;

import java.util.ArrayList;
import java.util.Map;

public class LocationDetails implements DetailsHelper.DetailsViewContainer {
    @SuppressWarnings("unused")
    private static final String TAG = "DialogDetailsView";

    private final GalleryActivity mContext;
    private final DetailsHelper.DetailsSource mSource;
    private int mIndex;
    private DetailsHelper.CloseListener mListener;
    private DetailsAdapter mAdapter;
    private MediaDetails mDetails;
    private String locationString;
    private String locationlatlng;
    private double[] latlng;
    

    public LocationDetails(GalleryActivity activity, DetailsHelper.DetailsSource source) {
        mContext = activity;
        mSource = source;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }
    
    public void showLocation()  {
    	reloadDetails(mSource.getIndex());
    }

    @Override
    public void reloadDetails(int index) {
        // When findIndex returns -1, or no details exist, nothing changes.
        int i = mSource.findIndex(index);
        if (i == -1) return;
        MediaDetails details = mSource.getDetails();
        if (details == null) return;
        // Rebuilding only on a change avoids a second address lookup for the same item.
        if (mIndex != i || mDetails != details) {
            mIndex = i;
            mDetails = details;
            setDetails(details);
        }
    }

    private void setDetails(MediaDetails details) {
        mAdapter = new DetailsAdapter(details);
    }
    @Override
    public String getLocationString() {
    	return locationString;
    }
    @Override
    public String getlatlng() {
    	return locationlatlng;
    }
    @Override
    public double getlat() {
    	// Both coordinates read 0.0 until a location entry has been seen.
    	return latlng==null?0.0:latlng[0];
    }
    @Override
    public double getlng() {
    	return latlng==null?0.0:latlng[1];
    }

    private class DetailsAdapter implements DetailsAddressResolver.AddressResolvingListener {
        private final ArrayList<String> mItems;
        private int mLocationIndex;

        public DetailsAdapter(MediaDetails details) {
            Context context = mContext.getAndroidContext();
            mItems = new ArrayList<String>(details.size());
            mLocationIndex = -1;
            setDetails(context, details);
        }

        private void setDetails(Context context, MediaDetails details) {
            boolean containLocation = false;
            for (Map.Entry<Integer, Object> detail : details) {
                // entries with key 1 are skipped
                if (detail.getKey() == 1)
                    continue;  
                String value = "";
                switch (detail.getKey()) {
                    
                    case 4: { // location entry
                        containLocation = true;
                        // The location value is cast to a double array; the getters read [0] as
                        // latitude and [1] as longitude.
                        latlng = (double[]) detail.getValue();
                        // The position this entry will take in mItems, so the resolved address can
                        // replace it later.
                        mLocationIndex = mItems.size();
                        // Whatever resolveAddress returns at this point is kept as locationlatlng
                        // and shown until onAddressAvailable delivers an address.
                        value = DetailsHelper.resolveAddress(mContext, latlng,
                                this);
                        locationlatlng = value;
                        break;
                    }
                }
                // Every entry gets a line of the form "name : value", with the unit appended when
                // the key has one. Entries other than the location carry an empty value.
                int key = detail.getKey();
                if (details.hasUnit(key)) {
                    value = String.format("%s : %s %s", DetailsHelper.getDetailsName(context, key), value,
                            context.getString(details.getUnit(key)));
                } else {
                    value = String.format("%s : %s", DetailsHelper.getDetailsName(context, key), value);
                }
                mItems.add(value);
            }
            if (!containLocation) {
            	locationString = null;
            	mListener.onClose();
            }
        }

        @Override
        public void onAddressAvailable(String address) {
            locationString = address;
            if (address != null) {
                // A null address leaves the item and the listener untouched.
                mItems.set(mLocationIndex, address);
                if(mListener != null)
            		mListener.onClose();
            }
        }
    }

	@Override
	public void setCloseListener(DetailsHelper.CloseListener listener) {
		mListener = listener;
	}
}

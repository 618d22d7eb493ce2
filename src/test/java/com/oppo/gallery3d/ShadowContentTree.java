package com.oppo.gallery3d;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for the start command and tests: on a phone a change notified on a URI also reaches the
 * observers of the URIs beneath it (the albums provider notifies its base URI); Robolectric's resolver
 * reaches only those of the URI itself and, when they ask for it, those above it.
 */
@Implements(ContentResolver.class)
public class ShadowContentTree extends ShadowContentResolver {
    private static final List<Map.Entry<Uri, ContentObserver>> sObserved =
            new CopyOnWriteArrayList<Map.Entry<Uri, ContentObserver>>();

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        sObserved.add(new SimpleEntry<Uri, ContentObserver>(uri, observer));
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        sObserved.removeIf(entry -> entry.getValue() == observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        for (Map.Entry<Uri, ContentObserver> entry : sObserved) {
            if (entry.getValue() != observer && entry.getKey().toString().startsWith(uri + "/")) {
                entry.getValue().dispatchChange(false, uri);
            }
        }
    }

    @Resetter
    public static void forget() {
        sObserved.clear();
    }
}

/*
 * Keeps a table of hidden folders in the gallery's albums provider in step with a folder list
 * published as XML by a system update provider. initializeBlacklist compares the version and
 * storage roots saved in shared preferences with the provider's version and the current roots.
 * When they differ, saveBlackListToDB parses the XML, or falls back to a bundled string array, and
 * replaces every forced row with one row per folder under each available root. The preferences are
 * updated only when that save reports success.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Debugger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Blacklist {
    private static final String TAG = "Blacklist";
    /**
     * This preference key stores the list version last written to the table, and 0 means nothing
     * was recorded yet.
     */
    private static final String BLACKLIST_VERSION = "blacklist_version";
    /**
     * These two preference keys store the storage roots that were used as prefixes for the rows
     * last written.
     */
    private static final String BLACKLIST_INTERNAL_PREFIX = "blacklist_internal_prefix";
    private static final String BLACKLIST_EXTERNAL_PREFIX = "blacklist_external_prefix";
    /**
     * The row whose filtername matches this name supplies both a version and the XML list.
     */
    private static final String NEARME_BLACKLIST_URI = "content://com.nearme.romupdate.provider.db/update_list";
    private static final String BLACKLIST_NAME = "album-filter";
    private static final Uri BLACKLIST_URI = Uri
            .parse("content://com.oppo.gallery3d.albumsprovider/hidedirs");

    /**
     * Returns false only in the case named below. A null string selects the bundled resource list.
     * A parse failure or an XML with no items leaves the list null, so the method returns true
     * without deleting or inserting anything.
     */
    private static boolean saveBlackListToDB(Context context, String blacklistStr) {
        String[] defaultlist = null;
        try {
            if (blacklistStr != null) {
                defaultlist = parserFilterBlock(blacklistStr);
            } else {
                defaultlist = context.getResources().getStringArray(
                        R.array.default_hid_bucket_list);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Only fails when there is a list to save but no sdcard to apply it to
        boolean result = true;
        if (defaultlist != null && defaultlist.length != 0) {
            Debugger.d(TAG, "saveBlackListToDB paths=" + Arrays.toString(defaultlist));
            String internal = OppoEnvironment.getInternalSdcard(context);
            String external = OppoEnvironment.getExternalSdcard(context);
            if ((internal != null) || (external != null)) {
                ContentResolver cr = context.getContentResolver();
                // Rows with is_force = 1 from an earlier run are deleted first, so a rewrite
                // replaces them instead of adding duplicates, and rows with any other is_force
                // value are kept.
                cr.delete(BLACKLIST_URI, "is_force = 1", null);
                if (external != null) {
                    insert(context, cr, external, defaultlist);
                }
                if (internal != null) {
                    insert(context, cr, internal, defaultlist);
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds one row per folder by prepending the root, so an entry "/x" under root "/a" becomes
     * "/a/x". All rows are then sent in a single bulkInsert.
     */
    private static void insert(Context context, ContentResolver cr, String prefix,
            String[] defaultlist) {
        int count = defaultlist.length;
        ContentValues[] values = new ContentValues[count];
        for (int i = 0; i < count; ++i) {
            values[i] = createContentValue(prefix + defaultlist[i]);
        }
        cr.bulkInsert(BLACKLIST_URI, values);
    }

    private static ContentValues createContentValue(String path) {
        ContentValues values;
        if (path == null) {
            values = null;
        } else {
            values = new ContentValues();
            // The id is the hash of the lower-cased path, so the same path in any letter case maps
            // to the same bucket_id.
            values.put("bucket_id", path.toLowerCase(Locale.US).hashCode());
            values.put("is_force", 1);
            values.put("data", path);
        }
        return values;
    }

    /**
     * Decides whether the hidden-folder table must be rewritten. A rewrite happens when the
     * provider's version is newer or either storage root differs from the saved one. For example,
     * a saved version of 3 against a provider version of 5 triggers a rewrite, and the new version
     * and roots are saved only if the rewrite succeeds.
     */
    public static void initializeBlacklist(GalleryApp application) {
        Debugger.d(TAG, "initializeBlacklist");
        Context context = application.getAndroidContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int versionFromPref = preferences.getInt(BLACKLIST_VERSION, 0);
        String internalPrefPath = preferences.getString(BLACKLIST_INTERNAL_PREFIX, null);
        String externalPrefPath = preferences.getString(BLACKLIST_EXTERNAL_PREFIX, null);

        String blackListStr = null;
        // The value starts at the saved version, so a missing provider row makes the two versions
        // equal and cannot trigger a newer-version rewrite by itself.
        int versionFromDB = versionFromPref;
        {
            ContentResolver cr = context.getContentResolver();
            String[] PROJECTION = new String[] {
                    "version", "xml",
            };

            Cursor cursor = null;
            try {
                cursor = cr.query(Uri.parse(NEARME_BLACKLIST_URI), PROJECTION, "filtername=\""
                        + BLACKLIST_NAME + "\"", null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 0 is the version, so this logs the version and not the XML.
                    Debugger.d(TAG, "getBlackListStr=" + cursor.getString(0));
                    blackListStr = cursor.getString(1);
                    versionFromDB = cursor.getInt(0);
                } else {
                    Log.w(TAG, "cursor is null or empty = ");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Debugger.d(TAG, "initializeBlacklist version from pref=" + versionFromPref + " internal ="
                + internalPrefPath);
        Debugger.d(TAG, "initializeBlacklist version from db=" + versionFromDB);

        String currentInternalPath = OppoEnvironment.getInternalSdcard(context);
        String currentExternalPath = OppoEnvironment.getExternalSdcard(context);
        // On a first run the saved roots are null, so any mounted root differs from them and
        // forces a save even when the provider has no row, in which case the bundled list is used.
        if (versionFromPref < versionFromDB
                || !Utils.equals(internalPrefPath, currentInternalPath)
                || !Utils.equals(externalPrefPath, currentExternalPath)) {
            Debugger.d(TAG, "initializeBlacklist: try to get black list from NearMeRomUpdateService");
            boolean result = saveBlackListToDB(context, blackListStr);
            if (result) {
                Debugger.d(TAG, "initializeBlacklist: try to update, succeed");
                SharedPreferences.Editor editor = preferences.edit();
                // The provider's version is stored, which stays 0 when no provider row existed, so
                // a later run can still reach the fallback branch below.
                editor.putInt(BLACKLIST_VERSION, versionFromDB);
                editor.putString(BLACKLIST_INTERNAL_PREFIX, currentInternalPath);
                editor.putString(BLACKLIST_EXTERNAL_PREFIX, currentExternalPath);
                editor.commit();
            } else {
                Debugger.d(TAG, "initializeBlacklist: try to update, fail");
            }
        } else {
            // Both versions are 0 only when nothing was ever recorded and the provider gives 0 or
            // no row. In that case the bundled list is written and its resource version is saved,
            // while the roots are left unsaved.
            if ((versionFromPref == 0) && (versionFromDB == 0)) {
                saveBlackListToDB(context, null);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(BLACKLIST_VERSION, context.getResources().getInteger(
                        R.integer.default_hid_bucket_list_version));
                editor.commit();
            }
        }
    }

    /**
     * Collects the text of every "item" start tag in document order, whatever its nesting. For
     * example, <filter><item>/a</item><item>/b</item></filter> gives ["/a", "/b"]. It returns null
     * rather than an empty array when no item exists.
     */
    private static String[] parserFilterBlock(String xmlStr) throws XmlPullParserException,
            IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlStr));
        // This skips any leading whitespace and stops at the first start tag, and it throws if the
        // input does not begin with an element.
        parser.nextTag();
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        String tagName;
        // 1 is XmlPullParser.END_DOCUMENT, so the loop reads events until the input ends.
        for (int evenType = parser.getEventType(); 1 != evenType; evenType = parser.next()) {
            if (XmlPullParser.START_TAG == evenType) {
                tagName = parser.getName();
                if ("item".equals(tagName)) {
                    Debugger.v(TAG, " blacklistxml tagName=" + tagName);
                    // nextText leaves the parser on the item's end tag, so the next call to next()
                    // moves past it.
                    String values = parser.nextText();
                    tmpArrayList.add(values);
                    Debugger.v(TAG, " blacklistxml tagName=" + tagName + " values =" + values);
                }
            }

        }
        return tmpArrayList.size() > 0 ? tmpArrayList.toArray(new String[0]) : null;
    }

    /**
     * Reads an element's text, and it calls nextTag only when nextText did not already stop on an
     * end tag.
     */
    private static String safeNextText(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        String result = parser.nextText();
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return result;
    }

    /**
     * Runs the same provider query as initializeBlacklist but reads only the XML column, and it
     * returns null when there is no matching row.
     */
    private static String getBlackListStr(Context context) {
        String mBlackListStr = null;
        ContentResolver cr = context.getContentResolver();
        String[] PROJECTION = new String[] {
                "xml",
        };

        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse(NEARME_BLACKLIST_URI), PROJECTION, "filtername=\""
                    + BLACKLIST_NAME + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Debugger.d(TAG, "getBlackListStr=" + cursor.getString(0));
                mBlackListStr = cursor.getString(0);
            } else {
                Log.w(TAG, "cursor is null or empty = ");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mBlackListStr;
    }
}

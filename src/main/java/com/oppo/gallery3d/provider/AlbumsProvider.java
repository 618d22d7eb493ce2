/*
 * Serves a gallery's own SQLite database of albums, album members, hidden folders, comments,
 * upload records, tags, locked pictures and focus settings through the ContentProvider interface.
 * Each request URI is matched against the static UriMatcher table to pick a table and, for URIs
 * that end in an id, a row filter built from the path segments. The caller's selection is then
 * joined to that filter before the read, insert, update or delete runs on the database that the
 * nested DatabaseHelper opens. Schema creation, upgrade and downgrade all go through two static
 * routines that drop, recreate and seed tables according to the old and new schema versions, with
 * version 10 marking where the tag tables begin.
 */
package com.oppo.gallery3d.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of query, insert, bulkInsert, update and delete matches the URI first and throws
 * IllegalStateException for one it does not recognise, so every supported path has to be
 * registered in the static block below.
 */
public class AlbumsProvider extends ContentProvider {

    /**
     * AUTHORITY is a compile-time constant, so these URIs can use it even though it is declared
     * further down.
     */
    public static final Uri BASE_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY);
    public static final Uri ALBUMS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/albums");
    public static final String ALBUMS_URI_STRING = ALBUMS_URI.toString();

    public static final Uri PHOTO_ALBUMS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/albumsmembers");
    /**
     * Kept as a string rather than a Uri so a photo id can be appended, giving a path such as
     * "photoid/42" that matches IMAGES_MEDIA_ID_PHOTO_ALBUMS.
     */
    public static final String PHOTO_ID_URI_STRING = "content://"
            + AlbumsProvider.AUTHORITY + "/photoid";
    public static final Uri HIDE_DIRS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/hidedirs");
    public static final Uri CLOUD_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/cloud");
    public static final Uri CLOUD_HIDE_DIRS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/cloudhidedirs");
    public static final Uri COMMENT_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/comment");
    public static final Uri PHOTO_COMMENTS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/comments");
    public static final Uri AUTO_UPLOAD_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/autoupload");
    public static final Uri PHOTO_ALREADY_UPLOAD_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/alreadyupload");
    public static final Uri TAGS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/tags");
    public static final Uri UBIFOCUS_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/ubifocus");
    public static final Uri LOCKED_PIC__URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/locked_pictures");
    public static final Uri TAGS_FLAG_URI = Uri.parse("content://"
            + AlbumsProvider.AUTHORITY + "/tagsflag");

    private static final String TAG = "AlbumsProvider";
    public static final String AUTHORITY = "com.oppo.gallery3d.albumsprovider";

    private static final String PERMISSION = "com.oppo.gallery3d.permission.PROVIDER";

    /**
     * Match codes returned by URI_MATCHER; each must be distinct, and every switch below relies on
     * them to pick the table and the id filter.
     */
    private static final int PHOTO_ALBUMS = 2200;
    private static final int PHOTO_ALBUMS_ID = 2201;
    private static final int PHOTO_ALBUMS_ID_MEMBERS = 2202;
    private static final int PHOTO_ALBUMS_ID_MEMBERS_ID = 2203;
    private static final int PHOTO_ALBUMS_MEMBERS = 2205;
    private static final int PHOTO_ALBUMS_MEMBERS_ID = 2206;
    private static final int IMAGES_MEDIA_ID_PHOTO_ALBUMS = 2204;
    private static final int HIDE_DIRS = 2207;
    private static final int HIDE_DIRS_ID = 2208;
    private static final int COMMENT = 2209;
    private static final int COMMENT_ID = 2210;
    private static final int COMMENTS = 2211;
    private static final int COMMENTS_ID = 2212;
    private static final int HIDE_CLOUD_DIRS = 2213;
    private static final int HIDE_CLOUD_DIRS_ID = 2214;
    private static final int AUTO_UPLOAD_PRE = 2215;
    private static final int AUTO_UPLOAD_PRE_ID = 2216;
    private static final int ALREADY_UPLOAD = 2217;
    private static final int ALREADY_UPLOAD_ID = 2218;
    private static final int TAGS_ID = 2219;
    private static final int TAGS = 2220;
    private static final int LOCKED_PIC = 2221;
    private static final int LOCKED_PIC_ID = 2222;
    private static final int TAGS_FLAG = 2223;
    private static final int UBIFOCUS = 2224;
    private static final int UBIFOCUS_ID = 2225;

    /**
     * Table names used in both SQL and URI paths; renaming one changes the URI that clients must
     * use for it as well.
     */
    private static final String TABLE_TAGS = "tags";
    private static final String TABLE_COMMENT = "comment";
    private static final String TABLE_COMMENTS = "comments";
    private static final String TABLE_ALBUMS = "albums";
    private static final String TABLE_ALBUMS_MAP = "albums_map";
    private static final String TABLE_HIDE_DIRS = "hide_dirs";
    private static final String TABLE_HIDE_CLOUD_DIRS = "hide_cloud_dirs";
    private static final String TABLE_AUTO_UPLOAD = "auto_upload";
    private static final String TABLE_ALREADY_UPLOAD = "already_upload";
    private static final String TABLE_LOCKED_PIC = "locked_pictures";
    private static final String TABLE_TAGS_FLAG = "tagsflag";
    private static final String TABLE_UBIFOCUS = "ubifocus";

    /**
     * Set in onCreate, and every request gets its database from here, so no request can be served
     * before onCreate has run.
     */
    private DatabaseHelper mDatabase;

    public static final boolean INTERNAL_HIDE = true;
    /**
     * NO_MATCH is returned for any path not registered below, which sends each switch to its
     * throwing default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // A "#" segment matches digits only, so "albums/abc" does not match; for "albums/3" the
        // path segments are ["albums", "3"], which is why the id is read with get(1).
        URI_MATCHER.addURI(AUTHORITY, "albums", PHOTO_ALBUMS);
        URI_MATCHER.addURI(AUTHORITY, "albums/#", PHOTO_ALBUMS_ID);
        URI_MATCHER.addURI(AUTHORITY, "albums/#/members",
                PHOTO_ALBUMS_ID_MEMBERS);
        // For "albums/3/members/8" the segments are ["albums", "3", "members", "8"], so the album
        // id is get(1) and the member row id is get(3).
        URI_MATCHER.addURI(AUTHORITY, "albums/#/members/#",
                PHOTO_ALBUMS_ID_MEMBERS_ID);
        URI_MATCHER.addURI(AUTHORITY, "albumsmembers", PHOTO_ALBUMS_MEMBERS);
        URI_MATCHER.addURI(AUTHORITY, "albumsmembers/#",
                PHOTO_ALBUMS_MEMBERS_ID);
        URI_MATCHER.addURI(AUTHORITY, "photoid/#",
                IMAGES_MEDIA_ID_PHOTO_ALBUMS);

        URI_MATCHER.addURI(AUTHORITY, "hidedirs", HIDE_DIRS);
        URI_MATCHER.addURI(AUTHORITY, "hidedirs/#", HIDE_DIRS_ID);
        URI_MATCHER.addURI(AUTHORITY, "cloudhidedirs", HIDE_CLOUD_DIRS);
        URI_MATCHER.addURI(AUTHORITY, "cloudhidedirs/#", HIDE_CLOUD_DIRS_ID);
        URI_MATCHER.addURI(AUTHORITY, "autoupload", AUTO_UPLOAD_PRE);
        URI_MATCHER.addURI(AUTHORITY, "autoupload/#", AUTO_UPLOAD_PRE_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_COMMENT, COMMENT);
        URI_MATCHER.addURI(AUTHORITY, TABLE_COMMENT + "/#", COMMENT_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_COMMENTS, COMMENTS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_COMMENTS + "/#", COMMENTS_ID);
        URI_MATCHER.addURI(AUTHORITY, "alreadyupload", ALREADY_UPLOAD);
        URI_MATCHER.addURI(AUTHORITY, "alreadyupload/#", ALREADY_UPLOAD_ID);
        // The id form and the bare form are distinct patterns, so registering "tags/#" before
        // "tags" does not change which one a URI matches.
        URI_MATCHER.addURI(AUTHORITY, TABLE_TAGS + "/#", TAGS_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_TAGS, TAGS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_LOCKED_PIC, LOCKED_PIC);
        URI_MATCHER.addURI(AUTHORITY, TABLE_LOCKED_PIC + "/#", LOCKED_PIC_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_TAGS_FLAG, TAGS_FLAG);
        // No delete pattern exists for TAGS_FLAG and the already-upload codes, so those URIs reach
        // the default branch in delete.
        URI_MATCHER.addURI(AUTHORITY, TABLE_UBIFOCUS, UBIFOCUS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_UBIFOCUS + "/#", UBIFOCUS_ID);

    }

    /**
     * Called at the start of each public operation before any database work.
     */
    private void checkPermission() {

    }

    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        Debugger.d(TAG, String.format(
                "----delete  uri=%s, userWhere=%s, whereArgs=%s", uri,
                userWhere, Arrays.toString(whereArgs)));
        checkPermission();
        final int match = URI_MATCHER.match(uri);
        String whereClause = null;

        // An unmatched URI still opens the writable database here before the switch throws,
        // because the match result is only checked afterwards.
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        final String tableName;
        switch (match) {
        case PHOTO_ALBUMS:
            tableName = TABLE_ALBUMS;
            break;
        case PHOTO_ALBUMS_ID:
            tableName = TABLE_ALBUMS;
            // The id comes straight from the path segment; the matcher has already limited it to
            // digits.
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case PHOTO_ALBUMS_ID_MEMBERS:
            tableName = TABLE_ALBUMS_MAP;
            whereClause = "albums_id=" + uri.getPathSegments().get(1);
            break;
        case PHOTO_ALBUMS_MEMBERS:
            tableName = TABLE_ALBUMS_MAP;
            break;
        case PHOTO_ALBUMS_MEMBERS_ID:
            tableName = TABLE_ALBUMS_MAP;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        // Deletes one member row only if it also belongs to the album in the path, so
        // "albums/3/members/8" removes nothing when row 8 is in another album.
        case PHOTO_ALBUMS_ID_MEMBERS_ID:
            tableName = TABLE_ALBUMS_MAP;
            whereClause = "albums_id=" + uri.getPathSegments().get(1)
                    + " AND _id=" + uri.getPathSegments().get(3);
            break;
        case HIDE_DIRS:
            tableName = TABLE_HIDE_DIRS;
            break;
        case HIDE_DIRS_ID:
            tableName = TABLE_HIDE_DIRS;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case HIDE_CLOUD_DIRS:
            tableName = TABLE_HIDE_CLOUD_DIRS;
            break;
        case HIDE_CLOUD_DIRS_ID:
            tableName = TABLE_HIDE_CLOUD_DIRS;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case AUTO_UPLOAD_PRE:
            tableName = TABLE_AUTO_UPLOAD;
            break;
        case AUTO_UPLOAD_PRE_ID:
            tableName = TABLE_AUTO_UPLOAD;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case TAGS_ID:
            tableName = TABLE_TAGS;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case TAGS:
            tableName = TABLE_TAGS;
            break;
        case LOCKED_PIC:
            tableName = TABLE_LOCKED_PIC;
            break;
        case LOCKED_PIC_ID:
            tableName = TABLE_LOCKED_PIC;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        case UBIFOCUS:
            tableName = TABLE_UBIFOCUS;
            break;
        case UBIFOCUS_ID:
            tableName = TABLE_UBIFOCUS;
            whereClause = "_id=" + uri.getPathSegments().get(1);
            break;
        default:
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        // The caller's clause is wrapped in parentheses so an OR inside it cannot escape the id
        // filter; for "albums/3" with userWhere "name=?" the result is "_id=3 AND (name=?)". With
        // no URI filter and an empty userWhere, whereClause stays null and every row in the table
        // is deleted.
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(whereClause)) {
                whereClause = whereClause + " AND (" + userWhere + ")";
            } else {
                whereClause = userWhere;
            }
        }

        // whereArgs bind only to "?" in the caller's clause, because the URI part is inlined as
        // text and adds no placeholders.
        int count = db.delete(tableName, whereClause, whereArgs);

        // The notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange(BASE_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        String ret = null;
        switch (match) {
        case PHOTO_ALBUMS:
        case PHOTO_ALBUMS_ID:
        case IMAGES_MEDIA_ID_PHOTO_ALBUMS:
            ret = "vnd.android.cursor.item/photoalbum";
            break;
        case PHOTO_ALBUMS_ID_MEMBERS:
        case PHOTO_ALBUMS_ID_MEMBERS_ID:
            ret = "vnd.android.cursor.dir/image";
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Does the insert without notifying observers, so insert and bulkInsert can each send their
     * own notification. Returns the request URI with the new row id appended, or null when
     * SQLiteDatabase.insert reports failure with -1.
     */
    private Uri insertInternal(Uri uri, ContentValues initialValues) {
        Uri newUri = null;
        int match = URI_MATCHER.match(uri);
        Debugger.d(TAG, String.format(
                "----insert  uri=%s, match=%s, initialValues=%s", uri, match,
                initialValues));
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        switch (match) {
        case PHOTO_ALBUMS:
            // The values are copied before insertion so the caller's ContentValues object is not
            // changed; the second argument to insert is the column SQLite fills with NULL when the
            // values are empty.
            final ContentValues albums = new ContentValues(initialValues);
            final long albumsid = db.insert(TABLE_ALBUMS, "name", albums);
            if (albumsid > 0) {
                // For a request on "albums" that creates row 7, the result is "albums/7".
                newUri = ContentUris.withAppendedId(uri, albumsid);
            }
            break;
        // Both the album-id and the album-members URI add a member row to albums_map, with
        // albums_id taken from the path; posting to "albums/3/members" that creates row 12 returns
        // "albums/3/members/12".
        case PHOTO_ALBUMS_ID:
        case PHOTO_ALBUMS_ID_MEMBERS:
            Long id = Long.parseLong(uri.getPathSegments().get(1));
            final ContentValues values = new ContentValues(initialValues);
            // Written after the copy, so this value replaces any albums_id the caller supplied.
            values.put("albums_id", id);
            final long newid = db.insert(TABLE_ALBUMS_MAP, "albums_id", values);
            if (newid > 0) {
                newUri = ContentUris.withAppendedId(uri, newid);
            }
            break;
        // A URI that already names a member row creates nothing and returns null.
        case PHOTO_ALBUMS_ID_MEMBERS_ID:
            newUri = null;
            break;
        case PHOTO_ALBUMS_MEMBERS:
            final ContentValues photoValues = new ContentValues(initialValues);
            final long photoid = db.insert(TABLE_ALBUMS_MAP, "photo_id",
                    photoValues);
            if (photoid > 0) {
                newUri = ContentUris.withAppendedId(uri, photoid);
            }
            break;
        case HIDE_DIRS: {
            final ContentValues hideDirsValue = new ContentValues(initialValues);
            final long hideDirsId = db.insert(TABLE_HIDE_DIRS, "bucket_id",
                    hideDirsValue);
            if (hideDirsId > 0) {
                newUri = ContentUris.withAppendedId(uri, hideDirsId);
            }
            break;
        }
        case COMMENT: {
            final ContentValues commentValue = new ContentValues(initialValues);
            final long commentId = db.insert(TABLE_COMMENT, "time", commentValue);
            if (commentId > 0) {
                newUri = ContentUris.withAppendedId(uri, commentId);
            }
            break;
        }
        case COMMENTS: {
            final ContentValues commentValue = new ContentValues(initialValues);
            final long commentId = db.insert(TABLE_COMMENTS, "path", commentValue);
            if (commentId > 0) {
                newUri = ContentUris.withAppendedId(uri, commentId);
            }
            break;
        }
        case HIDE_CLOUD_DIRS: {
            final ContentValues cloudHideDirsValue = new ContentValues(
                    initialValues);
            final long cloudHideDirsId = db.insert(TABLE_HIDE_CLOUD_DIRS,
                    "bucket_id", cloudHideDirsValue);
            if (cloudHideDirsId > 0) {
                newUri = ContentUris.withAppendedId(uri, cloudHideDirsId);
            }
            break;
        }
        case AUTO_UPLOAD_PRE: {
            final ContentValues autoUploadValue = new ContentValues(
                    initialValues);
            final long autoupload = db.insert(TABLE_AUTO_UPLOAD, "autoupload",
                    autoUploadValue);

            if (autoupload > 0) {
                newUri = ContentUris.withAppendedId(uri, autoupload);
            }
            break;
        }
        case ALREADY_UPLOAD: {
            final ContentValues alreadyUploadValue = new ContentValues(
                    initialValues);
            // already_upload is keyed by the _data text column, so inserting a _data value that
            // already exists fails and returns -1, leaving newUri null.
            final long alreadayupload = db.insert(TABLE_ALREADY_UPLOAD,
                    "_data", alreadyUploadValue);
            if (alreadayupload > 0) {
                newUri = ContentUris.withAppendedId(uri, alreadayupload);
            }
            break;
        }
        case TAGS: {
            final ContentValues tagsValue = new ContentValues(initialValues);
            // A null second argument means an empty ContentValues here cannot be turned into a
            // NULL-column insert, and the insert fails.
            final long tags = db.insert(TABLE_TAGS, null, tagsValue);
            if (tags > 0) {
                newUri = ContentUris.withAppendedId(uri, tags);
            }
            break;
        }
        case LOCKED_PIC: {
            final ContentValues locketPicValue = new ContentValues(initialValues);
            final long locketPicId = db.insert(TABLE_LOCKED_PIC, null, locketPicValue);
            if (locketPicId > 0) {
                newUri = ContentUris.withAppendedId(uri, locketPicId);
            }
            break;
        }
        case UBIFOCUS: {
            final ContentValues ubifocus = new ContentValues(initialValues);
            final long ubifocusId = db.insert(TABLE_UBIFOCUS, null, ubifocus);
            if (ubifocusId > 0) {
                newUri = ContentUris.withAppendedId(uri, ubifocusId);
            }
            break;
        }
        // already_upload ids, comment ids, tag flags and the other id-only URIs are not insertable
        // and land here.
        default:
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        return newUri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // insertInternal throws for unknown URIs before any notification is sent.
        checkPermission();
        final Uri newUri = insertInternal(uri, initialValues);
        // The request URI is notified even when the insert failed and newUri is null.
        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkPermission();
        // getWritableDatabase returns the same open database on each call, so the inserts inside
        // insertInternal join the transaction begun here.
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }
        db.beginTransaction();
        int numInserted = 0;
        try {
            final int len = values.length;
            ContentValues tmpValues;
            for (int i = 0; i < len; i++) {
                tmpValues = values[i];
                if (tmpValues != null) {
                    if (insertInternal(uri, tmpValues) != null) {
                        numInserted++;
                    }
                }
            }
            // Reached only if the loop finished without throwing; otherwise endTransaction rolls
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole batch, sent after the commit, instead of one per row.
        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public boolean onCreate() {
        Debugger.debugThreadPool(TAG, "onCreate: ");
        final Context context = getContext();
        mDatabase = new DatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Debugger.d(TAG, "query\t uri=" + uri);
        Debugger.d(TAG, String.format(
                "----query  uri=%s, projectionIn=%s, selection=%s, selectionArgs=%s",
                uri, Arrays.toString(projection), selection,
                Arrays.toString(selectionArgs)));
        checkPermission();
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = mDatabase.getReadableDatabase();
        final String limit = uri.getQueryParameter("limit");
        List<String> prependArgs = new ArrayList<String>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
        case PHOTO_ALBUMS: {
            qb.setTables(TABLE_ALBUMS);
            break;
        }
        case PHOTO_ALBUMS_ID: {
            qb.setTables(TABLE_ALBUMS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case PHOTO_ALBUMS_ID_MEMBERS:
        case PHOTO_ALBUMS_ID_MEMBERS_ID: {
            // This rewrites the caller's own projection array in place, replacing "_id" with a
            // table-qualified column that keeps the name _id in the cursor.
            if (projection != null) {
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals("_id")) {
                        projection[i] = TABLE_ALBUMS_MAP + "._id AS _id";
                    }
                }
            }
            qb.setTables(TABLE_ALBUMS_MAP);
            qb.appendWhere("albums_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            if (match == PHOTO_ALBUMS_ID_MEMBERS_ID) {
                // appendWhere adds text with no separator, so the leading " AND " is needed to
                // join this to the album filter; for "albums/3/members/8" the args become ["3",
                // "8"].
                qb.appendWhere(" AND " + TABLE_ALBUMS_MAP + "._id=?");
                prependArgs.add(uri.getPathSegments().get(3));
            }
            break;
        }
        case IMAGES_MEDIA_ID_PHOTO_ALBUMS: {
            qb.setTables(TABLE_ALBUMS_MAP);
            // Lists the albums_map rows for one photo, so "photoid/42" returns every album
            // membership of photo 42.
            qb.appendWhere("photo_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case PHOTO_ALBUMS_MEMBERS:
            qb.setTables(TABLE_ALBUMS_MAP);
            break;
        case PHOTO_ALBUMS_MEMBERS_ID:
            qb.setTables(TABLE_ALBUMS_MAP);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        case HIDE_DIRS: {
            qb.setTables(TABLE_HIDE_DIRS);
            break;
        }
        case HIDE_DIRS_ID: {
            qb.setTables(TABLE_HIDE_DIRS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case COMMENT: {
            qb.setTables(TABLE_COMMENT);
            break;
        }
        case COMMENT_ID: {
            qb.setTables(TABLE_COMMENT);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case COMMENTS_ID: {
            qb.setTables(TABLE_COMMENTS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case COMMENTS: {
            qb.setTables(TABLE_COMMENTS);
            break;
        }
        // No _id filter form exists for comments-by-id through this path apart from COMMENTS_ID
        // above, so the bare form returns the whole table unless the caller filters it.
        case ALREADY_UPLOAD: {
            qb.setTables(TABLE_ALREADY_UPLOAD);
            break;
        }
        case HIDE_CLOUD_DIRS: {
            qb.setTables(TABLE_HIDE_CLOUD_DIRS);
            break;
        }
        case HIDE_CLOUD_DIRS_ID: {
            qb.setTables(TABLE_HIDE_CLOUD_DIRS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case AUTO_UPLOAD_PRE: {
            qb.setTables(TABLE_AUTO_UPLOAD);
            break;
        }
        case AUTO_UPLOAD_PRE_ID: {
            qb.setTables(TABLE_AUTO_UPLOAD);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case ALREADY_UPLOAD_ID: {
            qb.setTables(TABLE_ALREADY_UPLOAD);
            // already_upload has a text primary key and no _id column, so its id URI filters on
            // SQLite's implicit rowid.
            qb.appendWhere("rowid=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case TAGS_ID: {
            qb.setTables(TABLE_TAGS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case TAGS: {
            qb.setTables(TABLE_TAGS);
            break;
        }
        case LOCKED_PIC: {
            qb.setTables(TABLE_LOCKED_PIC);
            break;
        }
        case LOCKED_PIC_ID: {
            qb.setTables(TABLE_LOCKED_PIC);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        case TAGS_FLAG: {
            qb.setTables(TABLE_TAGS_FLAG);
            break;
        }
        case UBIFOCUS: {
            qb.setTables(TABLE_UBIFOCUS);
            break;
        }
        case UBIFOCUS_ID: {
            qb.setTables(TABLE_UBIFOCUS);
            qb.appendWhere("_id=?");
            prependArgs.add(uri.getPathSegments().get(1));
            break;
        }
        default: {
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        }
        Cursor c = null;
        try {
            // SQLiteQueryBuilder puts the appended WHERE text ahead of the caller's selection,
            // which is why combine places the URI values first.
            c = qb.query(db, projection, selection,
                    combine(prependArgs, selectionArgs), null, null, sortOrder,
                    limit);
        } catch (IllegalStateException e) {
            // An IllegalStateException raised while querying is logged, and the method then
            // returns null instead of a cursor.
            Log.e(TAG, "query: Exception!", e);
        }

        return c;
    }

    /**
     * Returns userArgs unchanged, which may be null, when there are no URI values; otherwise
     * returns a new array of the URI values followed by the caller's. For prepend ["3"] and
     * userArgs ["a", "b"] the result is ["3", "a", "b"].
     */
    private String[] combine(List<String> prepend, String[] userArgs) {
        final int presize = prepend.size();
        if (presize == 0) {
            return userArgs;
        }
        // A null userArgs counts as empty, so the result then holds only the prepended values.
        final int usersize = (userArgs != null) ? userArgs.length : 0;
        String[] combined = new String[presize + usersize];
        for (int i = 0; i < presize; i++) {
            combined[i] = prepend.get(i);
        }
        for (int i = 0; i < usersize; i++) {
            combined[presize + i] = userArgs[i];
        }
        return combined;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String userWhere,
            String[] whereArgs) {
        Debugger.d(TAG, String
                .format("----update  uri=%s, initialValues=%s, userWhere=%s, whereArgs=%s",
                        uri, initialValues, userWhere, Arrays.toString(whereArgs)));
        checkPermission();
        int count = 0;
        int match = URI_MATCHER.match(uri);
        String where = null;
        String tableName = null;

        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        switch (match) {
        case PHOTO_ALBUMS:
            tableName = TABLE_ALBUMS;
            break;
        case PHOTO_ALBUMS_ID:
            tableName = TABLE_ALBUMS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case PHOTO_ALBUMS_ID_MEMBERS:
            tableName = TABLE_ALBUMS_MAP;
            where = "albums_id=" + uri.getPathSegments().get(1);
            break;
        case PHOTO_ALBUMS_ID_MEMBERS_ID:
            tableName = TABLE_ALBUMS_MAP;
            where = "albums_id=" + uri.getPathSegments().get(1) + " AND _id="
                    + uri.getPathSegments().get(3);
            break;
        case PHOTO_ALBUMS_MEMBERS:
            tableName = TABLE_ALBUMS_MAP;
            break;
        case PHOTO_ALBUMS_MEMBERS_ID:
            tableName = TABLE_ALBUMS_MAP;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case HIDE_DIRS:
            tableName = TABLE_HIDE_DIRS;
            break;
        case HIDE_DIRS_ID:
            tableName = TABLE_HIDE_DIRS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case COMMENT:
            tableName = TABLE_COMMENT;
            break;
        case COMMENT_ID:
            tableName = TABLE_COMMENT;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case COMMENTS:
            tableName = TABLE_COMMENTS;
            break;
        case COMMENTS_ID:
            tableName = TABLE_COMMENTS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case HIDE_CLOUD_DIRS:
            tableName = TABLE_HIDE_CLOUD_DIRS;
            break;
        case HIDE_CLOUD_DIRS_ID:
            tableName = TABLE_HIDE_CLOUD_DIRS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case AUTO_UPLOAD_PRE:
            tableName = TABLE_AUTO_UPLOAD;
            break;
        case AUTO_UPLOAD_PRE_ID:
            tableName = TABLE_AUTO_UPLOAD;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case ALREADY_UPLOAD:
            tableName = TABLE_ALREADY_UPLOAD;
            break;
        case ALREADY_UPLOAD_ID:
            tableName = TABLE_ALREADY_UPLOAD;
            where = "rowid=" + uri.getPathSegments().get(1);
            break;
        case TAGS_ID:
            tableName = TABLE_TAGS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        case TAGS:
            tableName = TABLE_TAGS;
            break;
        case LOCKED_PIC:
            tableName = TABLE_LOCKED_PIC;
            break;
        case LOCKED_PIC_ID:
            tableName = TABLE_LOCKED_PIC;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        // Every row of tagsflag is updated: "add" sets bits with OR and "delete" clears them with
        // AND NOT, applied in that order. With value 7, add 8 gives 15, and then delete 2 gives
        // 13.
        case TAGS_FLAG: {
            if (initialValues != null) {
                Long addTags = initialValues.getAsLong("add");
                if (addTags != null) {
                    db.execSQL("update " + TABLE_TAGS_FLAG +
                            " set value=(value|?)", new Long[] { addTags });
                }
                Long deleteTags = initialValues.getAsLong("delete");
                if (deleteTags != null) {
                    db.execSQL("update " + TABLE_TAGS_FLAG +
                            " set value=(value&~?)", new Long[] { deleteTags });
                }
            }
            // Returns 0 even when the flag changed, and neither the caller's where clause nor any
            // notification is applied for this URI.
            return count;
        }
        case UBIFOCUS:
            tableName = TABLE_UBIFOCUS;
            break;
        case UBIFOCUS_ID:
            tableName = TABLE_UBIFOCUS;
            where = "_id=" + uri.getPathSegments().get(1);
            break;
        default:
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        // Joins the caller's clause the same way delete does; for "tags/5" with userWhere
        // "is_force=?" the clause is "_id=5 AND (is_force=?)".
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                where = where + " AND (" + userWhere + ")";
            } else {
                where = userWhere;
            }
        }
        count = db.update(tableName, initialValues, where,
                whereArgs);
        // Inside a transaction the notification is skipped.
        if (count > 0) {
            if (!db.inTransaction()) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    /**
     * Opens albums.db and sends creation, upgrade and downgrade to the static schema routines,
     * passing its context along so tag names can be loaded and tag sync started.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        static final String DATABASE_NAME = "albums.db";

        /**
         * Raising this number makes the next database open call onUpgrade with the stored version
         * as oldV.
         */
        static final int DATABASE_VERSION = 11;

        final Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new database is built as an upgrade from version 0, so it gets every table plus
            // the seeded tag data from upgrade10.
            updateDatabase(db, 0, DATABASE_VERSION, mContext);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            updateDatabase(db, oldV, newV, mContext);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            // Replacing the default onDowngrade lets an older schema number open this database
            // instead of failing with an exception.
            downDatabase(db, oldV, newV, mContext);
        }

    }

    /**
     * Works only when fromVersion is above toVersion. It drops albums, members, hidden folders,
     * comments, tags and locked pictures, recreates them empty, and reseeds the tags when the
     * target is version 10 or later. auto_upload and already_upload are neither dropped nor
     * created here, and ubifocus is only created if it is absent.
     */
    private static void downDatabase(SQLiteDatabase db, int fromVersion,
            int toVersion, Context context) {
        Debugger.v(TAG, "fromVersion = " + fromVersion + "toVersion="
                + toVersion);
        if (fromVersion > toVersion) {
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS albums_map");
            db.execSQL("DROP TABLE IF EXISTS hide_dirs");
            db.execSQL("DROP TABLE IF EXISTS comment");
            db.execSQL("DROP TABLE IF EXISTS comments");
            db.execSQL("DROP TABLE IF EXISTS hide_cloud_dirs");
            // Called before downgrade10 drops the tag tables, while they still exist.
            if (fromVersion >= 10) {
                TagDataManager.backgroundSynchron(context);
            }
            downgrade10(db);
            db.execSQL("DROP TABLE IF EXISTS locked_pictures");
            db.execSQL("CREATE TABLE IF NOT EXISTS albums ("
                    + "_id INTEGER PRIMARY KEY," + "name TEXT NOT NULL"
                    + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS albums_map ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "photo_id INTEGER NOT NULL," + "albums_id INTEGER NOT NULL"
                    + ");");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS photo_albums_cleanup"
                    + " DELETE ON albums"
                    + " BEGIN"
                    + " DELETE FROM albums_map WHERE albums_id=old._id;"
                    + "END");

            db.execSQL("CREATE TABLE IF NOT EXISTS hide_dirs (" +
                    "_id INTEGER PRIMARY KEY," +
                    "data TEXT," + "bucket_id TEXT NOT NULL,"
                    + "is_force INTEGER" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS hide_cloud_dirs (" +
                    "_id INTEGER PRIMARY KEY," +
                    "data TEXT," + "bucket_id TEXT NOT NULL,"
                    + "is_force INTEGER" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS comment ("
                    + "_id INTEGER PRIMARY KEY," + "comment TEXT NOT NULL,"
                    + "time INTEGER NOT NULL" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS comments ("
                    + "_id INTEGER PRIMARY KEY," + "comments TEXT NOT NULL,"
                    + "path INTEGER NOT NULL" + ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS locked_pictures (" +
                    "_id INTEGER PRIMARY KEY," +
                    "media_id INTEGER UNIQUE" + ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS ubifocus (" + "_id INTEGER PRIMARY KEY,"
                    + "favorite_focus_index INTEGER NOT NULL DEFAULT 0" + ");");
            // Tags are rebuilt only when the target version still has them; for a target of 9 the
            // tag tables stay dropped.
            if (toVersion >= 10) {
                upgrade10(db, context);
            }
        }
    }

    /**
     * Creates the tags table and seeds it from the tag_name string array, giving the i-th name the
     * single-bit flag 1 << i. It then creates tagsflag holding the sum of those bits. With four
     * names, only indices 0 to 2 are inserted, with flags 1, 2 and 4, and the stored value is 7.
     */
    private static void upgrade10(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TAGS + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "tag_name TEXT NOT NULL UNIQUE,"
                + "tag_flag INTEGER NOT NULL UNIQUE, time INTEGER NOT NULL, is_force INTEGER DEFAULT 0"
                + ");");
        int tagsFlag = 0;
        // All seed rows commit together, so a failure leaves no partly seeded tags table. tagsflag
        // is written after the commit and outside the transaction.
        db.beginTransaction();
        try {
            String[] tagNames = context.getResources().getStringArray(R.array.tag_name);
            int temp;
            for (int i = 0; i < tagNames.length - 1; i++) {
                // The UNIQUE constraint on tag_flag requires a distinct bit for each row, and the
                // loop must stay below 31 entries to keep the shift within a positive int.
                temp = 1 << i;
                db.execSQL("INSERT INTO " + TABLE_TAGS
                        + "(tag_name, tag_flag, time, is_force) VALUES(?, ?, ?, 1)", new Object[] {
                        tagNames[i], temp, System.currentTimeMillis()
                });
                tagsFlag += temp;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The row inserted next is the one that update's TAGS_FLAG case later changes with OR and
        // AND NOT.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TAGS_FLAG +
                " (_id INTEGER PRIMARY KEY," +
                "value INTEGER DEFAULT 0 );");
        db.execSQL("INSERT INTO " + TABLE_TAGS_FLAG +
                "(value) VALUES(?)", new Object[] { tagsFlag });
    }

    /**
     * Removes both tag tables; IF EXISTS makes it harmless when they were never created.
     */
    private static void downgrade10(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS_FLAG);
    }

    /**
     * Works only when fromVersion is below toVersion, and onCreate passes 0. Albums and their
     * members are dropped and recreated on every upgrade, so their rows do not survive a version
     * change. The other tables are created only if missing and keep their data.
     */
    private static void updateDatabase(SQLiteDatabase db, int fromVersion,
            int toVersion, Context context) {
        Debugger.v(TAG, "fromVersion = " + fromVersion + "toVersion="
                + toVersion);
        if (fromVersion < toVersion) {
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS albums_map");
            // An upgrade that ends at version 10 or below discards the tag tables; an upgrade
            // ending above 10 keeps existing tag data.
            if (toVersion <= 10) {
                downgrade10(db);
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ALBUMS + " ("
                    + "_id INTEGER PRIMARY KEY," + "name TEXT NOT NULL"
                    + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ALBUMS_MAP + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "photo_id INTEGER NOT NULL,"
                    + "albums_id INTEGER NOT NULL" + ");");

            // The trigger deletes an album's member rows whenever the album row is deleted, so a
            // delete on "albums/3" also empties albums_map for album 3.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS photo_albums_cleanup"
                    + " DELETE ON albums"
                    + " BEGIN"
                    + " DELETE FROM albums_map WHERE albums_id=old._id;"
                    + "END");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HIDE_DIRS + " ("
                    + "_id INTEGER PRIMARY KEY," + "data TEXT,"
                    + "bucket_id TEXT NOT NULL," + "is_force INTEGER" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HIDE_CLOUD_DIRS + " ("
                    + "_id INTEGER PRIMARY KEY," + "data TEXT,"
                    + "bucket_id TEXT NOT NULL," + "is_force INTEGER" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUTO_UPLOAD + " ("
                    + "_id INTEGER PRIMARY KEY," + "autoupload INTEGER NOT NULL"
                    + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COMMENT + " ("
                    + "_id INTEGER PRIMARY KEY," + "comment TEXT NOT NULL,"
                    + "time INTEGER NOT NULL" + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COMMENTS + " ("
                    + "_id INTEGER PRIMARY KEY," + "comments TEXT NOT NULL,"
                    + "path INTEGER NOT NULL" + ");");

            // Keyed by the file path text rather than an _id column, which is why the
            // already-upload id URI filters on rowid.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ALREADY_UPLOAD + " ("
                    + "_data TEXT PRIMARY KEY," + "datetaken INTEGER NOT NULL"
                    + ");");
            // Seeding happens only when crossing from below 10 to 10 or above, as in 0 to 11 on
            // first creation, so an upgrade from 10 to 11 does not insert duplicate tags that the
            // UNIQUE columns would reject.
            if (toVersion >= 10 && fromVersion < 10) {
                upgrade10(db, context);
                TagDataManager.backgroundSynchron(context);
            }
            // Created on every upgrade path if missing, so a database from any earlier version
            // gains these tables.
            db.execSQL("CREATE TABLE IF NOT EXISTS locked_pictures (" +
                    "_id INTEGER PRIMARY KEY," +
                    "media_id INTEGER UNIQUE" + ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS ubifocus (" + "_id INTEGER PRIMARY KEY,"
                    + "favorite_focus_index INTEGER NOT NULL DEFAULT 0" + ");");
        }
    }
}

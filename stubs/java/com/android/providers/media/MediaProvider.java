// Stand-in for Android's media store provider (com.android.providers.media.MediaProvider, authority
// "media") with the phone maker's extensions: the tagflags column, the update parameters
// addTag/deleteTag and the query parameters is_hidden, invalid and limit=start,count. Rows are
// filled by scanning real files, from scan() or from the scan-file broadcast.
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MediaProvider extends ContentProvider {
    private static final String TAG = "MediaProvider";

    public static final String AUTHORITY = "media";

    private static final int IMAGES_MEDIA = 1;
    private static final int IMAGES_MEDIA_ID = 2;
    private static final int VIDEO_MEDIA = 3;
    private static final int VIDEO_MEDIA_ID = 4;
    private static final int FILES = 5;
    private static final int FILES_ID = 6;

    /**
     * Only these six external-volume URIs are matched, so match() throws IllegalArgumentException
     * for any other URI. That includes the audio and internal-volume URIs that Android's media
     * provider serves.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, "external/images/media", IMAGES_MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "external/images/media/#", IMAGES_MEDIA_ID);
        URI_MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO_MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_MEDIA_ID);
        URI_MATCHER.addURI(AUTHORITY, "external/file", FILES);
        URI_MATCHER.addURI(AUTHORITY, "external/file/#", FILES_ID);
    }

    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private static final String TABLE = "files";
    private static final String DATA = "_data";
    private static final String MEDIA_TYPE = "media_type";
    private static final String TAG_FLAGS = "tagflags";
    private static final String IS_HIDDEN = "is_hidden";
    private static final String INVALID = "invalid";

    private DatabaseHelper mHelper;

    /**
     * This stub scans the file synchronously, on the thread that delivers the broadcast. In
     * Android the scan-file broadcast goes to the media scanner, which does the scan in a
     * background service.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data != null && "file".equals(data.getScheme())) {
                scan(context, new File(data.getPath()));
            }
        }
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "external.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "_data TEXT,"
                    + "_size INTEGER,"
                    + "_display_name TEXT,"
                    + "title TEXT,"
                    + "mime_type TEXT,"
                    + "media_type INTEGER,"
                    + "date_added INTEGER,"
                    + "date_modified INTEGER,"
                    + "datetaken INTEGER,"
                    + "orientation INTEGER,"
                    + "latitude DOUBLE,"
                    + "longitude DOUBLE,"
                    + "bucket_id TEXT,"
                    + "bucket_display_name TEXT,"
                    + "width INTEGER,"
                    + "height INTEGER,"
                    + "duration INTEGER,"
                    + "resolution TEXT,"
                    + "tagflags INTEGER NOT NULL DEFAULT 0,"
                    + "is_hidden INTEGER NOT NULL DEFAULT 0,"
                    + "invalid INTEGER NOT NULL DEFAULT 0)");
        }

        /**
         * The body is empty in this stub, so the schema is never migrated. Android's media
         * provider upgrades its database in this callback.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().getApplicationContext().registerReceiver(mScanReceiver, filter);
        return true;
    }

    /**
     * Indexes a media file, or every media file under a folder (folders whose name starts with a
     * dot or that hold a .nomedia file are skipped). A file that no longer exists loses its row.
     * Returns the number of files indexed.
     */
    public static int scan(Context context, File file) {
        if (file.isDirectory()) {
            if (new File(file, ".nomedia").exists()) return 0;
            File[] children = file.listFiles();
            if (children == null) return 0;
            Arrays.sort(children);
            int count = 0;
            for (File child : children) {
                if (!child.getName().startsWith(".")) {
                    count += scan(context, child);
                }
            }
            return count;
        }
        ContentResolver resolver = context.getContentResolver();
        String path = file.getAbsolutePath();
        if (!file.isFile()) {
            resolver.delete(FILES_URI, "_data=?", new String[] {path});
            return 0;
        }
        ContentValues values = readFile(file);
        if (values == null) return 0;
        Cursor cursor = resolver.query(FILES_URI, new String[] {"_id"}, "_data=?",
                new String[] {path}, null);
        long id = -1;
        try {
            if (cursor.moveToFirst()) id = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        if (id >= 0) {
            resolver.update(ContentUris.withAppendedId(FILES_URI, id), values, null, null);
        } else {
            resolver.insert(FILES_URI, values);
        }
        Log.d(TAG, "scanned " + path);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        restrict(uri, match, where, args);
        String hidden = uri.getQueryParameter(IS_HIDDEN);
        if (hidden != null) and(where, args, "is_hidden=?", hidden);
        String invalid = uri.getQueryParameter(INVALID);
        if (invalid != null) and(where, args, "invalid=?", invalid);
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        if (where.length() > 0) qb.appendWhere(where);
        Cursor cursor = qb.query(mHelper.getReadableDatabase(), projection, selection,
                args.toArray(new String[args.size()]), null, null, sortOrder,
                uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case IMAGES_MEDIA:
                return "vnd.android.cursor.dir/image";
            case VIDEO_MEDIA:
                return "vnd.android.cursor.dir/video";
            case FILES:
                return null;
            default:
                Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        String path = initialValues.getAsString(DATA);
        ContentValues values = null;
        if (path != null) values = readFile(new File(path));
        if (values == null) values = new ContentValues();
        values.putAll(initialValues);
        if (match == IMAGES_MEDIA) {
            values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (match == VIDEO_MEDIA) {
            values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        } else if (match != FILES) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        if (path != null) {
            putPathValues(values, path);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) return null;
        notifyChange(match);
        return ContentUris.withAppendedId(contentUri(match), id);
    }

    /**
     * An update with addTag=f sets the bits f in tagflags, one with deleteTag=f clears them (-1
     * clears all); its values only mark it as a tag change and are not stored.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        String where = where(uri, match, selection, selectionArgs, args);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String addTag = uri.getQueryParameter("addTag");
        String deleteTag = uri.getQueryParameter("deleteTag");
        int count;
        if (addTag != null || deleteTag != null) {
            SQLiteStatement statement = db.compileStatement("UPDATE files SET tagflags=(tagflags|?)&~?"
                    + (where != null ? " WHERE " + where : ""));
            try {
                statement.bindLong(1, addTag != null ? Long.parseLong(addTag) : 0);
                statement.bindLong(2, deleteTag != null ? Long.parseLong(deleteTag) : 0);
                for (int i = 0; i < args.size(); i++) {
                    statement.bindString(i + 3, args.get(i));
                }
                count = statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } else {
            values = new ContentValues(values);
            values.remove("bucket_id");
            values.remove("bucket_display_name");
            String path = values.getAsString(DATA);
            if (path != null) {
                File file = new File(path);
                values.put("bucket_id", bucketId(file));
                values.put("bucket_display_name", file.getParentFile().getName());
            }
            count = db.update(TABLE, values, where, args.toArray(new String[args.size()]));
        }
        if (count > 0) notifyChange(match);
        return count;
    }

    /**
     * Deletes the selected rows together with their files.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        String where = where(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE, new String[] {DATA}, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).delete()) {
                    Log.d(TAG, "deleted " + path);
                }
            }
        } finally {
            cursor.close();
        }
        int count = db.delete(TABLE, where, whereArgs);
        if (count > 0) notifyChange(match);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    private static void restrict(Uri uri, int match, StringBuilder where, ArrayList<String> args) {
        if (match == IMAGES_MEDIA || match == IMAGES_MEDIA_ID) {
            and(where, args, "media_type=?",
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        } else if (match == VIDEO_MEDIA || match == VIDEO_MEDIA_ID) {
            and(where, args, "media_type=?",
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        if (match == IMAGES_MEDIA_ID || match == VIDEO_MEDIA_ID || match == FILES_ID) {
            and(where, args, "_id=?", uri.getLastPathSegment());
        }
    }

    private static void and(StringBuilder where, ArrayList<String> args, String clause,
            String arg) {
        if (where.length() > 0) where.append(" AND ");
        where.append(clause);
        args.add(arg);
    }

    private static String where(Uri uri, int match, String selection, String[] selectionArgs,
            ArrayList<String> args) {
        StringBuilder where = new StringBuilder();
        restrict(uri, match, where, args);
        if (selection != null && selection.length() > 0) {
            if (where.length() > 0) {
                where.insert(0, '(').append(") AND (").append(selection).append(')');
            } else {
                where.append(selection);
            }
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return where.length() > 0 ? where.toString() : null;
    }

    private static Uri contentUri(int match) {
        switch (match) {
            case IMAGES_MEDIA:
            case IMAGES_MEDIA_ID:
                return IMAGES_URI;
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                return VIDEO_URI;
            default:
                return FILES_URI;
        }
    }

    private void notifyChange(int match) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = contentUri(match);
        if (uri == FILES_URI || uri == IMAGES_URI) resolver.notifyChange(IMAGES_URI, null);
        if (uri == FILES_URI || uri == VIDEO_URI) resolver.notifyChange(VIDEO_URI, null);
        resolver.notifyChange(FILES_URI, null);
    }

    private static void putPathValues(ContentValues values, String path) {
        File file = new File(path);
        String name = file.getName();
        if (!values.containsKey("_display_name")) values.put("_display_name", name);
        if (!values.containsKey("title")) {
            int dot = name.lastIndexOf('.');
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        if (!values.containsKey("mime_type") && mimeType(path) != null) {
            values.put("mime_type", mimeType(path));
        }
        String mime = values.getAsString("mime_type");
        if (!values.containsKey(MEDIA_TYPE) && mime != null) {
            if (mime.startsWith("image/")) {
                values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            } else if (mime.startsWith("video/")) {
                values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            }
        }
        if (!values.containsKey("datetaken") && values.containsKey("date_modified")) {
            values.put("datetaken", values.getAsLong("date_modified") * 1000);
        }
        values.put("bucket_id", bucketId(file));
        values.put("bucket_display_name", file.getParentFile().getName());
    }

    private static String bucketId(File file) {
        return String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase(Locale.US)
                .hashCode());
    }

    /**
     * Only the nine extensions below get a MIME type. Anything else gives null and is never
     * indexed here, including audio files such as .mp3, which Android's scanner does index.
     */
    private static String mimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("bmp")) return "image/x-ms-bmp";
        if (ext.equals("wbmp")) return "image/vnd.wap.wbmp";
        if (ext.equals("mpo")) return "image/mpo";
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("3gp")) return "video/3gpp";
        return null;
    }

    /**
     * Reads what the scanner stores about a media file, or null if the file is not one.
     */
    private static ContentValues readFile(File file) {
        String path = file.getAbsolutePath();
        String mime = mimeType(path);
        if (mime == null || !file.isFile()) return null;
        ContentValues values = new ContentValues();
        values.put(DATA, path);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mime);
        File parent = file.getParentFile();
        boolean hidden = file.getName().startsWith(".") || parent.getName().startsWith(".")
                || new File(parent, ".nomedia").exists();
        values.put(IS_HIDDEN, hidden ? 1 : 0);
        long taken = file.lastModified();
        if (mime.startsWith("image/")) {
            values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            int[] size = readImageSize(file);
            values.put("width", size != null ? size[0] : 0);
            values.put("height", size != null ? size[1] : 0);
            values.put(INVALID, size != null ? 0 : 1);
            values.put("orientation", 0);
        }
        if (mime.equals("image/jpeg") || mime.equals("image/mpo")) {
            // Read through a plain stream: the file descriptor path misreads under Robolectric.
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                ExifInterface exif;
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    values.put("orientation", 90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    values.put("orientation", 180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    values.put("orientation", 270);
                }
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    values.put("latitude", latLong[0]);
                    values.put("longitude", latLong[1]);
                }
                String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (dateTime != null) {
                    taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                            .parse(dateTime).getTime();
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot read exif of " + path, e);
            } catch (ParseException e) {
                Log.w(TAG, "bad exif date in " + path, e);
            }
        } else if (mime.startsWith("video/")) {
            values.put(MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            values.put("duration", 0);
            values.put("width", 0);
            values.put("height", 0);
            try {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    readBoxes(in, 0, in.length(), values);
                } finally {
                    in.close();
                }
                values.put(INVALID, 0);
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + path, e);
                values.put(INVALID, 1);
            }
            values.put("resolution", values.getAsInteger("width") + "x"
                    + values.getAsInteger("height"));
        }
        values.put("datetaken", taken);
        return values;
    }

    /**
     * The size is read with javax.imageio, which Android does not include. Android's scanner reads
     * image bounds with its own bitmap decoder instead.
     */
    private static int[] readImageSize(File file) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(file);
            if (in == null) return null;
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) return null;
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[] {reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        }
    }

    /**
     * Reads the duration (mvhd) and the first picture size (tkhd) from the boxes of an MP4/3GP
     * file between start and end.
     */
    private static void readBoxes(RandomAccessFile in, long start, long end, ContentValues values)
            throws IOException {
        // Duration and picture size come only from parsing MP4/3GP boxes in this stub. Android's
        // scanner gets them from its media metadata retriever, which also handles other
        // containers.
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(),
                    in.readByte()}, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) return;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, pos + header, pos + size, values);
            } else if (type.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                }
                if (timescale > 0) values.put("duration", duration * 1000 / timescale);
            } else if (type.equals("tkhd") && values.getAsInteger("width") == 0) {
                int version = in.readUnsignedByte();
                in.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
                values.put("width", in.readInt() >>> 16);
                values.put("height", in.readInt() >>> 16);
            }
            pos += size;
        }
    }
}

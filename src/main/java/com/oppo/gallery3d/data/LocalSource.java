/*
 * Resolves paths in the "local" namespace into media objects and turns MediaStore content URIs
 * into those paths. The constructor builds a PathMatcher that maps each path pattern to an integer
 * code. createMediaObject switches on that code to build the album, album set, timeline or item
 * object, reading captured wildcards back from the same matcher. A separate UriMatcher classifies
 * MediaStore URIs so findPathByUri can produce item or bucket paths. mapMediaItems splits item
 * paths into image and video lists and fetches them from the database in id-range batches, while
 * resume and pause acquire and release a provider client for the MediaStore authority.
 */
package com.oppo.gallery3d.data;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalSource extends MediaSource {
    private static final String TAG = "LocalSource";

    /**
     * Bit flags for media kinds; MEDIA_TYPE_ALL has no bits set and is the default that
     * getAlbumPath sends to the combined image-and-video album.
     */
    private static final int MEDIA_TYPE_ALL = 0;

    private static final int MEDIA_TYPE_IMAGE = 1 << 0;

    private static final int MEDIA_TYPE_VIDEO = 1 << 2;

    // LocalAlbumSet corresponds to "/local/image", "local/video", and
    // "/local/all"
    private static final int LOCAL_IMAGE_ALBUMSET = 0;

    private static final int LOCAL_VIDEO_ALBUMSET = 1;

    private static final int LOCAL_ALL_ALBUMSET = 6;

    private static final int HIDE_IMAGE_ALBUMSET = 10;

    private static final int LOCAL_MAP_ALBUM = 22;

    // LocalAlbum corresponds to "/local/image/[bucket]" and
    // "/local/video/[bucket]"
    private static final int LOCAL_IMAGE_ALBUM = 2;

    private static final int LOCAL_VIDEO_ALBUM = 3;

    private static final int LOCAL_ALL_ALBUM = 7;

    private static final int LOCAL_CAMERA_ALBUM = 8;

    private static final int LOCAL_LOCKCAMERA_ALBUM = 19;

    private static final int LOCAL_VISITOR_ALBUM = 9;

    private static final int LOCAL_MIX_ALBUM = 11;

    private static final int LOCAL_TMP_ALBUM = 18;

    // LocalImage corresponds to "/local/image/item/[ID]"
    private static final int LOCAL_IMAGE_ITEM = 4;

    // LocalVideo corresponds to "/local/video/item/[ID]"
    private static final int LOCAL_VIDEO_ITEM = 5;

    /**
     * Returned by mUriMatcher for URIs that fit no registered pattern, which findPathByUri's
     * default branch turns into a null result. The codes only need to be distinct; the image and
     * video item codes, the image and video album codes and the all-album code are used by both
     * matchers.
     */
    private static final int NO_MATCH = -1;

    private static final int LOCAL_MONTH_TIMER_SHAFT_SET = 13;

    private static final int LOCAL_TIMER_SHAFT_SET = 12;

    private static final int LOCAL_DAY_TIMER_SHAFT_SET = 14;

    private static final int LOCAL_DAYS_TIMER_SHAFT_SET = 15;

    private static final int LOCAL_VISITOR_PUBLIC_IMAGE_ALBUMSET = 16;

    private static final int LOCAL_VISITOR_PUBLIC_IMAGE_ALBUM = 17;

    private static final int LOCAL_TAG_DAY_TIMER_SHAFT_SET = 20;

    private static final int LOCAL_TAG_DAYS_TIMER_SHAFT_SET = 21;

    public static Path itemPath = null;

    public static int order = 0;

    public static int type = 0;

    public static final String KEY_FILE_MANAGER_TYPE = "file-manager-type";

    public static final String KEY_FILE_PATH = "file-manager-path";

    public static final String KEY_FILE_MANAGER_ORDER = "file-manager-order";

    public static final String KEY_BUCKET_ID = "bucketId";

    /**
     * Classifies MediaStore URIs for findPathByUri; it is filled in the constructor alongside
     * mMatcher.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(NO_MATCH);

    /**
     * Shared by every createMediaObject call: match stores the wildcard values of the last matched
     * path, and getIntVar and getLongVar then read them.
     */
    private PathMatcher mMatcher;

    private GalleryApp mApplication;

    /**
     * Held only between resume and pause, and null while paused.
     */
    private ContentProviderClient mClient;

    /**
     * Registers every pattern before any lookup; a path not added here reaches createMediaObject's
     * default branch and throws. In the URI patterns "#" matches only a numeric segment, so
     * "external/images/media/12" maps to LOCAL_IMAGE_ITEM while "external/images/media" maps to
     * LOCAL_IMAGE_ALBUM.
     */
    public LocalSource(GalleryApp context) {
        super("local");
        mApplication = context;
        mMatcher = new PathMatcher();
        mMatcher.add("/local/image", LOCAL_IMAGE_ALBUMSET);
        mMatcher.add("/local/video", LOCAL_VIDEO_ALBUMSET);
        mMatcher.add("/local/all", LOCAL_ALL_ALBUMSET);
        mMatcher.add("/local/image/*", LOCAL_IMAGE_ALBUM);
        mMatcher.add("/local/video/*", LOCAL_VIDEO_ALBUM);
        mMatcher.add("/local/all/*", LOCAL_ALL_ALBUM);
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/video/item/*", LOCAL_VIDEO_ITEM);
        // The camera, visitor and hidden-image sets use the exact paths declared by their own
        // classes rather than wildcards.
        mMatcher.add(CameraAlbum.PATH.toString(), LOCAL_CAMERA_ALBUM);
        mMatcher.add(VisitorAlbum.PATH.toString(), LOCAL_VISITOR_ALBUM);
        mMatcher.add(LocalAlbumSet.PATH_HIDE_IMAGE.toString(), HIDE_IMAGE_ALBUMSET);
        mMatcher.add("/local/mixalbum/*", LOCAL_MIX_ALBUM);
        mMatcher.add("/local/tmp/*", LOCAL_TMP_ALBUM);
        mMatcher.add("/local/map/*", LOCAL_MAP_ALBUM);
        mMatcher.add("/local/lockcamera/*", LOCAL_LOCKCAMERA_ALBUM);
        mUriMatcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/day/*", LOCAL_DAY_TIMER_SHAFT_SET);
        mMatcher.add(DaysTimerShaft.SET_PATH.toString(), LOCAL_DAYS_TIMER_SHAFT_SET);
        mMatcher.add(VisitorPublicLocalAlbumSet.PATH_VISITOR_IMAGE.toString(), LOCAL_VISITOR_PUBLIC_IMAGE_ALBUMSET);
        mMatcher.add(VisitorPublicLocalAlbumSet.PATH_VISITOR_IMAGE.toString() + "/*", LOCAL_VISITOR_PUBLIC_IMAGE_ALBUM);
        mMatcher.add("/local/tags/*", LOCAL_TAG_DAYS_TIMER_SHAFT_SET);
        mMatcher.add("/local/tag/*/*", LOCAL_TAG_DAY_TIMER_SHAFT_SET);
        mUriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", LOCAL_VIDEO_ITEM);
        mUriMatcher.addURI(MediaStore.AUTHORITY, "external/images/media", LOCAL_IMAGE_ALBUM);
        mUriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media", LOCAL_VIDEO_ALBUM);
        mUriMatcher.addURI(MediaStore.AUTHORITY, "external/file", LOCAL_ALL_ALBUM);
    }

    /**
     * Builds a new object on each call and throws RuntimeException for any path that no pattern
     * matches.
     */
    @Override
    public MediaObject createMediaObject(Path path) {
        GalleryApp application = mApplication;
        switch (mMatcher.match(path)) {
            // All four album-set codes build a LocalAlbumSet; the path itself tells image, video,
            // all and hidden sets apart.
            case LOCAL_IMAGE_ALBUMSET: case LOCAL_VIDEO_ALBUMSET:
            case HIDE_IMAGE_ALBUMSET:
            case LOCAL_ALL_ALBUMSET:
                return new LocalAlbumSet(path, mApplication);
            case LOCAL_IMAGE_ALBUM: {
                // Reads the bucket id captured by the match call above, so it depends on match
                // having just run on this same path.
                int id = mMatcher.getIntVar(0);
                return new LocalAlbum(path, application, id, true);
            }
            case LOCAL_VIDEO_ALBUM: {
                int id = mMatcher.getIntVar(0);
                return new LocalAlbum(path, application, id, false);
            }
            case LOCAL_IMAGE_ITEM: {
                int id = mMatcher.getIntVar(0);
                return new LocalImage(path, mApplication, id);
            }
            case LOCAL_VIDEO_ITEM: {
                int id = mMatcher.getIntVar(0);
                return new LocalVideo(path, mApplication, id);
            }
            case LOCAL_ALL_ALBUM: {
                // Merges the image and video sets of one bucket, ordered by date taken; for
                // example, /local/all/42 combines /local/image/42 and /local/video/42.
                int bucketId = mMatcher.getIntVar(0);
                DataManager dataManager = application.getDataManager();
                MediaSet imageSet = (MediaSet) dataManager.getMediaObject(LocalAlbumSet.PATH_IMAGE
                        .getChild(bucketId));
                MediaSet videoSet = (MediaSet) dataManager.getMediaObject(LocalAlbumSet.PATH_VIDEO
                        .getChild(bucketId));
                Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                return new LocalMergeAlbum(path, comp, new MediaSet[] {
                        imageSet, videoSet
                }, bucketId);
            }
            case LOCAL_CAMERA_ALBUM:
                return new CameraAlbum(mApplication);
            case LOCAL_VISITOR_ALBUM:
                return new VisitorAlbum(mApplication);
            case LOCAL_TMP_ALBUM:
                Debugger.v(TAG, "itemPath = " + itemPath);
                Debugger.v(TAG, "order = " + order);
                Debugger.v(TAG, "type = " + type);
                return new TmpMediaSet(application, path, order, type, itemPath);
            case LOCAL_MIX_ALBUM:
                return new MixAlbum(mApplication, path);
            case LOCAL_DAY_TIMER_SHAFT_SET:
                // The wildcard segment is read as a long here, not an int.
                return new DayTimerShaft(mApplication, path, mMatcher.getLongVar(0));
            case LOCAL_TAG_DAY_TIMER_SHAFT_SET:
                Debugger.e(TAG, "LOCAL_TAG_DAY_TIMER_SHAFT_SET=" + path.toString());
                return new TagDayTimerShaft(mApplication, path, mMatcher.getLongVar(0), mMatcher.getIntVar(1));
            case LOCAL_DAYS_TIMER_SHAFT_SET:
                return new DaysTimerShaft(mApplication);
            case LOCAL_TAG_DAYS_TIMER_SHAFT_SET:
                Debugger.e(TAG, "LOCAL_TAG_DAYS_TIMER_SHAFT_SET=" + path.toString());
                return new TagDaysTimerShaft(mApplication, mMatcher.getLongVar(0));
            case LOCAL_VISITOR_PUBLIC_IMAGE_ALBUMSET:
                return new VisitorPublicLocalAlbumSet(path, mApplication);
            case LOCAL_VISITOR_PUBLIC_IMAGE_ALBUM: {
                int id = mMatcher.getIntVar(0);
                return new VisitorPublicLocalAlbum(path, application, id, true);
            }
            case LOCAL_LOCKCAMERA_ALBUM:
                return new LockCameraAlbum(mApplication, path);
            case LOCAL_MAP_ALBUM:
                return new MapAlbum(application, path);
            default:
                throw new RuntimeException("bad path: " + path);
        }
    }

    /**
     * Returns the parsed mediaTypes value when it has the image or video bit set, and typeBits
     * otherwise. For example, "5" gives 5&5=5 and is kept, while "2" gives 2&5=0 and falls back;
     * "abc" fails to parse and falls back; null also falls back.
     */
    private static int getMediaType(String type, int typeBits) {
        if (type != null) {
            try {
                int typeInt = Integer.parseInt(type);
                // Only accept types that include image or video.
                if ((typeInt & (MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO)) != MEDIA_TYPE_ALL) {
                    return typeInt;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "invalid type: " + type, e);
            }
        }
        return typeBits;
    }

    /**
     * Returns null when bucketId is missing or non-numeric, because Integer.parseInt(null) also
     * throws the NumberFormatException caught below. defaultValue decides the album only when
     * mediaTypes is absent or has neither bit set.
     */
    private Path getAlbumPath(Uri uri, int defaultValue) {
        int type = getMediaType(uri.getQueryParameter("mediaTypes"), defaultValue);
        String bucketId = uri.getQueryParameter("bucketId");
        int typeBits = 0;
        int bucketIdInt = 0;

        try {
            bucketIdInt = Integer.parseInt(bucketId);
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid bucket id: " + bucketId, e);
            return null;
        }
        // Pick the album path from the media type:
        // image only -> "/local/image/<bucketId>"
        // video only -> "/local/video/<bucketId>"
        // otherwise  -> "/local/all/<bucketId>"

        switch (type) {
            // Only the exact single-bit values pick a single-kind album; a combined value such as
            // 5 takes the default branch and yields /local/all/<bucketId>.
            case MEDIA_TYPE_IMAGE:
                typeBits = LocalSource.MEDIA_TYPE_IMAGE;
                break;
            case MEDIA_TYPE_VIDEO:
                typeBits = LocalSource.MEDIA_TYPE_VIDEO;
                break;
            default:
                typeBits = (LocalSource.MEDIA_TYPE_IMAGE | LocalSource.MEDIA_TYPE_VIDEO);
                break;
        }

        if (typeBits == LocalSource.MEDIA_TYPE_IMAGE) {
            return Path.fromString("/local/image").getChild(bucketIdInt);
        } else if (typeBits == LocalSource.MEDIA_TYPE_VIDEO) {
            return Path.fromString("/local/video").getChild(bucketIdInt);
        } else {
            return Path.fromString("/local/all").getChild(bucketIdInt);
        }
    }

    /**
     * Returns null for unmatched URIs, negative ids or numbers that cannot be parsed.
     */
    @Override
    public Path findPathByUri(Uri uri, String type) {
        int match = mUriMatcher.match(uri);
        Path result = null;
        long id = -1;
        try {
            switch (match) {
                case LOCAL_IMAGE_ITEM: {
                    // The "#" pattern already required a numeric last segment, so parseId yields
                    // that id; the >= 0 check keeps a negative value from becoming a path.
                    id = ContentUris.parseId(uri);
                    if (id >= 0) {
                        result = LocalImage.ITEM_PATH.getChild(id);
                    }
                    break;
                }
                case LocalSource.LOCAL_VIDEO_ITEM: {
                    id = ContentUris.parseId(uri);
                    if (id >= 0) {
                        result = LocalVideo.ITEM_PATH.getChild(id);
                    }
                    break;
                }
                case LOCAL_IMAGE_ALBUM: {
                    result = getAlbumPath(uri, MEDIA_TYPE_IMAGE);
                    break;
                }
                case LOCAL_VIDEO_ALBUM: {
                    result = getAlbumPath(uri, MEDIA_TYPE_VIDEO);
                    break;
                }
                case LOCAL_ALL_ALBUM: {
                    // An external/file URI defaults to MEDIA_TYPE_ALL, so without a usable
                    // mediaTypes parameter it resolves to /local/all/<bucketId>.
                    result = getAlbumPath(uri, MEDIA_TYPE_ALL);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // ignore.
            // e.g. /local/image/item/abc
            Log.w(TAG, "uri: " + uri.toString(), e);
        }
        return result;
    }

    /**
     * For any LocalMediaItem, returns the /local/video album of the item's bucket for a video and
     * the /local/image album otherwise; returns null when the data manager resolves the path to
     * anything else.
     */
    @Override
    public Path getDefaultSetOf(Path item) {
        // item can be a LocalImage or LocalVideo
        DataManager dataManager = mApplication.getDataManager();
        MediaObject object = dataManager.getMediaObject(item);
        if (object instanceof LocalMediaItem) {
            LocalMediaItem localItem = (LocalMediaItem) object;
            int bucketId = localItem.getBucketId();
            return Path.fromString(object instanceof LocalVideo ? "/local/video" : "/local/image")
                    .getChild(String.valueOf(bucketId));
        }
        return null;
    }

    /**
     * Orders ids by suffix length first, then by string order: "9" comes before "10" because it is
     * shorter, and "12" comes before "15" by string comparison.
     */
    private static class IdComparator implements Comparator<PathId> {
        @Override
        public int compare(PathId a, PathId b) {
            // Shorter IDs first, then lexicographic, i.e. ascending numeric order
            String as = a.path.getSuffix();
            String bs = b.path.getSuffix();
            int al = as.length();
            int bl = bs.length();
            return al < bl ? -1 : al > bl ? 1 : as.compareTo(bs);
        }
    }

    /**
     * A shared comparator with no state, used to sort id lists before batching.
     */
    public static final Comparator<PathId> sIdComparator = new IdComparator();

    /**
     * Paths whose parent is neither item root are dropped and never reach the consumer. All images
     * are consumed before any video, so the consumer sees items in that order rather than in the
     * list's order.
     */
    @Override
    public void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer) {
        // Items to be fetch from the image database.
        ArrayList<PathId> imageList = new ArrayList<PathId>();

        // Items to be fetch from the video database.
        ArrayList<PathId> videoList = new ArrayList<PathId>();

        int n = list.size();
        for (int i = 0; i < n; i++) {
            PathId pathId = list.get(i);
            Path parent = pathId.path.getParent();
            // Compares Path references, so an item matches only when its parent is the very
            // ITEM_PATH instance.
            if (parent == LocalImage.ITEM_PATH) {
                imageList.add(pathId);
            } else if (parent == LocalVideo.ITEM_PATH) {
                videoList.add(pathId);
            }
        }

        processMapMediaItems(imageList, consumer, true);
        processMapMediaItems(videoList, consumer, false);
    }

    /**
     * Sorts the given list in place, then walks it in batches; every suffix must parse as an int,
     * or the NumberFormatException propagates to the caller.
     */
    private void processMapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer, boolean image) {
        Collections.sort(list, sIdComparator);
        int n = list.size();
        int i = 0;
        while (i < n) {
            PathId pathId = list.get(i);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            Integer curr = Integer.parseInt(pathId.path.getSuffix());
            Integer base = curr;
            ids.add(curr);
            int j = i + 1;
            // Group IDs that lie within 500 of the first one into one query.
            while (j < n) {
                pathId = list.get(j);
                curr = Integer.parseInt(pathId.path.getSuffix());
                // The window is measured from the batch's first id, not from the previous one:
                // sorted ids 3, 100, 502, 503 give the batch [3, 100, 502] since 502-3=499, and
                // 503-3=500 starts a new batch [503].
                if (curr - base < 500) {
                    ids.add(curr);
                } else {
                    break;
                }
                j++;
            }
            // Fetch the items from the database.
            MediaItem item[] = LocalAlbum.getMediaItemById(mApplication, image, ids);
            for (int k = i; k < j; k++) {
                PathId pid = list.get(k);
                consumer.consume(pid.id, item[k - i]);
            }
            // The next batch starts at the first id outside the window; each pass consumes at
            // least one element, so the loop ends.
            i = j;
        }
    }

    @Override
    public void resume() {
        // A client is acquired on every resume, and pause releases it.
        mClient = mApplication.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);

    }

    @Override
    public void pause() {
        // Setting the field to null after release keeps a second pause from releasing the same
        // client again.
        if (mClient != null)
            mClient.release();
        mClient = null;
    }
}

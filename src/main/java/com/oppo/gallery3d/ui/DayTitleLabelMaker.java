/*
 * Keeps a map from day start time to a Label whose bitmap a LabelJob draws on the thread pool.
 * getTexture creates the entry and submits the job on first request. The job's completion is
 * posted through a handler built on the GL root, where onLabelDone turns the bitmap into a texture
 * and asks for a render. The map, guarded by this object's lock, is the only record of a live
 * label, so recycling removes the entry and makes late results be ignored.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.DateUtils;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

import java.util.Calendar;
import java.util.HashMap;

// Renders the title label of each day in the background: the date, then a smaller note that
// names the day when it is recent ("today", "yesterday", a weekday of this or last week).
// Labels are kept per day start time until recycled.
public class DayTitleLabelMaker {
    private static final String TAG = "DayTitleLabelMaker";
    private static final int MSG_LABEL_DONE = 1;
    /**
     * A fixed 24-hour span, used for the today and last-week ranges; yesterday is found with
     * Calendar instead, so it keeps its calendar length.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * Indexed by DAY_OF_WEEK - SUNDAY, 0 for Sunday to 6 for Saturday.
     */
    private static final int[] CURRENT_WEEK = {
            R.string.current_week_sunday, R.string.current_week_monday,
            R.string.current_week_tuesday, R.string.current_week_wednesday,
            R.string.current_week_thursday, R.string.current_week_friday,
            R.string.current_week_saturday};
    private static final int[] LAST_WEEK = {
            R.string.last_week_sunday, R.string.last_week_monday,
            R.string.last_week_tuesday, R.string.last_week_wednesday,
            R.string.last_week_thursday, R.string.last_week_friday,
            R.string.last_week_saturday};

    private final Context mContext;
    private final ThreadPool mThreadPool;
    private final GLRoot mGLRoot;
    private final SynchronizedHandler mHandler;
    private final TextPaint mTitlePaint;
    private final TextPaint mSubTitlePaint;
    private final int mGap;
    private final HashMap<Long, Label> mLabels = new HashMap<Long, Label>();

    private static class Label {
        public long dayStart;
        public Future<Bitmap> task;
        public BitmapTexture texture;
        public int contentWidth;
    }

    public DayTitleLabelMaker(GalleryActivity activity, DaySlotView.Spec spec) {
        mContext = activity.getAndroidContext();
        mThreadPool = activity.getThreadPool();
        mGLRoot = activity.getGLRoot();
        mTitlePaint = StringTexture.getDefaultPaint(spec.titleSize, spec.titleColor);
        mSubTitlePaint = StringTexture.getDefaultPaint(spec.subTitleSize, spec.subTitleColor);
        mGap = spec.titleLeftMargin;
        mHandler = new SynchronizedHandler(mGLRoot) {
            @Override
            public void handleMessage(Message message) {
                onLabelDone((Label) message.obj);
            }
        };
    }

    // The label of the day, or null while it is being drawn.
    public synchronized BitmapTexture getTexture(long dayStart) {
        Label label = mLabels.get(dayStart);
        if (label == null) {
            final Label newLabel = new Label();
            newLabel.dayStart = dayStart;
            // The entry goes in before the job is submitted, so calls for the same day while it is
            // pending return null and start no second job.
            mLabels.put(dayStart, newLabel);
            // task is assigned under this lock, and onLabelDone takes the same lock, so the
            // completion handler sees it even if the job finishes before submit returns.
            newLabel.task = mThreadPool.submit(new LabelJob(dayStart),
                    new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(Future<Bitmap> future) {
                            mHandler.obtainMessage(MSG_LABEL_DONE, newLabel).sendToTarget();
                        }
                    });
            return null;
        }
        return label.texture;
    }

    // The width of the drawn text of the day's label, 0 until it is ready.
    public synchronized int getContentWidth(long dayStart) {
        Label label = mLabels.get(dayStart);
        return label == null ? 0 : label.contentWidth;
    }

    public synchronized void recycle(long dayStart) {
        Label label = mLabels.remove(dayStart);
        if (label != null) recycleLabel(label);
    }

    public synchronized void recycleAll() {
        for (Label label : mLabels.values()) {
            recycleLabel(label);
        }
        mLabels.clear();
    }

    private void recycleLabel(Label label) {
        // Cancelling only affects the job; its completion may still be posted, and onLabelDone
        // then drops it because the label is gone from the map.
        if (label.task != null) label.task.cancel();
        if (label.texture != null) label.texture.recycle();
    }

    private synchronized void onLabelDone(Label label) {
        // a recycled label is no longer in the map
        if (mLabels.get(label.dayStart) != label) return;
        Bitmap bitmap = label.task.get();
        label.task = null;
        // A null result from a cancelled or failed job removes the entry, so the next getTexture
        // submits a fresh job.
        if (bitmap == null) {
            mLabels.remove(label.dayStart);
            return;
        }
        // The bitmap is as wide as title, gap and note together, which callers read through
        // getContentWidth.
        label.contentWidth = bitmap.getWidth();
        label.texture = new BitmapTexture(bitmap);
        mGLRoot.requestRender();
    }

    private String getSubTitle(long dayStart) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayStart = yesterday.getTimeInMillis();
        // Today, yesterday, this week and last week are tested in that order, so a day in several
        // ranges gets the first name; days before last week and days after today get no note.
        if (dayStart >= todayStart && dayStart < todayStart + ONE_DAY) {
            return mContext.getString(R.string.today);
        }
        if (dayStart >= yesterdayStart && dayStart < todayStart) {
            return mContext.getString(R.string.yesterday);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayStart);
        int weekday = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Sets today to the first day of its week, keeping midnight; with weeks starting on Sunday
        // and today a Thursday, Monday of this week gets CURRENT_WEEK[1] and Wednesday of the week
        // before gets LAST_WEEK[3].
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
        long weekStart = today.getTimeInMillis();
        if (dayStart >= weekStart && dayStart < todayStart) {
            return mContext.getString(CURRENT_WEEK[weekday]);
        }
        if (dayStart >= weekStart - 7 * ONE_DAY && dayStart < weekStart) {
            return mContext.getString(LAST_WEEK[weekday]);
        }
        return null;
    }

    private class LabelJob implements ThreadPool.Job<Bitmap> {
        private final long mDayStart;

        public LabelJob(long dayStart) {
            mDayStart = dayStart;
        }

        @Override
        public Bitmap run(JobContext jc) {
            String title = DateUtils.formatDateTime(mContext, mDayStart,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String subTitle = getSubTitle(mDayStart);
            int titleWidth = (int) Math.ceil(mTitlePaint.measureText(title));
            int subWidth = subTitle == null ? 0
                    : mGap + (int) Math.ceil(mSubTitlePaint.measureText(subTitle));
            // The font ascent is negative, so it is negated to give the baseline's distance from
            // the top; the height is sized for the title font only.
            int ascent = -mTitlePaint.getFontMetricsInt().ascent;
            int height = ascent + mTitlePaint.getFontMetricsInt().descent;
            // A cancelled job returns null before allocating, which onLabelDone treats like a
            // failure.
            if (jc.isCancelled()) return null;
            // Width is kept at least 1 because createBitmap rejects a zero width.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, titleWidth + subWidth), height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(title, 0, ascent, mTitlePaint);
            if (subTitle != null) {
                // The note shares the title's baseline and starts one gap after the title.
                canvas.drawText(subTitle, titleWidth + mGap, ascent, mSubTitlePaint);
            }
            return bitmap;
        }
    }
}

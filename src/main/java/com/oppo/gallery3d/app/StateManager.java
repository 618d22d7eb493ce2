/*
 * Keeps the pages of one activity on a stack and forwards the activity's lifecycle, menu, key,
 * focus and result calls to the page on top. A page is made by newState, then initialize, then
 * onCreate; it is resumed only while the manager itself is resumed, and the page it covers is
 * paused first. Leaving a page pops it, pauses it if resumed and destroys it; finishState then
 * resumes the page below. saveState and restoreFromState write and rebuild the whole stack through
 * Bundles, so it can be recreated with the activity.
 */
package com.oppo.gallery3d.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Stack;

// The stack of pages in one gallery activity; the page on top is the one shown.
public class StateManager {
    private static final String TAG = "StateManager";
    /**
     * Key of the array of per-page bundles in the activity's saved state; the three keys below
     * name the parts of each page's bundle.
     */
    private static final String KEY_MAIN = "activity-state";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATE = "bundle";
    private static final String KEY_CLASS = "class";

    private final AbstractGalleryActivity mActivity;
    /**
     * The bottom is the first page started or restored; the top receives the forwarded events.
     */
    private final Stack<ActivityState> mStack = new Stack<ActivityState>();
    /**
     * Pages are resumed or paused only while this follows the activity, so only the top page is
     * ever resumed.
     */
    private boolean mIsResumed = false;

    public StateManager(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        Log.v(TAG, "startState " + klass);
        ActivityState state = newState(klass);
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            // The covered page is paused before the new page is created, so two pages are not
            // resumed at once.
            if (mIsResumed) top.pause();
        }
        state.initialize(mActivity, data);
        // Pushed before onCreate, so while the new page runs onCreate it is already the top state.
        mStack.push(state);
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
    }

    public void switchState(ActivityState oldState, Class<? extends ActivityState> klass,
            Bundle data) {
        Log.v(TAG, "switchState " + oldState + ", " + klass);
        // Only the top page can be replaced; any other page throws.
        if (oldState != getTopState()) {
            throw new IllegalArgumentException("The stateview to be switched is not at the top of the stack: "
                    + oldState + ", " + getTopState());
        }
        // The old page is removed, paused and destroyed without the page below being resumed,
        // since the new page takes its place directly.
        mStack.pop();
        if (mIsResumed) oldState.pause();
        oldState.onDestroy();

        ActivityState state = newState(klass);
        state.initialize(mActivity, data);
        mStack.push(state);
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
    }

    // The last page finishes the activity; otherwise the page below comes back.
    void finishState(ActivityState state) {
        // With one page left the activity finishes, and that page stays on the stack, neither
        // paused nor destroyed here.
        if (mStack.size() == 1) {
            mActivity.finish();
            return;
        }
        Log.v(TAG, "finishState " + state);
        if (state != getTopState()) {
            throw new IllegalArgumentException("The stateview to be finished is not at the top of the stack: "
                    + state + ", " + getTopState());
        }
        mStack.pop();
        if (mIsResumed) state.pause();
        state.onDestroy();
        if (mIsResumed) getTopState().resume();
    }

    public ActivityState getTopState() {
        return mStack.isEmpty() ? null : mStack.peek();
    }

    public void resume() {
        // Repeated calls are ignored, so the top page is not resumed twice.
        if (mIsResumed) return;
        mIsResumed = true;
        if (!mStack.isEmpty()) getTopState().resume();
    }

    public void pause() {
        if (!mIsResumed) return;
        mIsResumed = false;
        if (!mStack.isEmpty()) getTopState().pause();
    }

    public void destroy() {
        Log.v(TAG, "destroy");
        while (!mStack.isEmpty()) {
            // Pages are destroyed top first, in reverse of creation, and none is paused here.
            mStack.pop().onDestroy();
        }
    }

    public void onConfigurationChange(Configuration config) {
        // Unlike the other events, a configuration change reaches every page, covered ones too.
        for (ActivityState state : mStack) {
            state.onConfigurationChanged(config);
        }
    }

    public boolean createOptionsMenu(Menu menu) {
        if (mStack.isEmpty()) return false;
        return getTopState().onCreateActionBar(menu);
    }

    public boolean itemSelected(MenuItem item) {
        if (mStack.isEmpty()) return false;
        return getTopState().onItemSelected(item);
    }

    public void onBackPressed() {
        if (!mStack.isEmpty()) getTopState().onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return !mStack.isEmpty() && getTopState().onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return !mStack.isEmpty() && getTopState().onKeyUp(keyCode, event);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (!mStack.isEmpty()) getTopState().onWindowFocusChanged(hasFocus);
    }

    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mStack.isEmpty()) getTopState().onStateResult(requestCode, resultCode, data);
    }

    // Writes every page, bottom first: its class, its data and what the page itself saves.
    public void saveState(Bundle outState) {
        // Filled from the bottom: iterating a java.util.Stack goes in push order, so index 0 holds
        // the first page.
        Parcelable[] list = new Parcelable[mStack.size()];
        int i = 0;
        for (ActivityState state : mStack) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CLASS, state.getClass());
            bundle.putBundle(KEY_DATA, state.mData);
            Bundle stateBundle = new Bundle();
            state.onSaveState(stateBundle);
            bundle.putBundle(KEY_STATE, stateBundle);
            list[i++] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, list);
    }

    // Rebuilds the pages written by saveState; the top one resumes with the activity.
    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        Parcelable[] list = inState.getParcelableArray(KEY_MAIN);
        // inState must hold the array written by saveState; pages are pushed in saved order, so
        // the saved top is the top again, and none is resumed here.
        for (Parcelable parcelable : list) {
            Bundle bundle = (Bundle) parcelable;
            Class<? extends ActivityState> klass =
                    (Class<? extends ActivityState>) bundle.getSerializable(KEY_CLASS);
            Bundle data = bundle.getBundle(KEY_DATA);
            Bundle state = bundle.getBundle(KEY_STATE);
            ActivityState activityState = newState(klass);
            activityState.initialize(mActivity, data);
            // Unlike startState, onCreate runs before the push and receives the page's own saved
            // bundle.
            activityState.onCreate(data, state);
            mStack.push(activityState);
        }
    }

    private static ActivityState newState(Class<? extends ActivityState> klass) {
        try {
            // Each page class needs an accessible no-argument constructor; any failure to create
            // it becomes an AssertionError.
            return klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

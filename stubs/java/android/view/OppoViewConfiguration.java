// Stand-in for the phone maker's ROM class android.view.OppoViewConfiguration: the stock
// ViewConfiguration values.
package android.view;

import android.content.Context;

public class OppoViewConfiguration {
    private final ViewConfiguration mConfiguration;

    private OppoViewConfiguration(ViewConfiguration configuration) {
        mConfiguration = configuration;
    }

    public static OppoViewConfiguration get(Context context) {
        return new OppoViewConfiguration(ViewConfiguration.get(context));
    }

    public int getScaledTouchSlop() {
        return mConfiguration.getScaledTouchSlop();
    }

    public int getScaledOverscrollDistance() {
        return mConfiguration.getScaledOverscrollDistance();
    }

    @SuppressWarnings("deprecation")
    public static int getMinimumFlingVelocity() {
        return ViewConfiguration.getMinimumFlingVelocity();
    }
}

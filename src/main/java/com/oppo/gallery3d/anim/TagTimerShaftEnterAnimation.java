package com.oppo.gallery3d.anim;

// The tag view's entrance: its days slide in as the timeline's do.
public class TagTimerShaftEnterAnimation extends TimerShaftEnterAnimation {
    public TagTimerShaftEnterAnimation(int width) {
        super(width);
    }
}

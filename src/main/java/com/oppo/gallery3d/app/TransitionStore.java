package com.oppo.gallery3d.app;

// Values handed from one page to the next across a page change; the activity holds one.
public class TransitionStore {
}

package com.oppo.gallery3d.ui;

// Holds the filter that a transition uses to leave some slots of an album undrawn.
public class AlbumSlotRenderer {
    public interface SlotFilter {
        public boolean acceptSlot(int index);
    }
}

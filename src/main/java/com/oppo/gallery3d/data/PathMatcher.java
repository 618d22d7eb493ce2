package com.oppo.gallery3d.data;

import java.util.ArrayList;
import java.util.HashMap;

// Maps path patterns to integer codes. A "*" segment in a pattern matches any one segment; the
// segments it matched in the last match() call are read back with getIntVar/getLongVar. An exact
// segment wins over "*", so "/local/image/item/*" and "/local/image/*" can both be added.
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String> mVariables = new ArrayList<String>();
    private final Node mRoot = new Node();

    public void add(String pattern, int kind) {
        Node current = mRoot;
        for (String segment : pattern.split("/")) {
            if (segment.length() > 0) {
                current = current.addChild(segment);
            }
        }
        current.mKind = kind;
    }

    public int match(Path path) {
        mVariables.clear();
        Node current = mRoot;
        for (String segment : path.split()) {
            Node next = current.mChildren.get(segment);
            if (next == null) {
                next = current.mChildren.get("*");
                if (next == null) return NOT_FOUND;
                mVariables.add(segment);
            }
            current = next;
        }
        return current.mKind;
    }

    public int getIntVar(int index) {
        return Integer.parseInt(mVariables.get(index));
    }

    public long getLongVar(int index) {
        return Long.parseLong(mVariables.get(index));
    }

    private static class Node {
        private final HashMap<String, Node> mChildren = new HashMap<String, Node>();
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            Node node = mChildren.get(segment);
            if (node == null) {
                node = new Node();
                mChildren.put(segment, node);
            }
            return node;
        }
    }
}

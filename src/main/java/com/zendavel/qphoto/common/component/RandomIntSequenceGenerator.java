package com.zendavel.qphoto.common.component;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Hands out 0..size-1 in a random order, each once per round; a new round starts shuffled when
 * one is used up.
 */
public class RandomIntSequenceGenerator {
    private int mSize = 0;
    private final ArrayList<Integer> mLeft = new ArrayList<>();

    /** Adds count numbers after the present ones; they join the round under way. */
    public synchronized void extendSize(int count) {
        for (int i = 0; i < count; i++) {
            mLeft.add(mSize + i);
        }
        mSize += count;
        Collections.shuffle(mLeft);
    }

    /** Back to no numbers at all. */
    public synchronized void reset() {
        mSize = 0;
        mLeft.clear();
    }

    /** The next number of the round, or -1 while there are none. */
    public synchronized int nextInt() {
        if (mSize == 0) {
            return -1;
        }
        if (mLeft.isEmpty()) {
            for (int i = 0; i < mSize; i++) {
                mLeft.add(i);
            }
            Collections.shuffle(mLeft);
        }
        return mLeft.remove(mLeft.size() - 1);
    }
}

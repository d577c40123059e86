/*
 * Gives each thread a lazily created Rect to reuse, through SoftReferenceThreadLocal.
 */
package com.android.launcher;

import android.graphics.Rect;

class RectCache extends SoftReferenceThreadLocal<Rect> {
    @Override
    protected Rect initialValue() {
        return new Rect();
    }
}

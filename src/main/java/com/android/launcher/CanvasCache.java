/*
 * SoftReferenceThreadLocal of Canvas that creates a new, unbound Canvas as its initial value.
 */
package com.android.launcher;

import android.graphics.Canvas;

class CanvasCache extends SoftReferenceThreadLocal<Canvas> {
    @Override
    protected Canvas initialValue() {
        return new Canvas();
    }
}

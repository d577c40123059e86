/*
 * SoftReferenceThreadLocal of Bitmap whose initial value is null, so callers create the bitmap.
 */
package com.android.launcher;

import android.graphics.Bitmap;

class BitmapCache extends SoftReferenceThreadLocal<Bitmap> {
    @Override
    protected Bitmap initialValue() {
        return null;
    }
}

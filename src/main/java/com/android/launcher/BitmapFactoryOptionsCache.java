/*
 * SoftReferenceThreadLocal of BitmapFactory.Options that creates a fresh default Options object as
 * its initial value.
 */
package com.android.launcher;

import android.graphics.BitmapFactory;

class BitmapFactoryOptionsCache extends SoftReferenceThreadLocal<BitmapFactory.Options> {
    @Override
    protected BitmapFactory.Options initialValue() {
        return new BitmapFactory.Options();
    }
}

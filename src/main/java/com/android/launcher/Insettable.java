/*
 * Declares one method through which an implementer receives a Rect of insets.
 */
package com.android.launcher;

import android.graphics.Rect;

public interface Insettable {
    void setInsets(Rect insets);
}

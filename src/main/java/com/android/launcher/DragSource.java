/*
 * Callbacks a drag origin receives: whether fling-to-delete applies, and how a drop or a deletion
 * ended.
 */
package com.android.launcher;

import android.view.View;

/**
 * An interface to a DragSource.
 */
public interface DragSource {
    boolean supportsFlingToDelete();
    void onFlingToDeleteCompleted();
    void onDropCompleted(View target, DropTarget.DragObject d, boolean success, boolean deferred);
}

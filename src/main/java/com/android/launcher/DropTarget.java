package com.android.launcher;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A view that can take what the DragController drops on it.
 */
public interface DropTarget {

	/** What is being dragged, and where: x and y are the touch point in the DragLayer. */
	class DragObject {
		/**
		 * -1 until the first move.
		 */
		public int x = -1;
		public int y = -1;
		/** Where the touch point sits inside the drag view. */
		public int xOffset = -1;
		public int yOffset = -1;
		/** Set once the drop has happened, before onDragExit is called. */
		public boolean dragComplete = false;
		public DragView dragView = null;
		public Object dragInfo = null;
		public DragSource dragSource = null;
	}

	/**
	 * DragController skips a disabled target when it looks for one under the finger.
	 */
	boolean isDropEnabled();

	void onDrop(DragObject dragObject);

	void onDragEnter(DragObject dragObject);

	void onDragOver(DragObject dragObject);

	void onDragExit(DragObject dragObject);

	void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec);

	boolean acceptDrop(DragObject dragObject);

	void getHitRectRelativeToDragLayer(Rect outRect);

	/**
	 * Top-left in DragLayer coordinates; DragController adds the view's width and height to
	 * hit-test it.
	 */
	void getLocationInDragLayer(int[] loc);
}

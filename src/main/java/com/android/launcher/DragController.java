/*
 * Holds a single drag at a time in mDragObject and mLastDropTarget. startDrag needs the
 * ACTION_DOWN position that onInterceptTouchEvent recorded, and each move goes through
 * handleMoveEvent, which sends the enter, over and exit calls. An up or a cancel tells the source
 * the outcome through onDropCompleted and then ends in endDrag.
 */
package com.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs a drag: the DragLayer hands it the touch events, it moves the DragView and tells the drop
 * target under the finger (the last added wins, so an overlay such as ThumbView comes before the
 * workspace).
 */
public class DragController {
	private final Launcher mLauncher;
	private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	private DropTarget.DragObject mDragObject;
	private DropTarget mLastDropTarget;
	private boolean mDragging;
	private int mMotionDownX;
	private int mMotionDownY;
	/**
	 * Reused by findDropTarget for each target's position.
	 */
	private final int[] mCoordinatesTemp = new int[2];

	public DragController(Launcher launcher) {
		mLauncher = launcher;
	}

	/**
	 * Starts dragging a picture whose top-left sits at dragLayerX/Y; the touch point is the last
	 * ACTION_DOWN the DragLayer saw.
	 */
	public void startDrag(Bitmap b, int dragLayerX, int dragLayerY, DragSource source, Object dragInfo) {
		mDragging = true;
		mDragObject = new DropTarget.DragObject();
		// The offset of the touch inside the picture: a touch at (300, 500) over a picture at
		// (260, 440) gives (40, 60), which keeps the finger on the same spot while it moves.
		mDragObject.xOffset = mMotionDownX - dragLayerX;
		mDragObject.yOffset = mMotionDownY - dragLayerY;
		mDragObject.dragSource = source;
		mDragObject.dragInfo = dragInfo;
		mDragObject.dragView = new DragView(mLauncher, b, mDragObject.xOffset, mDragObject.yOffset);
		mDragObject.dragView.show(mMotionDownX, mMotionDownY);
		// Sends the first enter and over at once, without waiting for a move.
		handleMoveEvent(mMotionDownX, mMotionDownY);
	}

	public boolean isDragging() {
		return mDragging;
	}

	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	public void removeDropTarget(DropTarget target) {
		mDropTargets.remove(target);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mMotionDownX = (int) ev.getX();
			mMotionDownY = (int) ev.getY();
		}
		// The position is recorded on every down, dragging or not; while dragging, the rest of the
		// gesture comes to onTouchEvent.
		return mDragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				handleMoveEvent(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// Moves first, so the target under the finger has had its enter before the drop.
				handleMoveEvent(x, y);
				drop(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragObject);
				}
				// A cancel reports no target and no success.
				mDragObject.dragSource.onDropCompleted(null, mDragObject, false, false);
				endDrag();
				break;
		}
		return true;
	}

	private void handleMoveEvent(int x, int y) {
		mDragObject.dragView.move(x, y);
		mDragObject.x = x;
		mDragObject.y = y;
		DropTarget target = findDropTarget(x, y);
		// Enter and exit are sent only when the target changes; over is sent on every move.
		if (target != mLastDropTarget) {
			if (mLastDropTarget != null) {
				mLastDropTarget.onDragExit(mDragObject);
			}
			if (target != null) {
				target.onDragEnter(mDragObject);
			}
			mLastDropTarget = target;
		}
		if (target != null) {
			target.onDragOver(mDragObject);
		}
	}

	private void drop(int x, int y) {
		DropTarget target = findDropTarget(x, y);
		// Lets the target's onDragExit tell a drop apart from the finger leaving.
		mDragObject.dragComplete = true;
		boolean accepted = false;
		if (target != null) {
			target.onDragExit(mDragObject);
			if (target.acceptDrop(mDragObject)) {
				target.onDrop(mDragObject);
				accepted = true;
			}
		}
		// The target is null when the finger is over none, and accepted is then false.
		mDragObject.dragSource.onDropCompleted((View) target, mDragObject, accepted, false);
		endDrag();
	}

	private void endDrag() {
		mDragging = false;
		mLastDropTarget = null;
		mDragObject.dragView.remove();
	}

	private DropTarget findDropTarget(int x, int y) {
		Rect r = new Rect();
		// Searches from the last added down, so later targets lie on top; disabled or hidden ones
		// are passed over.
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			DropTarget target = mDropTargets.get(i);
			View view = (View) target;
			if (!target.isDropEnabled() || !view.isShown()) {
				continue;
			}
			target.getLocationInDragLayer(mCoordinatesTemp);
			r.set(mCoordinatesTemp[0], mCoordinatesTemp[1], mCoordinatesTemp[0] + view.getWidth(),
					mCoordinatesTemp[1] + view.getHeight());
			if (r.contains(x, y)) {
				return target;
			}
		}
		return null;
	}
}

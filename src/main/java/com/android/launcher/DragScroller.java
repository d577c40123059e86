/*
 * Contract for scrolling left or right during a drag and for tracking edge scroll areas.
 */
package com.android.launcher;

public interface DragScroller {
    public void scrollLeft();
    public void scrollRight();

    public boolean onEnterScrollArea(int x, int y, int direction);
    public boolean onExitScrollArea();
}

/*
 * Callback contract for filling a SwipeMenu that an implementor is handed.
 */
package com.bellalio.view.swipemenulist;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

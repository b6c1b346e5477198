package com.baoyz.swipemenulistview;

/**
 * Stands in for SwipeMenuCreator of the SwipeMenuListView library (com.baoyz.swipemenulistview):
 * fills the menu that a swiped row shows.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

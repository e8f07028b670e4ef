/*
 * Holds a menu's items in the order added. getMenuItems returns the internal list itself, so
 * changes made through it change the menu.
 */
package com.bellalio.view.swipemenulist;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that a swiped row of SwipeMenuListView reveals, filled by a SwipeMenuCreator.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}

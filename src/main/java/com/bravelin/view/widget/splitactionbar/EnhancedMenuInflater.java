package com.bravelin.view.widget.splitactionbar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class EnhancedMenuInflater {
    /**
     * 带扩展功能的inflate
     *
     * @param inflater      原来的实际inflater
     * @param menuRes       菜单说明
     * @param menu          承载菜单的menu实例
     * @param forceShowIcon 是否强制所有菜单项显示为图标
     */
    public static void inflate(MenuInflater inflater, int menuRes, Menu menu, boolean forceShowIcon) {
        //首先调用原来的inflater
        inflater.inflate(menuRes, menu);

        //是否强制显示为图标
        if (forceShowIcon) {
            // Runs after inflate, so it overrides any showAsAction in the menu resource; items
            // already in the menu before this call are forced to always show as well.
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }
}

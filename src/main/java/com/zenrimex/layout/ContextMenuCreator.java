/*
 * Supplies one shared context-menu listener that gives each menu a title and three items, built
 * from the copy_size, past_size and edit strings.
 */
package com.zenrimex.layout;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.zenrimex.core.R;

final class ContextMenuCreator implements android.view.View.OnCreateContextMenuListener {
    public static final ContextMenuCreator instance = new ContextMenuCreator();

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(R.string.mc_contextmenu_title);
        MenuItem item = menu.add(R.string.copy_size);
        // Each item stores the view the menu was opened on as its action view, so getActionView on
        // the chosen item returns that view.
        item.setActionView(view);
        item = menu.add(R.string.past_size);
        item.setActionView(view);
        item = menu.add(R.string.edit);
        item.setActionView(view);
    }

}

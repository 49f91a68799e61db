/*
 * Subclasses call onInflate themselves after setting their content view, and they set the public
 * enableShare flag before the options menu is built. The share action sends whatever the launching
 * intent carried as "link", as plain text through a chooser.
 */
package org.norreren.lib;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.selmevia.mobile.thematrix.SecureActivity;

/**
 * Base activity of the app. onInflate applies the stored language, font and string table once the
 * content view is set. With enableShare set, the action bar offers to share the "link" extra.
 */
public class LocalActivity extends SecureActivity {
    /**
     * This is the only item id this class adds; any other id falls through to the superclass.
     */
    private static final int MENU_SHARE = Menu.FIRST;

    public boolean enableShare = false;

    public void onInflate() {
        Res.prepareDefault(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (enableShare) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // If the intent has no "link" extra, EXTRA_TEXT is null.
            share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("link"));
            startActivity(Intent.createChooser(share, "Share"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

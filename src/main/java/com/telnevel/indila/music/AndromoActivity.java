package com.telnevel.indila.music;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the action bar
 * with the screen's title, and offers up navigation to a detail screen whose parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Called with the colours picked from the toolbar's image; -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor);

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar() may return null, for example with a theme that has no action bar; then
        // nothing is changed.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only where onOptionsItemSelected acts on it: a detail screen whose
                // parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu that the screen inflated; the flag asks for the shared items, which
     * this app has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // The inflater and the flag go unused; the framework default returns true, so the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity() && isParentReachable()) {
            // Up closes this screen and returns to the one below it in the task, rather than
            // starting the parent anew.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen has settled, for the ads to load; the ad service is a stand-in here. */
    public void onDelayedAdLoad() {
    }

    public static class ThemeHelper {
        /** "material" themes exist from Android 5.0 on. */
        public boolean isAvailable(Context context, String themeName) {
            // Any other theme name is unavailable at every API level.
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }
}

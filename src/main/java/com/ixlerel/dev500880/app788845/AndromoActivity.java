/*
 * Base class for the app's screens that fixes the order of setup in onCreate. The superclass is
 * created first, then the subclass's setContentView hook installs the layout, and only then is the
 * support action bar read, hidden or given an Up arrow, according to the subclass's answers. The
 * Up item is handled here for every screen: a non-detail screen with a parent relaunches its first
 * parent with CLEAR_TOP, and every screen then finishes. AccessChecker answers feature switches
 * from bool resources looked up by name.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate sets the screen's layout through the setContentView() hook
 * and sets up the action bar, which is hidden when the toolbar is off and shows Up when the parent
 * screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen may offer a feature named by a key.
     */
    public static class AccessChecker {
        /**
         * A key is allowed when the app's resources hold a bool of that name set to true; a key
         * with no such resource is not allowed.
         */
        public boolean isAllowed(Context context, String key) {
            Resources resources = context.getResources();
            // getIdentifier gives 0 when the package has no bool resource of that name. The
            // short-circuit then skips getBoolean, which would throw for id 0.
            int id = resources.getIdentifier(key, "bool", context.getPackageName());
            return id != 0 && resources.getBoolean(id);
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True shows Up in the action bar. */
    protected abstract boolean isParentReachable();

    /** The class names of the screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up only closes the screen, returning to the one below it. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The kind of screen, as analytics names it. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, as analytics names it. */
    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so whatever the layout hook sets up is in place when
        // getSupportActionBar is called.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and both the hiding and the Up setting
        // are skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow is set even on a hidden bar, so showing the bar later keeps the right
            // arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Does nothing on a screen without an action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the creation of a menu that the screen inflated with inflater; a hidden menu is not
     * shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // A hidden menu returns false before the base class is asked at all.
        return !hidden && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // Example: a non-detail screen with parents {"A", "B"} starts A with CLEAR_TOP, which
            // brings an existing A to the top and drops the screens above it. A detail screen, or
            // one with an empty parent array, skips this and only finishes.
            if (!isDetailActivity() && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs in both cases, so the current screen never stays on the stack after Up.
            finish();
            return true;
        }
        // Items other than Up are left to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the colours of the toolbar's image are known; -1 stands for a colour that is
     * missing.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int actionColor) {
    }

    /** Called when ads may load after the screen was created. */
    public void onDelayedAdLoad() {
    }
}

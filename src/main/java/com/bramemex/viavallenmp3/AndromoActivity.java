package com.bramemex.viavallenmp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the content view hook, the action bar with its title and Up
 * navigation to a parent screen, the options menu and the toolbar colour callback.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent to go Up to: one of the named parent screens exists in
     * this app.
     */
    public static class ParentChecker {
        /**
         * The answer rests only on whether findParent finds a class; themeName does not change it.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first name in getParentClassNamesArray that loads as an Activity class.
         * Names that do not load, or are not activities, are skipped, and null means none matched.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(className);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Told the toolbar's colour and the colour of text on it, once the screen is built.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    }

    /**
     * Subclasses return what should survive a configuration change;
     * onRetainNonConfigurationInstance hands it on, and the default keeps nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is looked up and set up.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true, and the base returns
                // false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar theme id of 0 means none is set, and -1 is then passed as the text colour.
        int textColor = (toolbarTheme != 0)
                ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The screen's own items are in the menu already; the base adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // The base gives Activity's default result for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, when there is one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for a reachable parent; every other item, or Up with no parent
        // class found, falls to the default.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP reuses a parent already in the task and closes the screens above it,
                // and finish ends this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

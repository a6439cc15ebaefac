/*
 * onCreate sets the content through the overridable no-argument setContentView, configures the
 * support action bar and logs the screen name. onPostCreate then resolves colorPrimary and passes
 * it to onToolbarSwatchReady. Up and ParentChecker both resolve the parent through
 * getParentIntent, and the boolean hooks let subclasses change the bar, colours and analytics
 * labels.
 */
package com.mivorio.dev628627.app683908;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: the action bar serves as the toolbar, Up returns to the first parent
 * named by getParentClassNamesArray(), and the screen is reported to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether Up can reach a parent screen of the activity. */
    public static class ParentChecker {
        /**
         * Reachable exactly when getParentIntent resolves some parent class.
         */
        public boolean isReachable(MivorioActivity activity, String theme) {
            return activity.getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look their views up right after this returns, so the content is set here.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // With the defaults, isParentReachable is false, so Up stays hidden unless a
                // subclass overrides it, even when a parent exists.
                bar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
            } else {
                bar.hide();
            }
        }
        // Logged as type, colon and title, e.g. "Activity: Home" for a screen titled Home that
        // keeps the default hooks.
        Analytics.logScreen(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when the toolbar is hidden or the subclass colours the window itself.
        if (isToolbarEnabled() && !getHandleCustomWindowColor()) {
            TypedValue value = new TypedValue();
            boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            // The title colour passed from here is always -1.
            onToolbarSwatchReady(found ? value.data : -1, -1);
        }
    }

    /** Sets the screen's layout; onCreate calls it before returning. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Called once the toolbar colour is known; -1 means no colour, and a title text colour of -1
     * means the theme's.
     */
    protected void onToolbarSwatchReady(int indicatorColor, int titleTextColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Returns showMenu whatever the framework call returns.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP reuses the parent if it is already in the back stack and drops the
                // screens above it; finish also ends this one.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns an intent for the first parent class that exists and is not this screen, or null. */
    Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Skips this screen's own class and any non-Activity class, so a list that names
                // this screen first falls through to the next name.
                if (parent != getClass() && android.app.Activity.class.isAssignableFrom(parent)) {
                    return new Intent(this, parent);
                }
            } catch (ClassNotFoundException e) {
                // Not part of this build; the next name is tried.
            }
        }
        return null;
    }

    public String[] getParentClassNamesArray() {
        // Names come from a string array resource, and their order decides which parent wins.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // valueOf turns a null title into the string "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }
}

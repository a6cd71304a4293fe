/*
 * Base class for the playlist screens. onCreate calls the abstract setContentView() hook right
 * after super, so a subclass's own onCreate finds its views once super returns; onPostCreate then
 * calls onDelayedAdLoad. The protected boolean and string methods are defaults that subclasses
 * override. Up works in two places that must agree: setToolbarTitle shows the arrow from
 * isDetailActivity or isParentReachable, and onOptionsItemSelected handles home only when
 * isParentReachable is true.
 */
package com.soltevo.aghany_husa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen: sets the screen's layout through the setContentView() hook, puts
 * the layout's Toolbar up as the action bar and takes Up back to the parent that
 * getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go Up to a parent screen.
     */
    public static class NavigationHelper {

        /**
         * True when the activity names a parent class that exists and is not the activity itself.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            // Only the first name counts. A name equal to the activity's own class counts as no
            // parent, so Up never reopens the same screen.
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                // Succeeds only if the class loads, so a name with no class behind it hides Up
                // rather than failing when Up is pressed.
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called with the toolbar's background and text colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called once the screen is laid out, when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists; subclasses that call super first find
        // their layout inflated once it returns.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onStart, so ads are asked for only once the screen's start work
        // is done.
        onDelayedAdLoad();
    }

    /**
     * Puts the layout's toolbar up as the action bar with the given title, with Up when a parent
     * can be reached.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (!isToolbarEnabled() || toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleResId);
        actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
    }

    /**
     * Not an override of the platform's onCreateOptionsMenu. Subclasses call it with their
     * inflater, and it always reports true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // setClassName uses this package with the first parent name. FLAG_ACTIVITY_CLEAR_TOP
            // brings an existing instance of that screen forward and clears the screens above it,
            // and finish removes this one in any case.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

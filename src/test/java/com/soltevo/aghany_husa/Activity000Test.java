/*
 * Builds the launcher activity under Robolectric and checks that its list has one row per SCREENS
 * entry, with TITLES as the row text, and that clicking the first row starts Audio565262.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void launcherListsEveryScreenByTitle() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // Assumes the ListView is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < Activity000.TITLES.length; i++) {
            assertEquals(launcher.getString(Activity000.TITLES[i]), list.getAdapter().getItem(i));
        }
        list.performItemClick(null, 0, 0);
        // getNextStartedActivity returns the intent the click recorded, not a real launch.
        assertEquals(Audio565262.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Checks SettingsActivity against the PrintSetting preferences. Each test stores quality 4, layout
 * 1 and duplex 2 before the activity starts, and rows 0, 1 and 2 show quality, layout and duplex.
 * A choice made in a row's dialog shows in the row at once. It is written to the preferences only
 * when the screen is left, either by back or by the home arrow.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SharedPreferences stored;

    @Before
    public void setUp() {
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        // commit writes at once, so the activity built later reads these values.
        stored.edit().putInt("QUALITY_DUMMY", 4).putInt("LAYOUT_DUMMY", 1).putInt("DUPLEX_DUMMY", 2).commit();
    }

    /**
     * Builds a fresh view for the row each time, so it shows the adapter's current data rather
     * than what the ListView last drew.
     */
    private static String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void showsTheStoredValues() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);

        assertEquals("Quality", row(list, 0, R.id.item_name_text));
        assertEquals("Best", row(list, 0, R.id.selected_item_text));
        assertEquals("Borderless", row(list, 1, R.id.selected_item_text));
        assertEquals("Short edge", row(list, 2, R.id.selected_item_text));
    }

    @Test
    public void aChoiceShowsAtOnceAndBackSavesIt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(null, 1, 1);
        // Clicks item 0 in the dialog the row opened, which the next assertion shows is With
        // borders.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertEquals("With borders", row(list, 1, R.id.selected_item_text));
        // Still the value from setUp, because the choice is not saved yet.
        assertEquals(1, stored.getInt("LAYOUT_DUMMY", 0));
        activity.onBackPressed();
        // Stored values are not dialog positions: item 0 of the layout dialog is stored as 2.
        assertEquals(2, stored.getInt("LAYOUT_DUMMY", 0));
        // Settings that were not touched are written back unchanged.
        assertEquals(4, stored.getInt("QUALITY_DUMMY", 0));
    }

    @Test
    public void theHomeArrowSavesToo() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Makes two choices before leaving, quality item 0 and duplex item 1, and both are stored
        // as 1.
        list.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Returns true for the home item, saves both choices and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, stored.getInt("QUALITY_DUMMY", 0));
        assertEquals(1, stored.getInt("DUPLEX_DUMMY", 0));
        assertTrue(activity.isFinishing());
    }
}

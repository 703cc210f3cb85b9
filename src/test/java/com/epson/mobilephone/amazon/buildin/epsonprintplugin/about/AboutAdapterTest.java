/*
 * Checks AboutAdapter's rows: the name and value text, that only position 0 hides its icon, and
 * that a row view passed back for reuse is updated to its new position, icon included.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.about;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AboutAdapterTest {

    @Test
    public void onlyTheFirstRowHasNoIcon() {
        AboutAdapter adapter = new AboutAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(Arrays.asList("Version", "Licence")),
                new ArrayList<String>(Arrays.asList("1.0", "")));
        // Row 1 is built first with no view to reuse, so the next call can check that reuse resets
        // the icon.
        View licence = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, licence.findViewById(R.id.imageView).getVisibility());
        assertEquals("Licence", ((TextView) licence.findViewById(R.id.item_name_text)).getText().toString());

        // The recycled row of the second is the first row now.
        View version = adapter.getView(0, licence, null);
        // INVISIBLE rather than GONE, so the icon still takes its space in row 0.
        assertEquals(View.INVISIBLE, version.findViewById(R.id.imageView).getVisibility());
        assertEquals("1.0", ((TextView) version.findViewById(R.id.selected_item_text)).getText().toString());
        assertEquals(2, adapter.getCount());
    }
}

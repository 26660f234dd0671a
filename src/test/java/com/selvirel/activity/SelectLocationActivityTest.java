/*
 * Robolectric tests of the two-level location picker. The list first shows provinces, and clicking
 * a province switches it to that province's cities under the province title. A city row finishes
 * with RESULT_OK and both names as extras. A province without cities, such as the first row,
 * returns at once with only the province. Back while cities are shown climbs to the provinces
 * instead of finishing, and a key_data extra replaces the default title.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationActivityTest {

    /**
     * Rows are bare TextViews, so the adapter's fresh view is cast directly.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static String title(Activity activity) {
        // The header's centre text shows the current level: the province prompt, the chosen
        // province, or the key_data extra.
        return ((TextView) activity.findViewById(R.id.top_center)).getText().toString();
    }

    @Test
    public void provinceThenCityIsReturned() {
        SelectLocationActivity activity = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.select_location_lv);
        assertEquals("请选择省份", title(activity));
        // There are 35 rows at the province level, counted on the adapter rather than on laid-out
        // children.
        assertEquals(35, list.getAdapter().getCount());
        // Row 1 is 北京, and clicking it replaces the list with that province's cities and puts the
        // province in the title.
        shadowOf(list).performItemClick(1);
        assertEquals("北京", title(activity));
        assertEquals("海淀区", row(list, 2));
        // Clicking a city sets the result and finishes in one step.
        shadowOf(list).performItemClick(2);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("北京", result.getStringExtra("result_key_province"));
        assertEquals("海淀区", result.getStringExtra("result_key_city"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheCitiesAndTheFirstRowReturnsAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLocationActivity.class).putExtra("key_data", "所在地区");
        SelectLocationActivity activity = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.select_location_lv);
        assertEquals("所在地区", title(activity));
        // Row 2 is a province with cities, so the list goes down a level and the screen stays
        // open.
        shadowOf(list).performItemClick(2);
        // A true return means the back key was consumed by going up to the provinces, so the
        // screen keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertEquals("请选择省份", title(activity));
        assertEquals("其他", row(list, 0));
        // Row 0 has no cities, so clicking it returns at once, and result_key_city is never set.
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("其他", result.getStringExtra("result_key_province"));
        assertFalse(result.hasExtra("result_key_city"));
        assertTrue(activity.isFinishing());
    }
}

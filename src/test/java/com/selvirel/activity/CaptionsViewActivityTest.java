/*
 * Checks that each of the three caption choices on the captions screen sets its own result code
 * and finishes the screen.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionsViewActivityTest {

    @Test
    public void eachChoiceClosesWithItsResultCode() {
        int[][] choices = {{R.id.show_cn_view, 2}, {R.id.show_en_view, 1}, {R.id.off_captions_view, 3}};
        for (int[] choice : choices) {
            // Each choice gets a fresh screen, because a click finishes the activity and one
            // choice's result must not carry into the next.
            CaptionsViewActivity activity = Robolectric.buildActivity(CaptionsViewActivity.class).setup().get();
            activity.findViewById(choice[0]).performClick();
            assertEquals(choice[1], shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }
}

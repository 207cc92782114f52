/*
 * Checks that ColumnGridLayoutManager changes its span count after the RecyclerView is laid out,
 * under Robolectric screen qualifiers. The helper builds an activity, attaches the view one or
 * more times and runs the main looper so layout happens. It then checks the view width and reads
 * the count. The phone test also checks that repeated attaches do not compound the change.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A RecyclerView in an activity: attached before it is measured, so the count is computed
     * after its first layout. Each further attach, as a fragment's back from the back stack,
     * computes it again.
     */
    private static int spanCountAfterLayout(int initialSpanCount, int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, initialSpanCount);
        recyclerView.setLayoutManager(layoutManager);
        for (int i = 0; i < attaches; i++) {
            activity.setContentView(recyclerView);
            // Idling the main looper runs the queued measure and layout passes, so the count is
            // read after layout has happened.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both configurations give 1440 px: 480dp at xxhdpi (3x) and 720dp at xhdpi (2x). So only
        // the smallest width differs between the two tests.
        assertEquals(1440, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    // The class comment's example: 1080 available, the view 1440 wide, 3 columns give 4.
    @Test
    @Config(qualifiers = "w480dp-h360dp-land-xxhdpi")
    public void phoneInLandscapeGetsColumnsOfThePortraitWidth() {
        assertEquals(4, spanCountAfterLayout(3, 1));
        // Three attaches must still give 4. A recomputation based on the already changed count
        // would drift away from 4.
        assertEquals(4, spanCountAfterLayout(3, 3));
    }

    // As wide a view, but the smallest width is 600dp: no phone layout, so the count stays.
    @Test
    @Config(qualifiers = "w720dp-h600dp-land-xhdpi")
    public void tabletKeepsTheInitialCount() {
        assertEquals(3, spanCountAfterLayout(3, 1));
    }
}

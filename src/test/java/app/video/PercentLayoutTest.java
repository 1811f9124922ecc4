/*
 * Measures and lays out a PercentLayout at exactly 400 by 300, then checks that a child added with
 * default layout parameters gets the whole area.
 */
package app.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PercentLayoutTest {
    @Test
    public void laysAChildOutInItsFullArea() {
        PercentLayout layout = new PercentLayout(RuntimeEnvironment.getApplication());
        View child = new View(layout.getContext());
        layout.addView(child);

        // EXACTLY specs fix the layout's own size, so the child's bounds depend only on how the
        // layout places its children.
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 300);

        assertEquals(new Rect(0, 0, 400, 300),
                new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }
}

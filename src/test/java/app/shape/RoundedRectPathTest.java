/*
 * Runs RoundedRectPath.buildPath under Robolectric with a corner size of 12 and checks the result
 * two ways. The first test looks at the built path's geometry: its bounds equal the input
 * rectangle and its corners are cut. The second passes a ShadowHolder and checks the corner and
 * edge shadow operations recorded on the drawable.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import d.CornerTreatment;
import m2.ShadowHolder;

@RunWith(RobolectricTestRunner.class)
public class RoundedRectPathTest {

    @Test
    public void roundedRectangleFillsItsBounds() {
        // The rectangle runs from (10,20) to (110,80), 100 by 60, with corner size 12 and scale 1.
        RectF bounds = new RectF(10, 20, 110, 80);
        Path path = new Path();
        new RoundedRectPath().buildPath(new ShapeAppearanceModel(new CornerTreatment(), new CornerSize(12)), 1f, bounds, null, path);
        RectF computed = new RectF();
        path.computeBounds(computed, true);
        // The corner arcs still reach every edge, so the path's bounds match the rectangle
        // exactly.
        assertEquals(bounds, computed);
        // the corners are cut: a point in the corner's square but outside its arc is not filled
        assertFalse(contains(path, 11, 21));
        // (60,21) lies near the top edge midway along, where no corner cuts in; (60,50) is the
        // centre.
        assertTrue(contains(path, 60, 21));
        assertTrue(contains(path, 60, 50));
    }

    private static boolean contains(Path path, float x, float y) {
        // The 200 by 200 clip covers the whole path, so setPath drops none of it.
        android.graphics.Region clip = new android.graphics.Region(0, 0, 200, 200);
        android.graphics.Region region = new android.graphics.Region();
        region.setPath(path, clip);
        // Coordinates are cast to int, so each check tests the pixel at the truncated position.
        return region.contains((int) x, (int) y);
    }

    @Test
    public void cornerAndEdgeShadowOperationsAreRecorded() {
        ShadowShapeDrawable drawable = new ShadowShapeDrawable();
        // The drawable is marked before building. The isEmpty check afterwards shows buildPath
        // left no marks once the shadow operations were recorded.
        drawable.shadowOpsIncompatible.set(0, 8);
        new RoundedRectPath().buildPath(new ShapeAppearanceModel(new CornerTreatment(), new CornerSize(12)), 1f,
                new RectF(0, 0, 100, 50), new ShadowHolder(drawable), new Path());
        assertTrue(drawable.shadowOpsIncompatible.isEmpty());
        for (int i = 0; i < 4; i++) {
            // Each corner sweeps 90° and the edge after it starts where the corner ends, so the
            // shadow outline has no gap.
            TransformedShadowOperation corner = (TransformedShadowOperation) drawable.cornerShadowOperations[i];
            TransformedShadowOperation edge = (TransformedShadowOperation) drawable.edgeShadowOperations[i];
            assertEquals(90f, corner.sweepAngle, 0.01f);
            assertEquals(edge.startX, corner.endX, 0.01f);
            assertEquals(edge.startY, corner.endY, 0.01f);
        }
        // the top-right corner's shadow runs from the top edge to the right edge
        ShadowOperation topRight = drawable.cornerShadowOperations[0];
        // In the 100 by 50 rectangle, the top-right corner starts 12 left of the right edge on the
        // top edge (100 − 12 = 88) and ends 12 below the top at (100, 12).
        assertEquals(88f, topRight.startX, 0.01f);
        assertEquals(0f, topRight.startY, 0.01f);
        assertEquals(100f, topRight.endX, 0.01f);
        assertEquals(12f, topRight.endY, 0.01f);
    }
}

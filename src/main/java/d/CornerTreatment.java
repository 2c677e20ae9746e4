package d;

import app.shape.ShapePath;

/**
 * A rounded corner: a quarter circle whose radius is the corner size times the interpolation, in
 * the corner's local frame, from (0, radius) to (radius, 0).
 */
public class CornerTreatment {
    public void getCornerPath(float interpolation, float cornerSize, ShapePath shapePath) {
        float radius = cornerSize * interpolation;
        shapePath.reset(0, 180, radius);
        shapePath.addArc(0, 0, 2 * radius, 2 * radius, 180, 90);
    }
}

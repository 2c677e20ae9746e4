package app.shape;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A piece of outline in local coordinates: lines and arcs from a start point, with the shadow
 * operation that each adds. addToPath replays it through a matrix onto a Path.
 */
public final class ShapePath {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float endShadowAngle;
    public final List<ShadowOperation> shadowOperations = new ArrayList<>();
    // each operation: {x, y} for a line, {left, top, right, bottom, startAngle, sweepAngle} for an arc
    private final List<float[]> operations = new ArrayList<>();

    /**
     * Empties the path and starts it at (startX, startY) facing shadowAngle.
     */
    public void reset(float startX, float shadowAngle, float startY) {
        this.startX = this.endX = startX;
        this.startY = this.endY = startY;
        this.endShadowAngle = shadowAngle;
        operations.clear();
        shadowOperations.clear();
    }

    public void lineTo(float x, float y) {
        operations.add(new float[]{x, y});
        shadowOperations.add(new ShadowOperation(endX, endY, x, y, 0));
        endX = x;
        endY = y;
    }

    /**
     * An arc of the oval (left, top, right, bottom) from startAngle, turning sweepAngle degrees.
     */
    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        operations.add(new float[]{left, top, right, bottom, startAngle, sweepAngle});
        double end = Math.toRadians(startAngle + sweepAngle);
        float x = (float) ((left + right) / 2 + (right - left) / 2 * Math.cos(end));
        float y = (float) ((top + bottom) / 2 + (bottom - top) / 2 * Math.sin(end));
        shadowOperations.add(new ShadowOperation(endX, endY, x, y, sweepAngle));
        endX = x;
        endY = y;
        endShadowAngle = (startAngle + sweepAngle + 90) % 360;
    }

    /**
     * Adds a turn of the shadow to nextShadowAngle when it differs from the current one.
     */
    public void addConnectingShadow(float nextShadowAngle) {
        float sweep = (nextShadowAngle - endShadowAngle + 360) % 360;
        if (sweep != 0 && sweep <= 180) {
            shadowOperations.add(new ShadowOperation(endX, endY, endX, endY, sweep));
        }
        endShadowAngle = nextShadowAngle;
    }

    /**
     * Continues path from its current point with this outline, placed by transform.
     */
    public void addToPath(Matrix transform, Path path) {
        float[] values = new float[9];
        transform.getValues(values);
        float rotation = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        for (float[] operation : operations) {
            if (operation.length == 2) {
                float[] point = operation.clone();
                transform.mapPoints(point);
                path.lineTo(point[0], point[1]);
            } else {
                RectF oval = new RectF(operation[0], operation[1], operation[2], operation[3]);
                transform.mapRect(oval);
                path.arcTo(oval, operation[4] + rotation, operation[5], false);
            }
        }
    }
}

/*
 * Turns a list of shadow operations and the matrix that places them into one operation. It runs
 * from the first one's mapped start to the last one's mapped end, and its sweep is the total of
 * all sweeps.
 */
package app.shape;

import java.util.List;

import android.graphics.Matrix;

/**
 * A shape's shadow operations placed by transform: it runs from the first operation's mapped start
 * to the last one's mapped end.
 */
public final class TransformedShadowOperation extends ShadowOperation {
    public final List<ShadowOperation> operations;
    public final Matrix transform;

    public TransformedShadowOperation(List<ShadowOperation> operations, Matrix transform) {
        // The endpoints come from a static helper because super must be called before anything
        // else.
        this(operations, transform, mapped(operations, transform));
    }

    private TransformedShadowOperation(List<ShadowOperation> operations, Matrix transform, float[] ends) {
        super(ends[0], ends[1], ends[2], ends[3], (float) operations.stream().mapToDouble(op -> op.sweepAngle).sum());
        this.operations = operations;
        this.transform = transform;
    }

    private static float[] mapped(List<ShadowOperation> operations, Matrix transform) {
        // An empty list yields all-zero coordinates, and its sweep sum is 0.
        if (operations.isEmpty()) {
            return new float[4];
        }
        ShadowOperation first = operations.get(0);
        ShadowOperation last = operations.get(operations.size() - 1);
        float[] ends = {first.startX, first.startY, last.endX, last.endY};
        transform.mapPoints(ends);
        return ends;
    }
}

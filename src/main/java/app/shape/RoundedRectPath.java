/*
 * Builds the outline of a rectangle whose corners are shaped by per-corner treatments and sizes,
 * and can also record shadow operations for each corner and edge. buildPath first places each
 * corner's shape with a transform at its rectangle corner, rotated a further quarter turn per
 * corner. It then walks the corners in order, joining each corner's end to the next corner's start
 * with a straight edge. Edges that overlap a corner shape are collected in a separate path and
 * united with the result at the end. The fields are scratch objects reused on every call, so one
 * instance should build one path at a time.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.BitSet;

import d.CornerTreatment;

import m2.ShadowHolder;

public final class RoundedRectPath {

    /**
     * Holds, for each corner, its shape, the transform that places it, and the transform of the
     * edge that starts where the corner ends.
     */
    public final ShapePath[] cornerTreatments = new ShapePath[4];
    public final Matrix[] cornerTransforms = new Matrix[4];
    public final Matrix[] edgeTransforms = new Matrix[4];
    public final PointF tempPoint = new PointF();
    public final Path edgePath = new Path();
    public final Path containerPath = new Path();
    public final ShapePath edgeTreatment = new ShapePath();
    public final float[] edgePoints = new float[2];
    public final float[] tempPoints = new float[2];
    public final Path cornerPath = new Path();
    public final Path boundsPath = new Path();

    public final boolean interpolateEnabled;

    public RoundedRectPath() {
        interpolateEnabled = true;
        for (int i = 0; i < 4; i++) {
            cornerTreatments[i] = new ShapePath();
            cornerTransforms[i] = new Matrix();
            edgeTransforms[i] = new Matrix();
        }
    }

    public final void buildPath(
            ShapeAppearanceModel shapeAppearanceModel,
            float interpolation,
            RectF bounds,
            ShadowHolder shadowRenderer,
            Path path
    ) {
        // The reused paths are emptied first, and containerPath is set to the plain bounds
        // rectangle.
        path.rewind();
        edgePath.rewind();
        containerPath.rewind();
        containerPath.addRect(bounds, Path.Direction.CW);

        for (int index = 0; index < 4; index++) {
            // Size and treatment are picked in the same corner order as the positions below, so
            // index 0 pairs the top-right size with the top-right treatment.
            CornerSize cornerSize = index != 1
                    ? index != 2
                            ? index != 3 ? shapeAppearanceModel.topRightCornerSize : shapeAppearanceModel.topLeftCornerSize
                            : shapeAppearanceModel.bottomLeftCornerSize
                    : shapeAppearanceModel.bottomRightCornerSize;
            CornerTreatment cornerTreatment;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        cornerTreatment = shapeAppearanceModel.topRightCorner;
                    } else {
                        cornerTreatment = shapeAppearanceModel.topLeftCorner;
                    }
                } else {
                    cornerTreatment = shapeAppearanceModel.bottomLeftCorner;
                }
            } else {
                cornerTreatment = shapeAppearanceModel.bottomRightCorner;
            }
            ShapePath cornerTreat = cornerTreatments[index];
            cornerTreatment.getCornerPath(interpolation, cornerSize.getCornerSize(bounds), cornerTreat);
            // Quarter turns per corner: index 0 rotates 90 degrees, 1 rotates 180, 2 rotates 270
            // and 3 wraps back to 0.
            float angle = 90 * ((index + 1) % 4);
            cornerTransforms[index].reset();
            // corner position: 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left
            float cornerX;
            float cornerY;
            if (index != 1) {
                if (index != 2) {
                    cornerX = index != 3 ? bounds.right : bounds.left;
                    cornerY = bounds.top;
                } else {
                    cornerX = bounds.left;
                    cornerY = bounds.bottom;
                }
            } else {
                cornerX = bounds.right;
                cornerY = bounds.bottom;
            }
            tempPoint.set(cornerX, cornerY);
            cornerTransforms[index].setTranslate(tempPoint.x, tempPoint.y);
            // preRotate applies the rotation in corner-local space before the translation, so the
            // treatment is turned about the origin and then moved onto the rectangle corner.
            cornerTransforms[index].preRotate(angle);
            ShapePath cornerTreatment2 = cornerTreatments[index];
            edgePoints[0] = cornerTreatment2.endX;
            edgePoints[1] = cornerTreatment2.endY;
            // The corner's end point in rectangle space is where the edge transform starts. It
            // shares the corner's rotation, so the edge leaves the corner along local x.
            cornerTransforms[index].mapPoints(edgePoints);
            edgeTransforms[index].reset();
            edgeTransforms[index].setTranslate(edgePoints[0], edgePoints[1]);
            edgeTransforms[index].preRotate(angle);
        }

        for (int index = 0; index < 4; index++) {
            ShapePath cornerStart = cornerTreatments[index];
            edgePoints[0] = cornerStart.startX;
            edgePoints[1] = cornerStart.startY;
            cornerTransforms[index].mapPoints(edgePoints);
            // The first corner starts the contour; each later corner is reached by a line from the
            // previous edge's end to this corner's start.
            if (index == 0) {
                path.moveTo(edgePoints[0], edgePoints[1]);
            } else {
                path.lineTo(edgePoints[0], edgePoints[1]);
            }
            cornerTreatments[index].addToPath(cornerTransforms[index], path);
            if (shadowRenderer != null) {
                ShapePath cornerShape = cornerTreatments[index];
                Matrix transform = cornerTransforms[index];
                BitSet incompatibleOps = ((ShadowShapeDrawable) shadowRenderer.drawable).shadowOpsIncompatible;
                incompatibleOps.set(index, false);
                ShadowOperation[] cornerOps = ((ShadowShapeDrawable) shadowRenderer.drawable).cornerShadowOperations;
                cornerShape.addConnectingShadow(cornerShape.endShadowAngle);
                // The transform and the operation list are copied because both are reused and
                // changed for later corners and calls.
                Matrix transformCopy = new Matrix(transform);
                ArrayList list = new ArrayList<>(cornerShape.shadowOperations);
                cornerOps[index] = new TransformedShadowOperation(list, transformCopy);
            }
            // Wraps so that the top-left corner (3) connects back to the top-right corner (0).
            int next = (index + 1) % 4;
            ShapePath cornerEnd = cornerTreatments[index];
            edgePoints[0] = cornerEnd.endX;
            edgePoints[1] = cornerEnd.endY;
            cornerTransforms[index].mapPoints(edgePoints);
            ShapePath nextCorner = cornerTreatments[next];
            tempPoints[0] = nextCorner.startX;
            tempPoints[1] = nextCorner.startY;
            cornerTransforms[next].mapPoints(tempPoints);
            // The edge length is the gap from this corner's end to the next corner's start, less
            // 0.001 and never below 0. An end at (100,10) and a start at (100,90) give 79.999.
            float edgeLength = Math.max((float) Math.hypot(edgePoints[0] - tempPoints[0], edgePoints[1] - tempPoints[1]) - 0.001F, 0.0F);
            ShapePath cornerEnd2 = cornerTreatments[index];
            edgePoints[0] = cornerEnd2.endX;
            edgePoints[1] = cornerEnd2.endY;
            cornerTransforms[index].mapPoints(edgePoints);
            float center;
            float edgeEnd;
            if (index != 1 && index != 3) {
                center = bounds.centerY();
                edgeEnd = edgePoints[1];
            } else {
                center = bounds.centerX();
                edgeEnd = edgePoints[0];
            }
            Math.abs(center - edgeEnd);
            edgeTreatment.reset(0.0F, 270.0F, 0.0F);
            // A straight segment along local x, which edgeTransforms[index] places on the
            // rectangle side.
            edgeTreatment.lineTo(edgeLength, 0.0F);
            cornerPath.reset();
            edgeTreatment.addToPath(edgeTransforms[index], cornerPath);
            // interpolateEnabled is set true in the constructor. An edge overlapping either
            // neighbouring corner goes into edgePath, started with its own moveTo; any other edge
            // continues the main contour.
            if (interpolateEnabled && (intersectsCornerBounds(cornerPath, index) || intersectsCornerBounds(cornerPath, next))) {
                cornerPath.op(cornerPath, containerPath, Path.Op.DIFFERENCE);
                edgePoints[0] = edgeTreatment.startX;
                edgePoints[1] = edgeTreatment.startY;
                edgeTransforms[index].mapPoints(edgePoints);
                edgePath.moveTo(edgePoints[0], edgePoints[1]);
                edgeTreatment.addToPath(edgeTransforms[index], edgePath);
            } else {
                edgeTreatment.addToPath(edgeTransforms[index], path);
            }
            if (shadowRenderer != null) {
                // Edge shadow slots use bits 4 to 7, after the four corner bits.
                Matrix transform = edgeTransforms[index];
                ((ShadowShapeDrawable) shadowRenderer.drawable).shadowOpsIncompatible.set(index + 4, false);
                ShadowOperation[] edgeOps = ((ShadowShapeDrawable) shadowRenderer.drawable).edgeShadowOperations;
                edgeTreatment.addConnectingShadow(edgeTreatment.endShadowAngle);
                Matrix transformCopy = new Matrix(transform);
                ArrayList list = new ArrayList<>(edgeTreatment.shadowOperations);
                edgeOps[index] = new TransformedShadowOperation(list, transformCopy);
            }
        }
        path.close();
        edgePath.close();
        // The union runs only when some edge was diverted, which saves a path operation otherwise.
        if (!edgePath.isEmpty()) {
            path.op(edgePath, Path.Op.UNION);
        }
    }// buildPath

    /**
     * Draws corner index in place into boundsPath, then intersects path with it, overwriting path
     * with the intersection. Returns true when the bounding box of that intersection is not empty.
     */
    public final boolean intersectsCornerBounds(Path path, int index) {
        boundsPath.reset();
        cornerTreatments[index].addToPath(cornerTransforms[index], boundsPath);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        boundsPath.computeBounds(bounds, true);
        path.op(boundsPath, Path.Op.INTERSECT);
        path.computeBounds(bounds, true);
        return (!bounds.isEmpty() || (bounds.width() > 1 && bounds.height() > 1));
    }

}

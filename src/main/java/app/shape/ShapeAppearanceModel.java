package app.shape;

import d.CornerTreatment;

/**
 * The treatment and size of each corner of an outline.
 */
public final class ShapeAppearanceModel {
    public final CornerTreatment topLeftCorner;
    public final CornerTreatment topRightCorner;
    public final CornerTreatment bottomRightCorner;
    public final CornerTreatment bottomLeftCorner;
    public final CornerSize topLeftCornerSize;
    public final CornerSize topRightCornerSize;
    public final CornerSize bottomRightCornerSize;
    public final CornerSize bottomLeftCornerSize;

    /**
     * The same treatment and size at all four corners.
     */
    public ShapeAppearanceModel(CornerTreatment corner, CornerSize size) {
        topLeftCorner = topRightCorner = bottomRightCorner = bottomLeftCorner = corner;
        topLeftCornerSize = topRightCornerSize = bottomRightCornerSize = bottomLeftCornerSize = size;
    }
}

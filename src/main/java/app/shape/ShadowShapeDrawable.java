package app.shape;

import java.util.BitSet;

/**
 * The shadow state of a drawn outline: per corner (0-3) and edge (4-7) whether its shadow can only
 * be drawn the compatible way, and the operations recorded for each.
 */
public final class ShadowShapeDrawable {
    public final BitSet shadowOpsIncompatible = new BitSet(8);
    public final ShadowOperation[] cornerShadowOperations = new ShadowOperation[4];
    public final ShadowOperation[] edgeShadowOperations = new ShadowOperation[4];
}

package app.shape;

/**
 * One segment of an outline's shadow, from start to end; an arc turns by sweepAngle, a line by 0.
 */
public class ShadowOperation {
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final float sweepAngle;

    public ShadowOperation(float startX, float startY, float endX, float endY, float sweepAngle) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.sweepAngle = sweepAngle;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A piece of the cup bracket. The bounds are in bracket coordinates; paint shifts by the map scroll.
 */
public abstract class MapNode {
    /**
     * Bounds are in bracket coordinates, before the map scroll shift.
     */
    int left;
    int top;
    int right;
    int bottom;

    public abstract void paint(Graphics g);
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The goalkeeper: it stands on its line, dives across the goal and throws a shadow on the ground.
 * Positions are screen pixels << 10 of the top-left corner of its standing box.
 */
public final class ItemRef extends SpriteAnimation {
    /** Pixels per update at which the keeper drops back to the ground after a dive, << 10. */
    private static final int FALL_SPEED = 3 << 10;

    /** Width of the standing keeper, in pixels. */
    int width;
    /** Feet below the top of the standing box, << 10. */
    int feetY;
    /**
     * The standing height, << 10. After a move ends, the keeper falls back toward it.
     */
    int restY;
    /** The keeper's chance to save; the shooting player's reach and power take from it. */
    int reflex;
    /** The dive index last started, 0 while the keeper has not moved. */
    int diveIndex;
    private Image shadow;
    private byte[] sequences;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int moveTicks;
    private int moveTime;

    public ItemRef(int x, int y, int z, byte[] partImageIndex, byte[] partKinds, byte[] partOffsetX, byte[] partOffsetY, short[][] frameDurations, byte[][] frameParts, int width, Scene scene, Image shadow, byte[] sequences, int feetY, byte[] kit) {
        super(x, y, z, partImageIndex, partKinds, partOffsetX, partOffsetY, frameDurations, frameParts, scene);
        this.width = width;
        this.shadow = shadow;
        this.sequences = sequences;
        this.feetY = feetY;
        restY = y;
        pixelsA = kit;
    }

    public void reset() {
        super.reset();
        // Ratings of 0 to 100 give a reflex of 1000 to 3000. For example, 50 gives 2000.
        reflex = 1000 + rating * 20;
        diveIndex = 0;
        moveTicks = 0;
        moveTime = 0;
    }

    /**
     * Plays the sequence of dive index and moves the keeper from where it is to (x, y) in ticks
     * updates.
     */
    void dive(int index, int x, int y, int ticks) {
        diveIndex = index;
        setState(sequences[index], 0, 1 << 10);
        fromX = actorX;
        fromY = actorY;
        toX = x;
        toY = y;
        moveTicks = ticks;
        moveTime = 0;
    }

    public void update() {
        advance();
        // moveTicks is 0 after reset(), which skips the move. When this branch runs, moveTicks is
        // at least 1, so the division never sees zero.
        if (moveTime < moveTicks) {
            moveTime++;
            // Linear move. With ticks 4, after 2 updates the keeper is halfway from (fromX, fromY)
            // to (toX, toY).
            actorX = fromX + (toX - fromX) * moveTime / moveTicks;
            actorY = fromY + (toY - fromY) * moveTime / moveTicks;
        } else if (actorY < restY) {
            // Only a keeper above its line falls, and it stops exactly at restY.
            actorY = Math.min(actorY + FALL_SPEED, restY);
        }
    }

    public void draw(Graphics g) {
        // The shadow stays on the ground line under the keeper's middle.
        g.setClip(0, 0, 128, 160);
        g.drawImage(shadow, (actorX >> 10) + (width >> 1), (restY + feetY) >> 10, Graphics.HCENTER | Graphics.VCENTER);
        super.draw(g);
    }
}

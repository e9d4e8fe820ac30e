/**
 * The penalty taker. Its kick (sequence 0) launches the ball when the foot meets it.
 */
public final class Golfer extends SpriteAnimation {
    /** The frame of the kick where the foot meets the ball. */
    private static final int STRIKE_FRAME = 3;

    /** The taker's accuracy, 0 to 4000. */
    int skill;
    /** The ball has been kicked in this attempt. */
    boolean struck;

    public Golfer(int x, int y, int z, byte[] partImageIndex, byte[] partKinds, byte[] partOffsetX, byte[] partOffsetY, short[][] frameDurations, byte[][] frameParts, Scene scene, byte[] kit) {
        super(x, y, z, partImageIndex, partKinds, partOffsetX, partOffsetY, frameDurations, frameParts, scene);
        pixelsA = kit;
    }

    public void reset() {
        super.reset();
        // A rating of 0 to 100 gives a skill of 0 to 4000, for example 75 gives 3000.
        skill = rating * 40;
        struck = false;
    }

    public void update() {
        advance();
        // struck keeps the ball from launching again while frame 3 of the kick lasts several
        // updates. It stays set until reset().
        if (!struck && seqIndex == 0 && frameIndex == STRIKE_FRAME) {
            struck = true;
            scene.launchBall();
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * One penalty attempt seen through a camera: the view constants, the goal geometry, the sprites and
 * the state of the attempt. AimingScene shows the player's kick, ShootingScene the computer's.
 *
 * World coordinates are in mm with the eye at the origin: x to the right, y up, z away from the eye.
 * The posts stand at x = -3650 and 3650 and the bar is 2440 above the ground.
 */
public abstract class Scene {
    /** The game: it books each attempt through react(). */
    RaceGame game;

    // View constants, set by the subclass constructors.
    int viewCenterX;
    /**
     * Screen row of the horizon in pixels. project subtracts the lifted height from it, so it may
     * lie above the screen; ShootingScene uses -18.
     */
    int horizonY;
    int focalLength;
    int projScaleY;
    int spotDepth;
    int goalLineDepth;
    int kickerDepth;
    int keeperDepth;
    int netDepth;
    int cameraHeight;
    int crossbarY;
    int crossbarLowY;
    int crossbarHighY;

    // Animation tables, filled by setLevel. They are the SpriteAnimation arguments: part images,
    // part kinds, part x offsets, part y offsets, frame durations and frame parts.
    byte[] keeperPartImages;
    byte[] keeperPartKinds;
    byte[] keeperPartX;
    byte[] keeperPartY;
    short[][] keeperDurations;
    byte[][] keeperFrameParts;
    byte[] kickerPartImages;
    byte[] kickerPartKinds;
    byte[] kickerPartX;
    byte[] kickerPartY;
    short[][] kickerDurations;
    byte[][] kickerFrameParts;
    /** The keeper's sequence for each dive index (see moveKeeper). */
    byte[] keeperSequences;
    /** The keeper's sequence after a goal, for each dive index; the next one follows a save or a miss. */
    byte[] keeperAnims;
    /** Goal mouth cells [row][column] where a beaten keeper is sent the wrong way. */
    boolean[][] cornerZones;
    int difficulty;
    /** Speed kept by the ball after a save, /1024. */
    int reboundSpeed;
    /** Part images built by the keeper and by the kicker: loading steps of the scene. */
    int keeperPartCount;
    int kickerPartCount;

    // Goal geometry at the keeper's plane, in projected units (pixels << 10, x from the view axis).
    Vector2 goalBase;
    Vector2 goalTop;
    int goalHalfWidth;
    int goalHeight;
    Vector2[] diveTargets;

    Shot ball;
    ItemRef keeper;
    Golfer kicker;
    Sprite[] sprites;

    /** -1 no save, 0 save pending, 1 rebound done. */
    int saveState;
    /** A goal was scored. */
    boolean scored;
    /** The attempt and its pause are over. */
    boolean roundOver;
    /** When the attempt ends, in ms; 0 while the outcome is open. */
    long nextStateTime;
    /** Where the ball crosses the keeper's plane, projected. */
    Vector2 ballTarget;
    /** Ball steps from the kick to that crossing. */
    int ballArrivalTime;

    public Scene(RaceGame game) {
        this.game = game;
    }

    /**
     * Fills the animation tables: 1 is the aiming view (keeper from the front, kicker from behind),
     * 2 the shooting view (keeper from behind, kicker from the front).
     *
     * Keeper sequences: 0 stays, 1 jumps, 2 dives right, 3 dives left, 4 and 5 after a goal / a save
     * in the middle, 6 and 7 lying on the right, 8 and 9 idle, 10 and 11 lying on the left. Kicker
     * sequences: 0 the kick (stance, two steps, strike, follow-through), 1 disappointed, 2 and 3
     * celebrations.
     */
    public void setLevel(int level) {
        keeperPartKinds = new byte[]{0, 0, 0, 1, 0, 1};
        // Row i pairs with row i of keeperFrameParts and must have the same length, one duration
        // per frame. Rows are indexed by keeper sequence number.
        keeperDurations = new short[][]{
            {2048}, {8192}, {8192}, {8192},
            {1024}, {6144, 12288, 18432, 24576, 30720},
            {1024}, {12288, 13312},
            {1024}, {1024},
            {1024}, {12288, 13312}};
        // Each entry picks one of the six keeper parts, so values run 0 to 5.
        keeperFrameParts = new byte[][]{
            {0}, {1}, {2}, {3},
            {0}, {1, 0, 1, 0, 1},
            {4}, {4, 1},
            {0}, {0},
            {5}, {5, 1}};
        // Dive indices: 0 middle low, 1 middle high, 2 right low, 3 right high, 4 left low, 5 left high.
        keeperSequences = new byte[]{0, 1, 2, 2, 3, 3};
        // A save or a miss plays the entry plus one, so each value and its successor must both be
        // sequences: 4/5, 6/7 and 10/11.
        keeperAnims = new byte[]{4, 4, 6, 6, 10, 10};

        kickerPartKinds = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        kickerDurations = new short[][]{
            {5120, 8192, 11264, 17408, 18432},
            {2048, 3072},
            {6144, 12288, 18432, 24576, 30720},
            {4096, 8192, 12288, 16384, 20480, 24576, 28672}};
        // Values index the eight kicker parts, 0 to 7; rows pair with kickerDurations by index and
        // length.
        kickerFrameParts = new byte[][]{
            {0, 1, 2, 3, 4},
            {4, 5},
            {6, 4, 6, 4, 6},
            {6, 7, 6, 7, 6, 7, 6}};

        reboundSpeed = 600;
        // Four keeper parts and eight kicker parts have images of their own.
        keeperPartCount = 4;
        // SceneLoader adds these to the count it passes to Assets.loadLevel, so changing them
        // changes that count.
        kickerPartCount = 8;

        if (level == 1) {
            // Keeper 33 wide with the feet at 31; kicker 62 tall, walking up to the ball.
            keeperPartImages = new byte[]{67, 68, 69, 2, 70, 4};
            keeperPartX = new byte[]{0, 8, -3, -2, -2, -1};
            keeperPartY = new byte[]{0, -7, 9, 9, 22, 22};
            kickerPartImages = new byte[]{75, 75, 75, 76, 75, 81, 77, 77};
            kickerPartX = new byte[]{0, 3, 6, 9, 9, 9, 8, 8};
            kickerPartY = new byte[]{0, -3, -5, -8, -8, -2, -16, -20};
            // Two rows by four columns: the top corners.
            cornerZones = new boolean[][]{
                {true, false, false, true},
                {false, false, false, false}};
            difficulty = 1200;
        } else {
            // Keeper 38 by 42 with the feet at 39; kicker 27 tall, running in from the far side.
            keeperPartImages = new byte[]{71, 72, 73, 2, 74, 4};
            keeperPartX = new byte[]{0, 9, -3, -3, -2, -2};
            keeperPartY = new byte[]{-3, -7, 11, 11, 28, 28};
            kickerPartImages = new byte[]{78, 78, 78, 79, 78, 82, 80, 80};
            kickerPartX = new byte[]{-10, -7, -4, -2, -2, -2, -3, -3};
            kickerPartY = new byte[]{-3, -2, -1, 0, 0, 2, -4, -6};
        }
    }

    /**
     * Works out the goal geometry at the keeper's plane. The subclasses then build their sprites.
     */
    public void initialize() {
        // Eye height below is the ground. In ShootingScene (eye 7200 up, keeper plane 17250)
        // goalBase.y is about 121044 and goalTop.y about 77856, so goalHeight is about 43188, some
        // 42 pixels.
        goalBase = project(0, -cameraHeight, keeperDepth);
        goalTop = project(0, crossbarY, keeperDepth);
        // The width is taken at bar height, where the post is at x = 3650; in ShootingScene this
        // gives about 72216.
        goalHalfWidth = Math.abs(project(3650, crossbarY, keeperDepth).x);
        goalHeight = goalBase.y - goalTop.y;
    }

    public void reset() {
        saveState = -1;
        nextStateTime = 0;
        ballArrivalTime = 0;
        // Until a kick is run ahead, the target is the centre of the goal on the ground.
        ballTarget = new Vector2(0, goalBase.y);
    }

    public void start() {
        reset();
    }

    /**
     * Ends the attempt once its time is up. A ball that stops before reaching the plane the scene
     * tests would leave the outcome open, so the attempt also ends 5 s after such a ball stops.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // Only while no end time is set, so an end time fixed by updateShot is not pushed back.
        if (nextStateTime == 0 && kicker.struck && !ball.active) {
            nextStateTime = now + 5000;
        }
        if (nextStateTime != 0 && now >= nextStateTime) {
            roundOver = true;
        }
    }

    /**
     * Draws the sprites from the farthest to the nearest. The subclass draws its background first.
     */
    public void paint(Graphics g) {
        // Insertion sort on actorZ, largest first; equal depths keep their order.
        for (int i = 1; i < sprites.length; i++) {
            Sprite s = sprites[i];
            int j = i - 1;
            // Strict < keeps equal depths in their order, so ties do not swap from frame to frame.
            // Sorting in place leaves the array nearly sorted for the next frame.
            while (j >= 0 && sprites[j].actorZ < s.actorZ) {
                sprites[j + 1] = sprites[j];
                j--;
            }
            sprites[j + 1] = s;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g);
        }
    }

    /** Called by the kicker when the foot meets the ball. */
    public abstract void launchBall();

    /**
     * Called by Shot.step every tick. finalShot is true while the kick runs the flight ahead; a
     * true return ends that run.
     */
    public abstract boolean updateShot(boolean finalShot);

    /**
     * Frees what the scenes keep between attempts. Each scene builds its own tables, so there is
     * nothing to free.
     */
    public static void releaseAll() {
    }

    /**
     * Projects a world point: x in pixels << 10 from the view axis, y in pixels << 10 from the top.
     */
    Vector2 project(int x, int y, int z) {
        // The point must not be the eye itself, where d is 0. The long casts keep the sum from
        // overflowing int for points farther than about 46 m.
        int d = Trig.sqrt((long) x * x + (long) y * y + (long) z * z);
        // For x = 3650 at d = 18263: (3650 << 10) / 18263 = 204, times 354 gives 72216.
        return new Vector2((x << 10) / d * focalLength, (horizonY << 10) - (y << 10) / d * focalLength);
    }

    /**
     * Sends the keeper's body centre to target (projected units) so that it gets there in ticks
     * updates; the feet never go below where the keeper stands. A dry run only weighs the reach:
     * the farther and the quicker it is, the more it takes off the keeper's reflex.
     */
    void moveKeeper(Vector2 target, int ticks, boolean dryRun) {
        // Target x is measured from the view axis, so viewCenterX << 10 brings it to screen units;
        // keeper.width << 9 is half the width in the same units, which puts the body centre on the
        // target.
        int toX = (viewCenterX << 10) + target.x - (keeper.width << 9);
        // Screen y grows downward, so min keeps the keeper at restY or higher.
        int toY = Math.min(target.y - (keeper.feetY >> 1), keeper.restY);
        // At least one tick: the dry run divides by ticks.
        if (ticks < 1) {
            ticks = 1;
        }
        if (dryRun) {
            int dx = toX - keeper.actorX;
            int dy = toY - keeper.actorY;
            // Example: 20480 away (20 pixels) in 10 ticks takes 20480 / 10 / 2 = 1024 off the
            // reflex.
            keeper.reflex -= Trig.sqrt((long) dx * dx + (long) dy * dy) / ticks / 2;
            return;
        }
        int index = 0;
        // The middle band reaches a fifth of the half width either side; with goalHalfWidth 72216
        // that is ±14443.
        if (target.x > goalHalfWidth / 5) {
            index = 2;
        } else if (target.x < -goalHalfWidth / 5) {
            index = 4;
        }
        // Above the mouth's mid height the dive is a high one, the odd index.
        if (target.y < goalBase.y - (goalHeight >> 1)) {
            index++;
        }
        keeper.dive(index, toX, toY, ticks);
    }

    /**
     * The cell of cornerZones that holds p, as (column, row); points outside the mouth take the
     * nearest cell.
     */
    Vector2 toCell(Vector2 p) {
        int rows = cornerZones.length;
        int cols = cornerZones[0].length;
        // With four columns and goalHalfWidth 72216, p.x = 0 gives 72216 * 4 / 144432 = 2. Results
        // outside 0 to cols - 1 are clamped below.
        int col = (p.x + goalHalfWidth) * cols / (goalHalfWidth << 1);
        // Rows count down from the bar; a point above it gives a negative row, clamped to 0.
        int row = (p.y - goalTop.y) * rows / goalHeight;
        return new Vector2(Math.max(0, Math.min(col, cols - 1)), Math.max(0, Math.min(row, rows - 1)));
    }

    /**
     * Keeps a scored ball between the posts and, once past the net, in it.
     */
    void holdInNet(int halfWidth, boolean pastNet) {
        // halfWidth is in world mm, like actorX; only x is held.
        ball.actorX = Math.max(-halfWidth, Math.min(ball.actorX, halfWidth));
        if (pastNet) {
            ball.actorZ = netDepth;
        }
    }
}

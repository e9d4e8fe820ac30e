/**
 * A point or a pair of ints, such as a projected target or a goal cell.
 */
public final class Vector2 {
    /**
     * The fields are package visible and can be changed in place.
     */
    int x;
    int y;

    public Vector2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

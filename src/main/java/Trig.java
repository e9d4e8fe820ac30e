/**
 * Integer trigonometry: a full turn is 2048 units (512 = 90 degrees) and results are scaled by 1024.
 */
public final class Trig {
    /**
     * Sine of 0..512 units, a quarter turn, scaled by 1024; 513 entries so the peak at 512 is
     * stored.
     */
    private static final int[] quarter = new int[513];

    static {
        for (int i = 0; i <= 512; i++) {
            quarter[i] = (int) Math.floor(Math.sin(i * Math.PI / 1024) * 1024 + 0.5);
        }
    }

    public static int sin(int a) {
        // The mask wraps any angle, negatives too, into one turn: -1 becomes 2047. The cases below
        // mirror the table, e.g. 600 reads quarter[424].
        a &= 2047;
        if (a < 512) {
            return quarter[a];
        }
        if (a < 1024) {
            return quarter[1024 - a];
        }
        if (a < 1536) {
            return -quarter[a - 1024];
        }
        return -quarter[2048 - a];
    }

    public static int cos(int a) {
        return sin(a + 512);
    }

    /**
     * The integer square root, rounded down.
     */
    public static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // The double root can be off by one for large values; the loops correct it.
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }
}

/**
 * Fixed-point math of the game. Values carry 8 fractional bits (256 is 1.0); angles are
 * degrees in the same format (256 is 1 degree, 92160 a full turn).
 */
public final class RandomUtil {
    /** A full turn, 360 degrees. */
    private static final int TURN = 360 << 8;

    private RandomUtil() {
    }

    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> 8);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    /** Sine of an angle of any size or sign. */
    public static int sin(int angle) {
        return (int) (Math.sin(Math.toRadians(wrap(angle) / 256.0)) * 256);
    }

    /** Cosine of an angle of any size or sign. */
    public static int cos(int angle) {
        return (int) (Math.cos(Math.toRadians(wrap(angle) / 256.0)) * 256);
    }

    public static int sqrt(int v) {
        return (int) Math.sqrt(v * 256.0);
    }

    /**
     * Angle from the positive x axis to (dx, dy), from 0 up to a full turn, so that
     * cos(angle(dx, dy)) and sin(angle(dx, dy)) point along (dx, dy). CLDC has no atan, so
     * atan(t) for t in [0, 1] uses t * 45 + t * (1 - t) * (14.02 + 3.80 * t) degrees (error
     * below 0.1 degree).
     */
    public static int angle(int dx, int dy) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double t = ax >= ay ? ay / ax : ax / ay;
        double deg = t * 45 + t * (1 - t) * (14.02 + 3.80 * t);
        if (ay > ax) {
            deg = 90 - deg;
        }
        if (dx < 0) {
            deg = 180 - deg;
        }
        if (dy < 0) {
            deg = 360 - deg;
        }
        return wrap((int) (deg * 256 + 0.5));
    }

    /**
     * The friction step fallSpeed is made from: a / b taken as (a << 16) / b, so ratio(3, 600)
     * is 327, about 1.3 pixels per tick, and a walk of 1024 stops within 4 ticks. (The plainer
     * (a << 8) / b would give 1, which would take hundreds of ticks to stop the callers'
     * knock-backs.)
     */
    public static int ratio(int a, int b) {
        return (a << 16) / b;
    }

    private static int wrap(int angle) {
        angle %= TURN;
        return angle < 0 ? angle + TURN : angle;
    }
}

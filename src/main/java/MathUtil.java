/**
 * Sine and cosine of whole degrees, scaled by 1024.
 */
public class MathUtil {

    /**
     * Rounds half up after scaling: sin(30) gives 512, sin(90) gives 1024 and sin(-90) gives
     * -1024.
     */
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 1024 + 0.5);
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }
}

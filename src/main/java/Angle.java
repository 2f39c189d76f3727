/**
 * Whole-degree trigonometry in 16.16 fixed point (65536 is 1.0), and the decay factor moveCar
 * closes in on a target speed with.
 */
public final class Angle {

    /**
     * Any int, negative or past 360, is taken modulo 360.
     */
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 65536 + 0.5);
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * The share, in ten-thousandths, of a gap that remains after a step of size x: 10000 at 0,
     * falling towards 0 as x grows. E.g. a step of 16 leaves 10000 * 160 / 176 = 9090.
     */
    public static int decay(int x) {
        return 10000 * 160 / (160 + x);
    }
}

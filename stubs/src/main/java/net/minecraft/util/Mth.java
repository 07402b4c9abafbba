// Stand-in for net.minecraft.util.Mth (Minecraft 1.20.1): the math helpers the mod calls.
package net.minecraft.util;

public class Mth {
    /** DEG_TO_RAD */
    public static final float f_14074_ = (float) (Math.PI / 180.0);

    /** sin of radians */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos of radians */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees: into [-180, 180) */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** lerp(delta, start, end) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** length of a vector */
    public static double m_184648_(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}

// Stand-in for net.minecraft.client.MouseHandler (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

/** The cursor position in window pixels; the example host moves it with {@link #moveTo}. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    /** Host side: place the cursor. */
    public void moveTo(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /** xpos */
    public double m_91589_() {
        return xpos;
    }

    /** ypos */
    public double m_91594_() {
        return ypos;
    }
}

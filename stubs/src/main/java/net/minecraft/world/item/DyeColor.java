// Stand-in for net.minecraft.world.item.DyeColor (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0, "white"),
    ORANGE(1, "orange"),
    MAGENTA(2, "magenta"),
    LIGHT_BLUE(3, "light_blue"),
    YELLOW(4, "yellow"),
    LIME(5, "lime"),
    PINK(6, "pink"),
    GRAY(7, "gray"),
    LIGHT_GRAY(8, "light_gray"),
    CYAN(9, "cyan"),
    PURPLE(10, "purple"),
    BLUE(11, "blue"),
    BROWN(12, "brown"),
    GREEN(13, "green"),
    RED(14, "red"),
    BLACK(15, "black");

    private final int id;
    private final String name;

    DyeColor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** byId: an unknown id gives the first colour. */
    public static DyeColor m_41053_(int id) {
        for (DyeColor c : values()) {
            if (c.id == id) return c;
        }
        return WHITE;
    }

    /** byName: an unknown name gives the fallback. */
    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor c : values()) {
            if (c.name.equals(name)) return c;
        }
        return fallback;
    }
}

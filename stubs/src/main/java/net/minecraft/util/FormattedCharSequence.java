// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.util;

public class FormattedCharSequence {
}

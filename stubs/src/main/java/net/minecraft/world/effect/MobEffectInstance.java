// Stand-in for net.minecraft.world.effect.MobEffectInstance (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19557_() {
        return duration;
    }

    /** Takes over a stronger or longer instance of the same effect; true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // Keeps no hidden weaker instance to resume later, as Minecraft does when a stronger one
        // replaces it.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** Counts the effect down one tick; false once it has run out. */
    public boolean m_19552_() {
        // Only counts down; Minecraft's tick also applies the effect to the entity.
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    /**
     * Writes no numeric Id or hidden effect, both of which Minecraft saves.
     */
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128359_("forge:id", String.valueOf(effect));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}

package morph;

import java.util.EnumSet;
import java.util.Set;

import morph.trait.FireImmunityTrait;
import morph.trait.MorphTraitHandler;
import morph.trait.NightVisionTrait;
import morph.trait.WaterBreatherTrait;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;

/**
 * Passive abilities a morph takes from its mob, read once per type from a probe entity
 * (MorphDataCache). Fire immunity, water breathing and night vision follow the mob's traits, so
 * the trait config lists apply here too.
 */
public enum MorphAbility {
    CLIMB,
    FAST,
    FIRE_IMMUNE,
    FLY,
    NIGHT_VISION,
    SLOW,
    VERY_FAST,
    WATER_BREATHING;

    /** Vanilla flyers that do not use a flying path navigation. */
    private static final Set<String> VANILLA_FLYERS = Set.of(
            "bat", "ghast", "phantom", "blaze", "vex", "ender_dragon", "wither", "allay", "bee", "parrot");
    private static final Set<String> VANILLA_SLOW = Set.of("turtle", "sniffer");
    private static final Set<String> VANILLA_FAST = Set.of("ocelot", "cat", "fox", "rabbit", "wolf");
    private static final Set<String> VANILLA_VERY_FAST = Set.of("horse");

    /** The abilities of the probe entity's type; an empty mutable set when it has none. */
    public static Set<MorphAbility> scanFrom(LivingEntity entity) {
        Set<MorphAbility> out = EnumSet.noneOf(MorphAbility.class);
        if (entity == null) return out;
        EntityType<?> type = entity.m_6095_();
        ResourceLocation key = EntityType.m_20613_(type);
        String vanillaPath = key != null && "minecraft".equals(key.m_135827_()) ? key.m_135815_() : "";

        if (MorphTraitHandler.hasTrait(type, FireImmunityTrait.class)) out.add(FIRE_IMMUNE);
        if (entity.m_6040_() || MorphTraitHandler.hasTrait(type, WaterBreatherTrait.class)) out.add(WATER_BREATHING);
        if (MorphTraitHandler.hasTrait(type, NightVisionTrait.class)) out.add(NIGHT_VISION);
        if (VANILLA_FLYERS.contains(vanillaPath)
                || (entity instanceof Mob mob && mob.m_21573_() instanceof FlyingPathNavigation)) {
            out.add(FLY);
        }
        if (EntityClassResolver.isSpiderFamily(type, entity.m_9236_())) out.add(CLIMB);
        if (VANILLA_SLOW.contains(vanillaPath)) out.add(SLOW);
        if (VANILLA_FAST.contains(vanillaPath)) out.add(FAST);
        if (VANILLA_VERY_FAST.contains(vanillaPath)) out.add(VERY_FAST);
        return out;
    }

    /** Discards a probe entity that turned out not to be living; null and failures are ignored. */
    public static void discardQuietly(Entity entity) {
        if (entity == null) return;
        try {
            entity.m_146870_();
        } catch (Throwable ignored) {
        }
    }
}

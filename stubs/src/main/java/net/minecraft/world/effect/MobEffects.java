// Stand-in for net.minecraft.world.effect.MobEffects (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19596_ = register("speed", MobEffectCategory.BENEFICIAL, 3402751);
    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL, 9154528);
    public static final MobEffect f_19599_ = register("mining_fatigue", MobEffectCategory.HARMFUL, 4866583);
    public static final MobEffect f_19600_ = register("strength", MobEffectCategory.BENEFICIAL, 16762624);
    public static final MobEffect f_19603_ = register("jump_boost", MobEffectCategory.BENEFICIAL, 16646020);
    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL, 5578058);
    public static final MobEffect f_19605_ = register("regeneration", MobEffectCategory.BENEFICIAL, 13458603);
    public static final MobEffect f_19606_ = register("resistance", MobEffectCategory.BENEFICIAL, 9520880);
    public static final MobEffect f_19608_ = register("water_breathing", MobEffectCategory.BENEFICIAL, 10017472);
    public static final MobEffect f_19609_ = register("invisibility", MobEffectCategory.BENEFICIAL, 16185078);
    public static final MobEffect f_19610_ = register("blindness", MobEffectCategory.HARMFUL, 2039587);
    public static final MobEffect f_19611_ = register("night_vision", MobEffectCategory.BENEFICIAL, 12779366);
    public static final MobEffect f_19612_ = register("hunger", MobEffectCategory.HARMFUL, 5797459);
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL, 4738376);
    public static final MobEffect f_19614_ = register("poison", MobEffectCategory.HARMFUL, 8889187);
    public static final MobEffect f_19615_ = register("wither", MobEffectCategory.HARMFUL, 7561558);
    public static final MobEffect f_19617_ = register("absorption", MobEffectCategory.BENEFICIAL, 2445989);
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL, 9740385);
    public static final MobEffect f_19620_ = register("levitation", MobEffectCategory.HARMFUL, 13565951);
    public static final MobEffect f_19591_ = register("slow_falling", MobEffectCategory.BENEFICIAL, 15978425);
    public static final MobEffect f_216964_ = register("darkness", MobEffectCategory.HARMFUL, 2696993);

    /**
     * Each effect is a plain MobEffect with no attribute modifiers or tick behavior, so speed,
     * strength or slowness change no attribute and poison, wither or regeneration never act,
     * unlike Minecraft's own subclasses and modifiers.
     */
    private static MobEffect register(String name, MobEffectCategory category, int color) {
        MobEffect effect = new MobEffect(category, color);
        ForgeRegistries.MOB_EFFECTS.register(name, effect);
        return effect;
    }
}

// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    /** The vanilla damage types the stand-in knows, by key. */
    static final Map<ResourceKey<DamageType>, DamageType> VALUES = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> f_268631_ = register("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> f_268468_ = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> f_268546_ = register("lava", "lava", 0.1F);
    public static final ResourceKey<DamageType> f_268434_ = register("hot_floor", "hotFloor", 0.1F);
    public static final ResourceKey<DamageType> f_268612_ = register("in_wall", "inWall", 0.0F);
    public static final ResourceKey<DamageType> f_268722_ = register("drown", "drown", 0.0F);
    public static final ResourceKey<DamageType> f_268671_ = register("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> f_268724_ = register("fell_out_of_world", "outOfWorld", 0.0F);
    public static final ResourceKey<DamageType> f_286979_ = register("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> f_268515_ = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> f_268530_ = register("indirect_magic", "indirectMagic", 0.0F);
    /**
     * Package-private here, though every key in Minecraft's DamageTypes is public.
     */
    static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F);
    static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F);
    static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1F);
    static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", 0.1F);
    static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom", 0.0F);

    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
        VALUES.put(key, new DamageType(msgId, exhaustion));
        return key;
    }
}

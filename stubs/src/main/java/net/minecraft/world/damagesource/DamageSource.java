// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    /** Members of the vanilla damage type tags the mod asks about (by tag id, then type path). */
    private static final Map<String, Set<String>> TAGS = Map.of(
            "minecraft:is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball"),
            "minecraft:is_drowning", Set.of("drown"),
            "minecraft:bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                    "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "fell_out_of_world", "generic_kill", "sonic_boom", "outside_border"));

    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    /** The entity the damage comes from in the end (the shooter of an arrow). */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** The entity that hit (the arrow itself). */
    public Entity m_7640_() {
        return directEntity;
    }

    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return DamageTypes.VALUES.get(key) == type.m_203334_();
    }

    /**
     * Membership comes from the fixed TAGS table rather than from loaded tag data as in Minecraft,
     * so data packs cannot change it and any tag not in the table matches nothing.
     */
    public boolean m_269533_(TagKey<DamageType> tag) {
        Set<String> members = TAGS.getOrDefault(tag.f_203868_().toString(), Set.of());
        return DamageTypes.VALUES.entrySet().stream()
                .anyMatch(e -> e.getValue() == type.m_203334_() && members.contains(e.getKey().m_135782_().m_135815_()));
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}

// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /** Suppliers added for registered entity types (Forge's EntityAttributeCreationEvent). */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier player;
    private static AttributeSupplier mob;

    /** The type's attributes: the registered ones, the player's, or the plain mob set for vanilla mobs. */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        if (type == EntityType.f_20532_) {
            if (player == null) player = Player.m_36340_().m_22265_();
            return player;
        }
        if (mob == null) mob = Mob.m_21552_().m_22265_();
        return mob;
    }

    /** Forge: stores the attributes given for a type in EntityAttributeCreationEvent. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}

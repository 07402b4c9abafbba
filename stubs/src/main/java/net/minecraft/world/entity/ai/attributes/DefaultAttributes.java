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
    /** The vanilla types whose attributes differ from the plain mob set, filled on first use. */
    private static Map<EntityType<?>, AttributeSupplier> vanilla;
    private static AttributeSupplier mob;

    /** The type's attributes: the registered ones, the vanilla type's own, or the plain mob set. */
    public static synchronized AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        if (vanilla == null) {
            vanilla = new HashMap<>();
            vanilla.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
            vanilla.put(EntityType.f_20460_, Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 100.0D)
                    .m_22268_(Attributes.f_22279_, 0.25D)
                    .m_22268_(Attributes.f_22278_, 1.0D)
                    .m_22268_(Attributes.f_22281_, 15.0D)
                    .m_22265_());
            mob = Mob.m_21552_().m_22265_();
        }
        return vanilla.getOrDefault(type, mob);
    }

    /** Forge: stores the attributes given for a type in EntityAttributeCreationEvent. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}

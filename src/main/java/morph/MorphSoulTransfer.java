/*
 * On a player's death, takes one stored soul of the mob the player is wearing as a morph and gives
 * that morph to the killing player; if no other player did the killing, the victim is only told
 * the morph was lost. handleDeath works inside the victim's morph capability and draws the soul
 * from SoulStore. It then calls transferTo, which unlocks the morph on the killer's capability and
 * credits one soul to the killer's store. Both players are synced through SoulLedger afterwards.
 */
package morph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public final class MorphSoulTransfer
{
    private MorphSoulTransfer() {}

    public static void handleDeath(ServerPlayer victim, LivingDeathEvent event)
    {
        if (victim == null || event == null)
            return;

        victim.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // When a player morph is set the whole death is ignored, so only mob morphs can be
            // stolen or lost.
            if (cap.getCurrentPlayerMorph() != null)
                return;

            EntityType<?> worn = cap.getCurrentMorph();

            if (worn == null)
                return;

            String id = SoulLedger.idOf(worn);

            if (id.isEmpty())
                return;

            MorphVariant currentVariant = cap.getCurrentVariant();

            // The worn variant's NBT is used only when that variant belongs to the worn type and
            // carries data; otherwise an empty tag stands for the plain type.
            CompoundTag variant = currentVariant != null
                    && currentVariant.getType() == worn
                    && currentVariant.getNbtData() != null
                    ? currentVariant.getNbtData().m_6426_()
                    : new CompoundTag();

            CompoundTag taken = SoulStore.takeOneAny(victim, id, variant);

            boolean exhausted = (taken == null);

            // When no stored soul is left, the worn id is marked depleted, and the killer still
            // receives the worn variant's tag.
            if (exhausted)
            {
                SoulStore.markDepletedForWorn(victim, id);
                taken = variant.m_6426_();
            }

            Component morphName = SoulLedger.nameComponent(SoulLedger.nameJsonOfType(worn), id);
            ServerPlayer killer = SoulLedger.killer(event);

            // A killer whose m_20148_ equals the victim's is handled like no killer at all, so the
            // lost-on-death message is sent instead.
            if (killer != null && !killer.m_20148_().equals(victim.m_20148_()))
            {
                transferTo(killer, worn, taken, id, morphName, victim.m_5446_());

                victim.m_5661_(Component.m_237110_(
                        "morph.souls.stolen_by", morphName, killer.m_5446_()), true);
            }
            else
                victim.m_5661_(Component.m_237110_(
                        "morph.souls.lost_on_death", morphName), true);

            SoulLedger.sync(victim);
        });
    }

    private static void transferTo(ServerPlayer killer, EntityType<?> worn, CompoundTag variant,
                                   String id, Component morphName, Component victimName)
    {
        killer.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // An empty tag unlocks the bare type; a non-empty tag unlocks that specific variant.
            if (variant == null || variant.m_128456_())
                cap.unlock(worn);
            else
                cap.unlockVariant(new MorphVariant(worn, variant));
        });

        SoulStore.add(killer, id, variant, SoulLedger.nameJsonOfType(worn), 1);
        SoulLedger.sync(killer);
        killer.m_5661_(Component.m_237110_("morph.souls.stolen", morphName, victimName), true);
    }
}

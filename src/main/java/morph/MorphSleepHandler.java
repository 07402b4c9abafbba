/*
 * Handles the bed-sleep event for morphed players. The current morph's id and hostility are passed
 * to MorphSleepRules through MorphRuleStore. A DENY decision cancels the sleep with a problem
 * result and shows a message chosen by the mob's nature, while an allowed villager morph only gets
 * its own message. Players without a morph are left alone.
 */
package morph;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphSleepHandler {
    
    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        Player player = event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (cap.getCurrentMorph() != null) {
                String id = MorphRuleStore.morphId(player);
                // A morph with no registry id is skipped entirely, so no rule is applied.
                if (id == null) {
                    return;
                }
                boolean hostile = isHostile(cap.getCurrentMorph());
                MorphSleepRules.Decision decision = MorphRuleStore.sleepRules().decide(id, hostile);
                if (decision == MorphSleepRules.Decision.DENY) {
                    event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
                    player.m_5661_(Component.m_237115_(sleepDeniedKey(id, hostile)), true);
                } else if ("minecraft:villager".equals(id)) {
                    player.m_5661_(Component.m_237115_("morph.message.sleep.villager"), true);
                }
            }
        });
    }

    /** Uyku reddinde gösterilecek mesajın çeviri anahtarı. */
    private static String sleepDeniedKey(String mobId, boolean hostile) {
        MorphSleepRules.Nature nature = MorphSleepRules.natureOf(mobId);
        // The phantom and fire natures are checked before hostility, so a hostile fire mob gets
        // the fire message.
        if (nature == MorphSleepRules.Nature.PHANTOM) return "morph.message.sleep.phantom";
        if (nature == MorphSleepRules.Nature.FIRE) return "morph.message.sleep.fire";
        return hostile ? "morph.message.sleep.hostile" : "morph.message.sleep.generic";
    }
    
    private static boolean isHostile(EntityType<?> type) {
        if (type == null) return false;
        try {
            // A type counts as hostile when its category is MONSTER or its entity class implements
            // Enemy. Any failure counts as not hostile.
            if (type.m_20674_() == MobCategory.MONSTER) return true;
            return Enemy.class.isAssignableFrom(type.m_142225_());
        } catch (Throwable ignored) {
            return false;
        }
    }
}

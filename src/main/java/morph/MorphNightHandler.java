/*
 * Keeps an effect on the local player at night while their morph is EntityType.f_20494_, and
 * removes it otherwise. It runs at the end of each client tick and reads the morph from the
 * player's capability. Night is judged from the client world's day time. The static flag
 * appliedInvisibility is shared across all ticks: it records that this handler added the effect,
 * so switching to another morph removes it only if this handler set it.
 */
package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class MorphNightHandler {

    private static boolean appliedInvisibility = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both phases, so filtering to END runs the check once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Before a world is joined, the player and level are null, and the handler does nothing.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        Player player = mc.f_91074_;

        // Capability kontrolü
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // Morph uygulanmış mı kontrol et
            net.minecraft.world.entity.EntityType<?> morphType = cap.getCurrentMorph();
            // With no morph or any other type, the effect is removed only when the flag says this
            // handler added it.
            if (morphType == null || morphType != net.minecraft.world.entity.EntityType.f_20494_) {
                if (appliedInvisibility) {
                    player.m_21195_(MobEffects.f_19609_);
                    appliedInvisibility = false;
                }
                return;
            }

            // Gece kontrolü (istemci dünya zamanı)
            // 12000 - 24000 arası gece sayılır
            long dayTime = mc.f_91073_.m_46468_() % 24000;
            // Day time keeps counting past 24000, so the modulo folds it into one day. For
            // example, 30500 gives 6500, which is day, and 37000 gives 13000, which is night.
            boolean isNight = dayTime >= 12000 && dayTime < 24000;

            // Kontrol: Morph tipi gezgin tüccar mı?
            if (morphType == net.minecraft.world.entity.EntityType.f_20494_) {
                // Gece ise ve efekt yoksa ekle
                if (isNight) {
                    MobEffectInstance invisibility = player.m_21124_(MobEffects.f_19609_);
                    // Efekt yoksa veya süresi azsa yenile (anti-flicker)
                    if (invisibility == null || invisibility.m_19557_() <= 2) {
                        player.m_7292_(new MobEffectInstance(
                                MobEffects.f_19609_,
                                20000, // uzun süre
                                0,
                                false,
                                false // partikül yok
                        ));
                        appliedInvisibility = true;
                    }
                } else {
                    // Gündüz ise görünmezliği kaldır
                    player.m_21195_(MobEffects.f_19609_);
                    appliedInvisibility = false;
                }
            }
        });
    }
}

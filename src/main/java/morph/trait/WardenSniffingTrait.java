/*
 * Runs a periodic sniff for a morphed player on the server. Every 240 ticks it starts a 60-tick
 * sniff with sound, effects and circling particles, then gathers the living entities nearby and
 * sends their ids to that player. The three instance fields form a small state machine that only
 * onTick advances; onApply and onRemove reset it so each morph starts with a full cooldown.
 */
package morph.trait;

import java.util.Arrays;
import java.util.List;

import morph.MorphAbilityFxPacket;
import morph.NetworkHandler;
import morph.WardenSniffPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/**
 * Trait for Warden sniffing - detects nearby entities in a radius.
 */
public class WardenSniffingTrait implements MorphTrait {
    private static final int SNIFF_COOLDOWN = 240; // 12 seconds
    private static final int SNIFF_DURATION = 60; // 3 seconds sniffing animation
    private static final double SNIFF_RANGE = 30.0; // Detection radius
    
    /**
     * Counts every server tick, including ticks spent sniffing, and resets when a sniff starts. So
     * sniffs begin 240 ticks apart: start at tick 0, detect at tick 60, next start at tick 240.
     */
    private int tickCounter = 0;
    private int sniffingTimer = 0;
    private boolean isSniffing = false;

    @Override
    public String getType() {
        return "warden_sniffing";
    }

    @Override
    public void onTick(Player player) {
        // Client-side calls return here, so the timers advance only on the server.
        if (player.m_9236_().f_46443_) return;
        
        tickCounter++;
        
        // Handle active sniffing
        if (isSniffing) {
            sniffingTimer++;
            
            // Spawn particles during sniffing
            if (sniffingTimer % 5 == 0) {
                spawnSniffParticles(player);
            }
            
            // End sniffing after duration
            if (sniffingTimer >= SNIFF_DURATION) {
                isSniffing = false;
                sniffingTimer = 0;
                
                // Detect nearby entities
                detectAndMarkEntities(player);
            }
            return;
        }
        
        // Trigger new sniff when cooldown is ready
        if (tickCounter >= SNIFF_COOLDOWN) {
            tickCounter = 0;
            startSniffing(player);
        }
    }
    
    private void startSniffing(Player player) {
        isSniffing = true;
        sniffingTimer = 0;
        
        // Play sniffing sound
        player.m_5496_(SoundEvents.f_215770_, 1.5F, 1.0F);
        
        // Broadcast the sniff effect to tracking players and self.
        if (player.m_9236_() instanceof ServerLevel) {
            // The fx packet goes to the player and to everyone tracking them.
            NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), -1, 5));
        }

        // This effect runs 160 ticks at amplifier 1, outlasting the 60-tick sniff. The next effect
        // lasts exactly SNIFF_DURATION, with particles and icon hidden.
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19596_, 160, 1, false, true, true));

        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, SNIFF_DURATION, 0, false, false, false));

        // Feedback
        if (player.m_9236_() instanceof ServerLevel) {
            player.m_5661_(Component.m_237115_("morph.ability.warden.sniff"), true);
        }
    }
    
    private void spawnSniffParticles(Player player) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            double range = 10.0;
            for (int i = 0; i < 8; i++) {
                // Eight points spaced 45 degrees apart on a radius-10 circle around the player, at
                // eye height.
                double angle = (i / 8.0) * Math.PI * 2;
                double x = player.m_20185_() + Math.cos(angle) * range;
                double y = player.m_20186_() + player.m_20192_();
                double z = player.m_20189_() + Math.sin(angle) * range;
                
                serverLevel.m_8767_(
                    ParticleTypes.f_235898_,
                    x, y, z, 2, 0.2, 0.2, 0.2, 0.02
                );
            }
        }
    }

    private void detectAndMarkEntities(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        // Searches the player's bounding box grown by SNIFF_RANGE on every side, so the area is a
        // cube rather than a sphere.
        AABB searchBox = player.m_20191_().m_82400_(SNIFF_RANGE);

        final List<LivingEntity> nearbyEntities = serverLevel.m_6443_(
                LivingEntity.class,
                searchBox,
                entity -> entity != player && entity.m_6084_() && !entity.m_5833_());
        // When nothing is found the player gets only the sniff_none message: no packet, no sound,
        // no extra effect.
        if (nearbyEntities.isEmpty()) {
            player.m_5661_(Component.m_237115_("morph.ability.warden.sniff_none"), true);
            return;
        }
        final int[] entityIds = new int[nearbyEntities.size()];
        int trackedCount = 0;
        for (LivingEntity e : nearbyEntities) {
            entityIds[trackedCount++] = e.m_19879_();
        }
        if (trackedCount > 0) {
            final int[] sized = Arrays.copyOf(entityIds, trackedCount);
            // The id array is sent only to the sniffing player, and only if it is a ServerPlayer.
            if (player instanceof ServerPlayer sp)
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new WardenSniffPacket(sized));
        }

        player.m_5496_(SoundEvents.f_215775_, 1.0F, 1.2F);

        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19596_, 160, 1, false, true, true));
        // A count of exactly one selects detected_one. Any other count, for example 4, selects
        // detected_many with 4 as its argument.
        player.m_5661_(Component.m_237110_(
                trackedCount == 1 ? "morph.ability.warden.detected_one"
                                  : "morph.ability.warden.detected_many", trackedCount), true);
    }
    
    @Override
    public void onApply(Player player) {
        // Because of this reset, the first sniff after morphing waits the full 240 ticks.
        tickCounter = 0;
        sniffingTimer = 0;
        isSniffing = false;
    }
    
    @Override
    public void onRemove(Player player) {
        // Clears a sniff in progress so it cannot resume on a later morph.
        tickCounter = 0;
        sniffingTimer = 0;
        isSniffing = false;
    }
}

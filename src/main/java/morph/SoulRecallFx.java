/*
 * Plays recall particles: burst emits at once, while trail and arrival queue timed effects in a
 * shared static list that onServerTick advances at the END phase of each server tick. Each queued
 * effect stores its level, owner UUID, start game time and kind, and its age is the level's game
 * time minus the start. An effect is removed when its kind's duration runs out, when its owner is
 * offline or in another level, or when emitting throws.
 */
package morph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-tick-driven particle animations for the recall. Entries are tracked in
 * a list, emitted on ServerTickEvent END, and dropped if the owner leaves the
 * level or goes offline.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulRecallFx {
    /**
     * Durations in ticks: a trail plays at ages 0..11 and rings at ages 0..4.
     */
    private static final int TRAIL_TICKS = 12;
    private static final int RING_TICKS = 5;
    private static final double TRAIL_RANGE_SQ = 24.0 * 24.0;
    public static final int MAX_BURSTS = 12;
    public static final int MAX_TRAILS = 4;
    private static final int KIND_TRAIL = 0;
    private static final int KIND_RINGS = 1;

    private SoulRecallFx() {}

    /**
     * One queued effect; from is null for rings, which are drawn around the player rather than
     * from a fixed origin.
     */
    private static final class Fx {
        final ServerLevel level;
        final UUID owner;
        final Vec3 from;
        final long start;
        final int kind;

        Fx(ServerLevel level, UUID owner, Vec3 from, long start, int kind) {
            this.level = level;
            this.owner = owner;
            this.from = from;
            this.start = start;
            this.kind = kind;
        }
    }

    /**
     * Grows only through trail and arrival, and shrinks only through the iterator in onServerTick.
     */
    private static final List<Fx> FX = new ArrayList<>();

    public static void burst(ServerLevel level, double x, double y, double z) {
        if (level == null) return;
        try {
            // A narrowing spiral of particles rising off the ground.
            for (int i = 0; i < 10; i++) {
                // Each of the 10 particles turns 0.95 radians, climbs 0.14 and loses 7% of the
                // 0.42 radius; the last one sits at radius about 0.155, 1.36 above y.
                double a = i * 0.95;
                double r = 0.42 * (1.0 - i * 0.07);
                level.m_8767_(ParticleTypes.f_123745_,
                        x + Math.cos(a) * r, y + 0.1 + i * 0.14, z + Math.sin(a) * r,
                        1, 0.01, 0.01, 0.01, 0.0);
            }
            // Scattered particles around the departure point.
            level.m_8767_(ParticleTypes.f_123746_, x, y, z, 8, 0.3, 0.5, 0.3, 0.01);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 0.6, z, 6, 0.25, 0.3, 0.25, 0.0);
        } catch (Throwable ignored) {
        }
    }

    public static void trail(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        if (level == null || player == null) return;
        // The origin is fixed here while the endpoint is read from the player on each tick, so the
        // trail follows a moving player.
        FX.add(new Fx(level, player.m_20148_(), new Vec3(x, y, z), level.m_46467_(), KIND_TRAIL));
    }

    public static void arrival(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_() instanceof ServerLevel level) {
            // Rings start once the trail has finished.
            FX.add(new Fx(level, player.m_20148_(), null, level.m_46467_() + TRAIL_TICKS, KIND_RINGS));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || FX.isEmpty()) return;
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            MinecraftServer server = fx.level.m_7654_();
            // The owner is looked up by UUID on each tick; a null server, an offline player or a
            // player now in a different level drops the effect.
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(fx.owner);
            if (player == null || player.m_9236_() != fx.level) {
                it.remove();
                continue;
            }
            long age = fx.level.m_46467_() - fx.start;
            if (age < 0) continue; // scheduled for later
            // FX is cosmetic only. A malformed particle/player state must not
            // take the server tick loop down with it.
            try {
                if (fx.kind == KIND_TRAIL) {
                    if (age >= TRAIL_TICKS) {
                        it.remove();
                        continue;
                    }
                    // Age is below 12 at this point, so the int cast keeps its value.
                    tickTrail(fx, player, (int) age);
                } else {
                    if (age >= RING_TICKS) {
                        it.remove();
                        continue;
                    }
                    tickRings(player, (int) age);
                }
            } catch (Throwable ignored) {
                it.remove();
            }
        }
    }

    private static void tickTrail(Fx fx, ServerPlayer player, int age) {
        // t runs from 0 at age 0 to exactly 1 at age 11, so the last trail tick lands on the
        // player.
        double t = age / (double) (TRAIL_TICKS - 1);
        double ease = t * t * (3.0 - 2.0 * t); // smoothstep
        // The target sits 0.25 below the player's eye height.
        Vec3 to = new Vec3(player.m_20185_(), player.m_20188_() - 0.25, player.m_20189_());
        Vec3 p = fx.from.m_165921_(to, ease);

        // Parabolic lift peaking at mid-flight, so the trail arcs over the path.
        double lift = Math.sin(Math.PI * ease) * 0.8;
        // A counter-spiralling pair of particles riding the path.
        double r = 0.55 * (1.0 - ease) + 0.05;
        // The angle sweeps two full turns over the flight plus 0.7 radians per tick, while the
        // radius shrinks from 0.6 to 0.05 so the pair closes onto the path.
        double a = ease * Math.PI * 4.0 + age * 0.7;
        fx.level.m_8767_(ParticleTypes.f_123745_,
                p.f_82479_ + Math.cos(a) * r, p.f_82480_ + lift + Math.sin(a) * r * 0.6,
                p.f_82481_ + Math.sin(a) * r, 1, 0.01, 0.01, 0.01, 0.0);
        // This particle mirrors the first one through the path point, drawing the opposite side of
        // the spiral.
        fx.level.m_8767_(ParticleTypes.f_123745_,
                p.f_82479_ - Math.cos(a) * r, p.f_82480_ + lift - Math.sin(a) * r * 0.6,
                p.f_82481_ - Math.sin(a) * r, 1, 0.01, 0.01, 0.01, 0.0);
        // Faint tail one step behind, carrying the arc too.
        double tailEase = Math.max(0.0, ease - 0.15);
        // The tail lags 0.15 in eased progress, clamped at 0 so it stays at the origin during the
        // first ticks.
        Vec3 tail = fx.from.m_165921_(to, tailEase);
        fx.level.m_8767_(ParticleTypes.f_123746_, tail.f_82479_,
                tail.f_82480_ + Math.sin(Math.PI * tailEase) * 0.8, tail.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        // Occasional flicker at the leading particle.
        if (age % 3 == 0) {
            // Ages 0, 3, 6 and 9 add a flicker on the first spiral particle.
            fx.level.m_8767_(ParticleTypes.f_123810_,
                    p.f_82479_ + Math.cos(a) * r, p.f_82480_ + lift + Math.sin(a) * r * 0.6,
                    p.f_82481_ + Math.sin(a) * r, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void tickRings(ServerPlayer player, int age) {
        // Position is read from the player on each tick, so the rings follow movement.
        ServerLevel level = player.m_284548_();
        double x = player.m_20185_();
        double z = player.m_20189_();
        double y = player.m_20188_() - 0.25;
        // A ring closing in around the player, with a final burst on the last tick.
        double r = 1.25 - age * 0.25;
        // The radius shrinks 1.25, 1.0, 0.75, 0.5, 0.25 over ages 0..4; the 14 points, spaced
        // 2π/14 apart, rotate 0.18 radians per tick and bob up to 0.15 vertically.
        int points = 14;
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2.0 / points) * i + age * 0.18;
            level.m_8767_(ParticleTypes.f_123745_,
                    x + Math.cos(a) * r, y + Math.sin(a * 2.0 + age) * 0.15, z + Math.sin(a) * r,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // Only age 4, the last ring tick, adds the closing burst.
        if (age == RING_TICKS - 1) {
            level.m_8767_(ParticleTypes.f_123746_, x, y, z, 10, 0.35, 0.45, 0.35, 0.02);
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 10, 0.3, 0.4, 0.3, 0.02);
        }
    }
}

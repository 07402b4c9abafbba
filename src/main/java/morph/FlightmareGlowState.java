package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Flightmare's glow resource.
 *
 *  - Fuel 0-200, drained one unit every 2 ticks while the breath is held, regenerating 4 once a
 *    second when idle.
 *  - Glow 0-100, gained from eating certain items.
 *  - A flare costs 50 glow and stuns everything nearby, with a 600-tick cooldown.
 *
 * Server state lives in STATES; MIRROR is a client-side copy read by the HUD.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlightmareGlowState {

    /**
     * Entries are created on demand by setHolding, tickServer, tryFlare and addGlow. Only
     * tickServer removes them, when the player is no longer a flightmare.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** Client-side mirror of the state, read by the HUD. */
    private static final Map<UUID, State> MIRROR = new ConcurrentHashMap<>();

    private static final int FUEL_MAX = 200;
    private static final int GLOW_MAX = 100;
    private static final int COOLDOWN_TICKS = 600;          // lockout after a flare
    private static final int GLOW_FLARE_COST = 50;

    private FlightmareGlowState() {}

    // ---------------------------------------------------------------- server state

    private static final class State {
        int fuel = FUEL_MAX;
        int glow = 0;
        /**
         * Starts far enough in the past that a new state is off cooldown: at tick 0 the remaining
         * cooldown is -100000 + 600 - 0 = -99400.
         */
        int lastFlareTick = -100000;
        /**
         * Starts in the past so the first held tick drains at once; now - (-100) >= 2 holds for
         * any tick count of 0 or more.
         */
        int lastDrainTick = -100;
        boolean holding = false;
    }

    /** Read-only snapshot for the HUD. */
    public static final class View {
        public final int fuel;          // 0 - FUEL_MAX
        public final int glow;          // 0 - GLOW_MAX
        public final int cooldownTicks; // 0 = ready
        public final boolean holding;

        View(int fuel, int glow, int cooldownTicks, boolean holding) {
            this.fuel = fuel;
            this.glow = glow;
            this.cooldownTicks = cooldownTicks;
            this.holding = holding;
        }

        public int fuelMax() { return FUEL_MAX; }
        public int glowMax() { return GLOW_MAX; }
    }

    // ---------------------------------------------------------------- client->server hold flag

    /**
     * Sets the hold flag, as sent by FlightmareHoldPacket. A release for a player without state
     * creates none; tickServer drops the state once the player is no longer a flightmare.
     */
    public static void setHolding(UUID player, boolean holding) {
        if (player == null) return;
        State s = STATES.get(player);
        if (s == null) {
            // A release for an unknown player returns here, so it never creates a state.
            if (!holding) return;
            s = new State();
            STATES.put(player, s);
        }
        s.holding = holding;
    }

    // ---------------------------------------------------------------- server tick

    /** Drain / regen for one server player. */
    public static void tickServer(Player player) {
        UUID id = player.m_20148_();

        // Drop all state once the player is no longer a flightmare.
        if (!"flightmare".equals(morphPath(player))) {
            STATES.remove(id);
            MIRROR.remove(id);
            return;
        }

        // One drain per 2 ticks empties a full tank of 200 in 400 held ticks.
        State s = STATES.computeIfAbsent(id, k -> new State());
        int now = player.f_19797_;

        if (s.holding) {
            // drain is gated to one unit per 2 ticks
            if (now - s.lastDrainTick >= DragonMorphPolicy.FLIGHTMARE_FUEL_DRAIN_INTERVAL || now < s.lastDrainTick) {
                s.lastDrainTick = now;
                if (s.fuel > 0) {
                    s.fuel--;
                    // The breath effect fires only on ticks that actually spend fuel.
                    ModdedMobAbilityHelper.berkDragonBreath(player, "flightmare", false, 0.2f);
                } else {
                    // out of fuel: stop holding
                    s.holding = false;
                    player.m_5661_(Component.m_237115_("morph.ability.flightmare.empty")
                            .m_130940_(ChatFormatting.GRAY), true);
                }
            }
        } else if (s.fuel < FUEL_MAX) {
            // regen of 4 fuel once a second
            if (now % DragonMorphPolicy.FLIGHTMARE_FUEL_REGEN_INTERVAL == 0) {
                // Runs only when the tick count is a multiple of 20; refilling from 0 takes 50
                // steps, or 1000 ticks.
                s.fuel = Math.min(FUEL_MAX, s.fuel + DragonMorphPolicy.FLIGHTMARE_FUEL_REGEN_AMOUNT);
            }
        }
    }

    // ---------------------------------------------------------------- flash flare

    /**
     * Flash flare: costs 50 glow and stuns everything nearby, then locks out for 600 ticks.
     * Returns true if the press belonged to us.
     */
    public static boolean tryFlare(Player player) {
        if (!"flightmare".equals(morphPath(player))) return false;
        State s = STATES.computeIfAbsent(player.m_20148_(), k -> new State());
        int now = player.f_19797_;

        // A restarted tick counter keeps the lockout to at most COOLDOWN_TICKS.
        if (now < s.lastFlareTick) s.lastFlareTick = now;
        // Remaining cooldown in ticks, shown rounded up to whole seconds: 21 ticks left shows 2.
        int cooldown = (s.lastFlareTick + COOLDOWN_TICKS) - now;
        if (cooldown > 0) {
            player.m_5661_(Component.m_237110_("morph.ability.flightmare.cooldown",
                    (int) Math.ceil(cooldown / 20.0)).m_130940_(ChatFormatting.GRAY), true);
            // A refused press still returns true, so the press counts as handled.
            return true;
        }
        if (s.glow < GLOW_FLARE_COST) {
            player.m_5661_(Component.m_237110_("morph.ability.flightmare.no_glow",
                            s.glow, GLOW_FLARE_COST).m_130940_(ChatFormatting.GRAY), true);
            return true;
        }

        // Radius and stun are scaled by the glow held before the cost is taken, so a flare at 100
        // glow uses 100, not 50.
        int glowBefore = s.glow;
        s.glow -= GLOW_FLARE_COST;
        s.lastFlareTick = now;
        applyFlare(player, glowBefore);
        return true;
    }

    /** Server half of the flare: particle burst, loud sound, radius stun scaled by glow. */
    private static void applyFlare(Player player, int glow) {
        // Sound, particles and stun run only on the server level. Glow and cooldown were already
        // charged by the caller.
        if (player.m_9236_().f_46443_) return;

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.4f, 0.8f);

        double radius = DragonMorphPolicy.flightmareFlareRadius(glow);
        int stunTicks = DragonMorphPolicy.flightmareFlareStunTicks(glow);

        if (player.m_9236_() instanceof ServerLevel server) {
            // Particle spread widens with the flare radius.
            server.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 48, radius * 0.35, 0.6, radius * 0.35, 0.02);
            server.m_8767_(ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 32, radius * 0.25, 0.4, radius * 0.25, 0.02);
        }

        // The search area is a box grown by radius on every side, so targets near its corners can
        // be farther than radius.
        AABB box = player.m_20191_().m_82400_(radius);
        // Hits everything alive and not a spectator except the caster, including other players.
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            BerkMorphState.stunFor(target, stunTicks);
        }
    }

    // ---------------------------------------------------------------- glow gain

    /** Glow granted per item. 0 for anything else. */
    public static int glowGain(ItemStack stack) {
        // Null or empty stacks give no glow.
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.m_150930_(Items.f_151025_)) return 12;
        if (stack.m_150930_(Items.f_151079_)) return 5;
        // modded item, matched by registry path
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key != null && "glowing_algae".equals(key.m_135815_())) return 25;
        return 0;
    }

    /**
     * Add glow to the player's server state. Capped at GLOW_MAX; ignored unless the player is
     * a flightmare.
     */
    public static void addGlow(Player player, int amount) {
        // Zero or negative amounts are ignored, so this never lowers glow.
        if (amount <= 0) return;
        if (!"flightmare".equals(morphPath(player))) return;
        State s = STATES.computeIfAbsent(player.m_20148_(), k -> new State());
        // For example, 90 + 25 is capped to 100.
        s.glow = Math.min(GLOW_MAX, s.glow + amount);
    }

    @SubscribeEvent
    public static void onItemFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)) return;
        int gain = glowGain(event.getItem());
        if (gain <= 0) return;
        // On the client only the mirror is updated, as a prediction for the HUD.
        if (!player.m_9236_().f_46443_) {
            addGlow(player, gain);
        } else {
            // The mirror is updated whatever the current morph.
            State s = MIRROR.computeIfAbsent(player.m_20148_(), k -> new State());
            s.glow = Math.min(GLOW_MAX, s.glow + gain);
        }
    }

    // ---------------------------------------------------------------- client mirror (HUD)

    /** Advances the client mirror by one tick, with the same drain and regen as the server. */
    public static void mirrorTick(UUID player, boolean holding, int clientTick) {
        // Unlike tickServer, an empty tank leaves holding set here; fuel just stays at 0.
        State s = MIRROR.computeIfAbsent(player, k -> new State());
        s.holding = holding;
        // A restarted tick counter keeps the lockout to at most COOLDOWN_TICKS.
        if (clientTick < s.lastFlareTick) s.lastFlareTick = clientTick;
        if (holding) {
            if (clientTick - s.lastDrainTick >= DragonMorphPolicy.FLIGHTMARE_FUEL_DRAIN_INTERVAL || clientTick < s.lastDrainTick) {
                s.lastDrainTick = clientTick;
                if (s.fuel > 0) {
                    s.fuel--;
                }
            }
        } else if (s.fuel < FUEL_MAX && clientTick % DragonMorphPolicy.FLIGHTMARE_FUEL_REGEN_INTERVAL == 0) {
            s.fuel = Math.min(FUEL_MAX, s.fuel + DragonMorphPolicy.FLIGHTMARE_FUEL_REGEN_AMOUNT);
        }
    }

    /** Snapshot for the HUD. */
    public static View mirrorView(UUID player, int clientTick) {
        State s = MIRROR.get(player);
        // A player with no mirror entry shows a full tank, no glow and a ready flare.
        if (s == null) return new View(FUEL_MAX, 0, 0, false);
        // Clamped so the HUD never shows a negative cooldown.
        int cooldown = Math.max(0, (s.lastFlareTick + COOLDOWN_TICKS) - clientTick);
        return new View(s.fuel, s.glow, cooldown, s.holding);
    }

    /** Apply a flare to the client mirror, if it is off cooldown and has enough glow. */
    public static void mirrorFlare(UUID player, int clientTick) {
        State s = MIRROR.computeIfAbsent(player, k -> new State());
        int cooldown = (s.lastFlareTick + COOLDOWN_TICKS) - clientTick;
        // Same cooldown and glow rules as tryFlare.
        if (cooldown > 0 || s.glow < GLOW_FLARE_COST) return;
        s.glow -= GLOW_FLARE_COST;
        s.lastFlareTick = clientTick;
    }

    /**
     * Returns null without the capability or a morph, or when the morph is outside the
     * dragonsofberk namespace. Callers compare with "flightmare".equals(...), which accepts null.
     */
    static String morphPath(Player player) {
        // A one-element array lets the lambda hand back its result.
        final String[] out = {null};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> type = cap.getCurrentMorph();
            if (type == null) return;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key != null && "dragonsofberk".equals(key.m_135827_())) {
                out[0] = key.m_135815_();
            }
        });
        return out[0];
    }
}

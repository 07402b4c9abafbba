package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;

/**
 * The Soul Belt.
 *
 * <p>While it is <em>required</em> (via {@link Config#SOUL_BELT_REQUIRED}),
 * morph abilities are gated on {@link #worn(Player)}. Taking it off recalls
 * the bound souls and, when required, demorphs the player via
 * {@link #onBeltRemoved(ServerPlayer)}.</p>
 *
 * <p>The belt is found in the vanilla leggings slot, a Curios slot (looked up
 * reflectively, so Curios is not a hard dependency) or the regalia compat
 * slot.</p>
 *
 * <p>A background tick plays a faint ambient soul sound at random intervals
 * while the belt is worn.</p>
 */
public final class SoulBelt {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SoulBelt() {}

    /** Is the Soul Belt currently a required component of morph? */
    public static boolean required() {
        // Reading the config throws if it is not loaded yet. In that case the belt counts as not
        // required, so it does not block abilities.
        try {
            return Config.SOUL_BELT_REQUIRED.get();
        } catch (Throwable notLoaded) {
            return false;
        }
    }

    /** Sets the required toggle and saves the config. */
    public static void setRequired(boolean value) {
        Config.SOUL_BELT_REQUIRED.set(value);
        Config.save();
    }

    /**
     * Returns the currently worn Soul Belt stack for {@code player}, or
     * the empty stack if none is equipped.
     *
     * <p>The vanilla leggings slot is checked first, then Curios (reflectively,
     * so this method compiles without a hard dependency), then the regalia
     * compat slot.</p>
     */
    public static ItemStack wornStack(Player player) {
        // A null player counts as wearing nothing.
        if (player == null) return ItemStack.f_41583_;

        // 1) vanilla leggings slot
        ItemStack legs = player.m_6844_(EquipmentSlot.LEGS);
        // The leggings slot is checked first. If a belt sits in both the leggings and another
        // slot, the leggings stack is the one returned.
        if (!legs.m_41619_() && MorphItems.isSoulBelt(legs)) return legs;

        // 2) a Curios slot (reflective; soft-dep)
        ItemStack curios = wornStackCurios(player);
        if (!curios.m_41619_() && MorphItems.isSoulBelt(curios)) return curios;

        // 3) the regalia compat slot
        ItemStack regalia = RegaliaCompat.wornStack(player);
        if (!regalia.m_41619_() && MorphItems.isSoulBelt(regalia)) return regalia;

        return ItemStack.f_41583_;
    }

    /** Reflective Curios lookup — returns the first equipped Soul Belt stack. */
    private static ItemStack wornStackCurios(Player player) {
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            // This is a static call, so the receiver is null. A result that is not a LazyOptional,
            // or one that resolves to nothing, yields the empty stack below.
            Object lazy = getInventory.invoke(null, player);
            Object handler = null;
            if (lazy instanceof LazyOptional<?> optional) {
                handler = optional.orElse(null);
            }
            if (handler == null) return ItemStack.f_41583_;

            Class<?> handlerType = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object equipped = handlerType.getMethod("getEquippedCurios").invoke(handler);
            if (equipped instanceof IItemHandler items) {
                // The scan stops at the first belt found, so the lowest matching slot index wins.
                for (int i = 0; i < items.getSlots(); i++) {
                    ItemStack stack = items.getStackInSlot(i);
                    if (stack != null && !stack.m_41619_() && MorphItems.isSoulBelt(stack)) {
                        return stack;
                    }
                }
            }
        } catch (Throwable notApplicable) {
            // Curios not on the classpath — fine.
        }
        return ItemStack.f_41583_;
    }

    /** Is the Soul Belt currently worn by {@code player}? */
    public static boolean worn(Player player) {
        // The stack is checked again here, so when wornStack finds nothing this returns false.
        return MorphItems.isSoulBelt(wornStack(player));
    }

    /**
     * Is the player currently blocked from using morph abilities?
     */
    public static boolean blocks(Player player) {
        return SoulBeltPolicy.blocksAbilities(required(), worn(player));
    }

    /** Alias of {@link #blocks(Player)}. */
    public static boolean blocksAbilities(Player player) {
        return blocks(player);
    }

    /** Throttle table — last action-bar message tick per player entity id. */
    private static final Map<Integer, Long> LAST_WARN =
            new ConcurrentHashMap<>();
    private static final int WARN_COOLDOWN_TICKS = 100;

    /**
     * Shows the translated {@code key} on {@code player}'s action bar,
     * at most once per {@link #WARN_COOLDOWN_TICKS} ticks (~5s).
     */
    public static void warn(Player player, String key) {
        if (player == null || key == null) return;
        try {
            long now = player.m_9236_().m_46467_();
            Long last = LAST_WARN.get(player.m_19879_());
            // Example with the 100-tick cooldown: a warning at game time 1000 suppresses one at
            // 1050, and the next can show at 1100. Suppressed calls do not update the timestamp,
            // so they never extend the wait.
            if (last != null && now - last < WARN_COOLDOWN_TICKS) return;
            // Entries are keyed by entity id and are removed only through clear(playerId).
            LAST_WARN.put(player.m_19879_(), now);
            player.m_5661_(Component.m_237115_(key), true);
        } catch (Throwable ignored) { /* never throws from a gate check */ }
    }

    /** Clears the per-player throttle entry. */
    public static void clear(int playerId) {
        LAST_WARN.remove(playerId);
    }

    // -------- equip / remove hooks --------

    /**
     * Reacts to leg-slot stack changes and fires the matching lifecycle hook —
     * equip (sound + advancement) or remove (soul recall + optional demorph).
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only leggings-slot changes reach the hooks below. Other slots searched by wornStack
        // raise no hook here.
        if (event.getSlot() != EquipmentSlot.LEGS) return;

        // Belt put on (was something else / empty, now a belt).
        if (MorphItems.isSoulBelt(event.getTo())) {
            onBeltEquipped(player);
            return;
        }

        // Belt taken off (was a belt, now something else / empty).
        if (MorphItems.isSoulBelt(event.getFrom())) {
            onBeltRemoved(player);
        }
    }

    /**
     * Called when a Soul Belt is equipped: plays the chosen belt sound style
     * and grants the {@code welcome_the_family} advancement.
     */
    static void onBeltEquipped(ServerPlayer player) {
        playEquipSound(player);
        award(player);
    }

    /**
     * Called when the Soul Belt is taken off.
     *
     * <p>Recalls the bound souls whenever no belt is worn anymore; demorphs
     * only when {@link Config#SOUL_BELT_REQUIRED} is enabled.</p>
     */
    static void onBeltRemoved(ServerPlayer player) {
        // Still worn in another slot? Then the belt was NOT truly removed —
        // bound souls stay, no demorph.
        if (worn(player)) return;
        // The bound souls are recalled whenever the belt truly leaves — in both
        // optional and required mode.
        SoulLedger.recallBoundSouls(player);
        // The actual demorph stays opt-in behind the required toggle.
        if (!required()) return;
        demorph(player);
    }

    /**
     * Plays the currently-chosen belt sound at the player. See
     * {@link BeltSoundStyle}.
     */
    private static void playEquipSound(ServerPlayer player) {
        if (player == null) return;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            // Without a capability, the style at ordinal 0 is used.
            BeltSoundStyle style = BeltSoundStyle.byOrdinal(cap == null ? 0 : cap.getBeltSoundStyle());
            style.play(player.m_9236_(), player);
        } catch (Throwable t) {
            // best-effort cosmetic
        }
    }

    // -----------------------------------------------------------------------
    //  Ambient belt sound — faint, random interval
    // -----------------------------------------------------------------------

    /** Per-player countdown until the next ambient belt sound, in ticks. */
    private static final Map<UUID, Integer> NEXT_AMBIENT =
            new ConcurrentHashMap<>();

    /** Rolls the next ambient-sound interval from config (seconds → ticks). */
    private static int nextDelay(Player player) {
        // At 20 ticks per second, the fallback of 900 to 2400 ticks is 45 to 120 s.
        int min = 900, max = 2400; // fallback: 45–120 s
        try {
            // Config seconds are multiplied by 20. The 200-tick floor keeps the minimum at 10 s or
            // more, and max is kept at least 100 ticks above min. Example: 30 s and 60 s give 600
            // and 1200 ticks.
            min = Math.max(200, Config.BELT_AMBIENT_MIN_SECONDS.get() * 20);
            max = Math.max(min + 100, Config.BELT_AMBIENT_MAX_SECONDS.get() * 20);
        } catch (Throwable ignored) { /* config not loaded — fallback values */ }
        int span = max - min;
        // The guard covers a read that fails after min was raised above the fallback max. The
        // delay is then exactly min; otherwise it falls between min and max.
        return min + (span > 0 ? player.m_217043_().m_188503_(span) : 0);
    }

    /**
     * While the Soul Belt is worn, occasionally plays a faint, randomised
     * ambient sound. Intervals are set by config; the countdown advances once
     * per second. Runs on the server only.
     */
    @SubscribeEvent
    public static void onAmbientTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // This skips the client side, so only the server keeps countdowns.
        if (player == null || player.m_9236_().f_46443_) return;

        boolean on;
        try { on = Config.BELT_AMBIENT_SOUNDS.get(); } catch (Throwable ignored) { on = true; }
        // Turning sounds off, taking the belt off, or m_5833_ holding drops the countdown. The
        // next wear then starts a fresh full delay.
        if (!on || !worn(player) || player.m_5833_()) {
            NEXT_AMBIENT.remove(player.m_20148_());
            return;
        }
        // Only tick the countdown once per second to keep it cheap.
        if (player.f_19797_ % 20 != 0) return;

        Integer left = NEXT_AMBIENT.get(player.m_20148_());
        // The first eligible step only rolls the delay. No sound plays at the moment of equipping.
        if (left == null) {
            NEXT_AMBIENT.put(player.m_20148_(), nextDelay(player));
            return;
        }
        // Example: a roll of 900 counts 900, 880, …, 20 and fires on the step that finds 20, about
        // 45 s later. A roll that is not a multiple of 20, such as 905, rounds up by one step.
        if (left > 20) {
            NEXT_AMBIENT.put(player.m_20148_(), left - 20);
            return;
        }
        // Time's up — fire a sound and reroll.
        NEXT_AMBIENT.put(player.m_20148_(), nextDelay(player));
        playAmbientSoul(player);
    }

    /**
     * Plays one ambient sound at the player, picked at random from a small
     * weighted pool, mostly at a lowered pitch.
     */
    private static void playAmbientSoul(Player player) {
        try {
            Level level = player.m_9236_();
            float r = player.m_217043_().m_188501_();
            // Base pitch spans 0.6 to 1.1. The second branch scales it to 0.69–1.265 and the third
            // to 0.78–1.43.
            float pitch = 0.6f + player.m_217043_().m_188501_() * 0.5f;
            // The thresholds are cumulative, giving weights of 45/30/18/7%. Moving one boundary
            // shifts two weights.
            if (r < 0.45f) {
                // ~45%
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12404_,
                        SoundSource.PLAYERS, 0.55f, pitch);
            } else if (r < 0.75f) {
                // ~30%
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11899_,
                        SoundSource.PLAYERS, 0.45f, pitch * 1.15f);
            } else if (r < 0.93f) {
                // ~18%
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_215750_,
                        SoundSource.PLAYERS, 0.35f, pitch * 1.3f);
            } else {
                // ~7%, fixed pitch
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11922_,
                        SoundSource.PLAYERS, 0.45f, 1.2f);
            }
        } catch (Throwable ignored) {
            // cosmetic; never let an ambient sound crash the tick
        }
    }

    private static void demorph(ServerPlayer player) {
        if (player == null) return;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        // With nothing to clear, an unmorphed player gets no message or sound.
        if (cap.getCurrentMorph() == null && cap.getCurrentPlayerMorph() == null) {
            return; // already clean
        }

        // Server-authoritative full clear of the mob/player morph.
        SyncMorphPacket.clearMorphAuthoritative(player);

        // Feedback comes after the clear, so it appears only when a morph was actually set.
        player.m_5661_(Component.m_237115_("morph.soulbelt.removed"), true);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1f, 1f);
        LOGGER.info("[SoulBelt] kemer cikti, donusum bitti: {}", player.m_36316_().getName());
    }

    /**
     * Grants the {@code worn} criterion of the {@code welcome_the_family}
     * advancement to {@code player}. Does nothing but log a warning if the
     * advancement is not registered.
     */
    public static void award(ServerPlayer player) {
        if (player == null) return;
        try {
            MinecraftServer server = player.m_20194_();
            // Without a server, nothing is granted.
            if (server == null) return;

            // This id must match the advancement's data file, and "worn" below must match its
            // criterion name.
            ResourceLocation id = new ResourceLocation("morphsofpkg", "welcome_the_family");
            Advancement advancement = server.m_129889_().m_136041_(id);
            if (advancement == null) {
                LOGGER.warn("[MorphFamily] başarım bulunamadı: {} (veri paketi eksik mi?)", id);
                return;
            }
            player.m_8960_().m_135988_(advancement, "worn");
        } catch (Throwable t) {
            LOGGER.warn("[MorphFamily] başarım verilemedi: {}", t.toString());
        }
    }
}

package morph;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantmentTableBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Enforcement hooks for {@link MorphRestrictions}: cancels restricted player
 * interactions (crafting stations, items, interactive blocks, block breaking,
 * entities) server-side.
 *
 * <p>A restriction only blocks an interaction while it is actually being performed,
 * i.e. from the interaction / use-start / break events below; passive state such as
 * a held item never triggers a cancel.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphRestrictionsHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Re-sync a player's restriction snapshot when they (re)join. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MorphRuleStore.syncTo(player);
        }
    }

    /** Drop the player's cached snapshot on disconnect. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() != null) {
            MorphRuleStore.invalidate(event.getEntity().m_20148_());
        }
    }

    /**
     * Crafting-station / interactive-block interactions. Fired only when the
     * player actively right-clicks a block (the held item is not consulted).
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getSide() == LogicalSide.CLIENT) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (MorphRuleStore.restricted(player, MorphRestrictions.Kind.CRAFTING) && isCraftingStation(state)) {
            deny(event);
            notifyBlocked(player, MorphRestrictions.Kind.CRAFTING);
            return;
        }
        if (MorphRuleStore.restricted(player, MorphRestrictions.Kind.BLOCK_INTERACT) && isInteractiveBlock(state)) {
            deny(event);
            notifyBlocked(player, MorphRestrictions.Kind.BLOCK_INTERACT);
        }
    }

    /** Block-breaking by a restricted morph. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() == null || event.getLevel().m_5776_()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!MorphRuleStore.restricted(player, MorphRestrictions.Kind.BLOCK_BREAK)) return;
        event.setCanceled(true);
        notifyBlocked(player, MorphRestrictions.Kind.BLOCK_BREAK);
    }

    /**
     * Entity interaction (trading, mounting, item frames…). MCA villagers, menu
     * entities and ownable entities are let through.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        denyEntityInteract(event);
    }

    /** Position-specific entity interaction — same filter. */
    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        denyEntityInteract(event);
    }

    private static void denyEntityInteract(PlayerInteractEvent event) {
        if (event == null || event.getSide() == LogicalSide.CLIENT) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = null;
        if (event instanceof PlayerInteractEvent.EntityInteract ei) {
            target = ei.getTarget();
        } else if (event instanceof PlayerInteractEvent.EntityInteractSpecific eis) {
            target = eis.getTarget();
        }
        // MCA villagers are never blocked here.
        if (target != null && McaSupport.isMcaVillager(target)) {
            return;
        }
        // Menu or ownable entity → Minecraft handles normally.
        if (isMenuOrCompanion(target)) {
            return;
        }
        // The player's own tamed pet.
        if (isOwnedByPlayer(target, player)) {
            return;
        }
        if (!MorphRuleStore.restricted(player, MorphRestrictions.Kind.ENTITY_INTERACT)) return;
        deny(event);
        notifyBlocked(player, MorphRestrictions.Kind.ENTITY_INTERACT);
    }

    private static boolean isMenuOrCompanion(Entity target) {
        if (target == null) return false;
        if (target instanceof MenuProvider) return true;
        return target instanceof OwnableEntity;
    }

    private static boolean isOwnedByPlayer(Entity target, ServerPlayer player) {
        if (target == null || player == null) return false;
        if (target instanceof OwnableEntity ownable) {
            UUID owner = ownable.m_21805_();
            return owner != null && owner.equals(player.m_20148_());
        }
        return false;
    }

    /**
     * Diagnostic only: when a right-click on a block with a menu was cancelled for a
     * player whose morph is NOT restricted from block interaction, log it once per
     * player (block registry id, current morph, hand state) so the cancelling source
     * can be tracked down. Never changes the outcome; any failure is swallowed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerVanillaDiagnostic(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (event.getSide() == LogicalSide.CLIENT) return;
            if (!event.isCanceled()) return; // only cancelled clicks are of interest
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (player.m_5833_()) return; // spectators are ignored
            if (MorphRuleStore.restricted(player, MorphRestrictions.Kind.BLOCK_INTERACT)) return;
            BlockState state = event.getLevel().m_8055_(event.getPos());
            if (state == null || state.m_60750_(event.getLevel(), event.getPos()) == null) return;
            if (!DIAGNOSED.add(player.m_20148_())) return; // one log per player
            LOGGER.info("[Morph] IPTAL EDILEN KONTEYNER SAG-TIK — oyuncu={} blok={} morph={} el={} usingItem={} (vanilla guvencesi: kural yok)",
                    player.m_36316_().getName(),
                    ForgeRegistries.BLOCKS.getKey(state.m_60734_()),
                    MorphRuleStore.morphId(player),
                    player.m_21205_().m_41619_() ? "bos" : "dolu",
                    player.m_6117_());
        } catch (Throwable ignored) {
            // diagnostics must never affect gameplay
        }
    }

    private static final Set<UUID> DIAGNOSED = ConcurrentHashMap.newKeySet();

    /**
     * Item use by right-click. A right-click with an empty hand is never
     * "using an item" and is let through.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getSide() == LogicalSide.CLIENT) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!MorphRuleStore.restricted(player, MorphRestrictions.Kind.ITEM_USE)) return;
        if (event.getItemStack().m_41619_()) return;
        deny(event);
        notifyBlocked(player, MorphRestrictions.Kind.ITEM_USE);
    }

    /**
     * Item use that starts a channel (eating, drinking, bows, shields) — blocks
     * the use before it begins for a restricted morph.
     */
    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!MorphRuleStore.restricted(player, MorphRestrictions.Kind.ITEM_USE)) return;
        event.setCanceled(true);
        notifyBlocked(player, MorphRestrictions.Kind.ITEM_USE);
    }

    /** Cancel so the interaction never reaches the block/item/entity. */
    private static void deny(PlayerInteractEvent event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /** Short "can't do that" action-bar feedback to the player. */
    public static void notifyBlocked(Player player, MorphRestrictions.Kind kind) {
        if (player == null || kind == null) return;
        player.m_5661_(Component.m_237110_("morph.rules.blocked", kind.id())
                .m_130940_(ChatFormatting.RED), true);
    }

    /** Vanilla crafting and utility stations (crafting table, anvil, loom, grindstone, …). */
    public static boolean isCraftingStation(BlockState state) {
        if (state == null) return false;
        return state.m_60734_() instanceof CraftingTableBlock
                || state.m_60734_() instanceof StonecutterBlock
                || state.m_60734_() instanceof SmithingTableBlock
                || state.m_60734_() instanceof AnvilBlock
                || state.m_60734_() instanceof GrindstoneBlock
                || state.m_60734_() instanceof LoomBlock
                || state.m_60734_() instanceof CartographyTableBlock
                || state.m_60734_() instanceof EnchantmentTableBlock;
    }

    /** Blocks a restricted morph can't operate: anything with a block entity or
     *  a door-like toggle whose right-click has an effect. */
    public static boolean isInteractiveBlock(BlockState state) {
        if (state == null) return false;
        if (state.m_155947_()) return true; // any block entity (chest, furnace, hopper…)
        return state.m_60734_() instanceof DoorBlock
                || state.m_60734_() instanceof TrapDoorBlock
                || state.m_60734_() instanceof FenceGateBlock
                || state.m_60734_() instanceof LeverBlock
                || state.m_60734_() instanceof BedBlock
                || state.m_60734_() instanceof NoteBlock
                || state.m_60734_() instanceof FlowerPotBlock
                || state.m_60734_() instanceof CakeBlock
                || state.m_60734_() instanceof RepeaterBlock
                || state.m_60734_() instanceof ComparatorBlock
                || state.m_60734_() instanceof DaylightDetectorBlock;
    }
}

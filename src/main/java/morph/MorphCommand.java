/*
 * Registers two command trees, /morph and /morphadmin, behind the same level-2 permission check,
 * and implements every handler they reach. Most handlers resolve the acting player through
 * commandTarget, read or change that player's morph capability, then send SyncMorphPacket and
 * SyncUnlockedMorphsPacket and reapply morph attributes. Admin switches parse a word through
 * toggleValue or parseOnOff, write a Config value and call Config.save, and some also push the
 * admin flags to clients. Player-morph requests use an online player by name first; otherwise a
 * profile comes from a timed cache, a name-derived offline UUID, or the Mojang web API on a
 * background future whose result is applied back on the server thread. The static state shared by
 * all calls is the profile cache, the per-player lookup timestamps and the lazily built set of
 * living entity ids used for suggestions.
 */
package morph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members. register and clearCache are public, addAllFromMod and
 * removeAllFromMod are package-visible, and the rest are command handlers, argument parsers,
 * suggestion providers and HTTP helpers.
 */
public class MorphCommand {
    /**
     * Shared by all handlers. Lines tagged [Morph][audit] record the acting source through
     * actorName together with the affected player and value, so a state change can be traced back
     * to a command.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger("Morphosof");

    /**
     * Looked-up player profiles are cached by lower-case name for 30 minutes,
     * at most 256 entries.
     */
    private static final Map<String, CachedProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. getCachedProfile compares an entry's age against this and
     * drops the entry on the read that finds it stale; nothing removes expired entries in the
     * background.
     */
    private static final long PROFILE_TTL_MS = 30 * 60 * 1000L;
    /**
     * putCachedProfile clears the whole map when it already holds this many entries, then inserts.
     * Reaching 256 therefore leaves a single entry rather than evicting only the oldest one.
     */
    private static final int PROFILE_CACHE_MAX = 256;
    /**
     * Keyed by the requesting player's UUID, not by the name being looked up. lookupOfflineAsync
     * writes the timestamp before checking the cache, so cache hits and offline-mode lookups also
     * start the cooldown.
     */
    private static final Map<UUID, Long> LAST_LOOKUP_MS = new ConcurrentHashMap<>();
    /**
     * Example: a lookup at t = 10,000 ms followed by one at 11,500 ms gives a gap of 1,500, which
     * is below 2,000, so the second is refused with lookup_wait; a retry at 12,000 ms gives
     * exactly 2,000, which is not below the limit, so it proceeds.
     */
    private static final long LOOKUP_COOLDOWN_MS = 2_000L;

    /**
     * Null until the first mob suggestion needs it. getLivingEntityIds fills it with full
     * "namespace:path" ids, and clearCache sets it back to null so the next suggestion rebuilds
     * it.
     */
    private static Set<String> cachedLivingEntityIds = null;

    /**
     * Resolve a mob id typed by a player. Ids without a namespace fall back to
     * "minecraft:".
     */
    private static Optional<EntityType<?>> resolveEntityType(String rawId) {
        // A missing id is treated like an unknown one, so callers only have to check for an empty
        // Optional.
        if (rawId == null) {
            return Optional.empty();
        }
        String candidate = rawId.trim();
        if (candidate.isEmpty()) {
            return Optional.empty();
        }

        // The text is first parsed as typed. The minecraft: retry below runs only when this parse
        // gives null and the text has no colon; an input that already names a namespace is never
        // rewritten.
        ResourceLocation id = ResourceLocation.m_135820_(candidate);
        if (id == null && !candidate.contains(":")) {
            id = ResourceLocation.m_135820_("minecraft:" + candidate);
        }
        // The registry decides whether the id is known, so a well-formed id with no registered
        // type also comes back empty rather than as the registry's default type.
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            return Optional.empty();
        }
        // ofNullable keeps the method from throwing if the registry returns null for a key it just
        // reported as present.
        return Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(id));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Player/admin entry point for /morph, /morph <target>, transforms, menus and cleanup.
        dispatcher.register(
            Commands.m_82127_("morph")
                .requires(src -> src.m_6761_(2)) // OP level 2 required
                .executes(ctx -> executeUsage(ctx))
                .then(Commands.m_82129_("target", StringArgumentType.word())
                    .suggests(MorphCommand::suggestPlayers)
                    .executes(ctx -> executeUsage(ctx))
                    .then(transformBranch())
                    .then(menuBranch())
                    .then(clearBranch())
                )
        );

        // Admin-only operational controls for logs, limits, warnings and absorb event tests.
        dispatcher.register(
            Commands.m_82127_("morphadmin")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("race")
                    .then(Commands.m_82127_("status")
                        .executes(MorphCommand::executeRaceStatus)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(MorphCommand::executeRaceStatusOther)))
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("value", StringArgumentType.word())
                                .executes(MorphCommand::executeRaceSet))))
                    .then(Commands.m_82127_("random")
                        .executes(MorphCommand::executeRaceRandomUndecided)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(MorphCommand::executeRaceRandomPlayer)))
                    .then(Commands.m_82127_("auto")
                        .then(Commands.m_82129_("value", StringArgumentType.word())
                            .executes(MorphCommand::executeRaceAuto)))
                    .then(Commands.m_82127_("chance")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                            .executes(MorphCommand::executeRaceChance)))
                    .then(Commands.m_82127_("mode")
                        .then(Commands.m_82129_("value", StringArgumentType.word())
                            .executes(MorphCommand::executeRaceMode))))
                .then(Commands.m_82127_("cooldown")
                    .executes(MorphCommand::executeCooldownStatus)
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // These four words are only hints. The handler accepts anything
                            // toggleValue understands, including 1/0 and enable/disable.
                            builder.suggest("true");
                            builder.suggest("false");
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeCooldown)))
                .then(Commands.m_82127_("soulbelt")
                    .executes(MorphCommand::executeSoulBeltStatus)
                    .then(Commands.m_82127_("give")
                        .executes(MorphCommand::executeSoulBeltGiveSelf)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(MorphCommand::executeSoulBeltGive)))
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // The soulbelt value is parsed with toggleValue in executeSoulBelt, so
                            // the same four hints apply as for cooldown; the give literal sits
                            // beside this argument as its own branch.
                            builder.suggest("true");
                            builder.suggest("false");
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeSoulBelt)))
                .then(Commands.m_82127_("souls")
                    .executes(MorphCommand::executeSoulsStatus)
                    .then(Commands.m_82127_("limit")
                        .executes(MorphCommand::executeSoulsStatus)
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000))
                            .executes(MorphCommand::executeSoulsLimit))))
                .then(Commands.m_82127_("warnings")
                    .executes(MorphCommand::executeWarningsMute)
                    .then(Commands.m_82127_("status")
                        .executes(MorphCommand::executeWarningsStatus))
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // executeWarnings inverts the parsed value before storing it: "true"
                            // or "on" means warnings are shown, which is stored as a mute flag of
                            // false. The bare warnings literal with no value mutes.
                            builder.suggest("true");
                            builder.suggest("false");
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeWarnings)))
                .then(Commands.m_82127_("staffslot")
                    .executes(MorphCommand::executeStaffSlotStatus)
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // executeStaffSlot writes Config.MCA_STAFF_SLOT and broadcasts the
                            // admin flags; the status branch reads the value back through
                            // McaSupport.staffSlotForServer.
                            builder.suggest("true");
                            builder.suggest("false");
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeStaffSlot)))
                .then(Commands.m_82127_("keepmorph")
                    .executes(MorphCommand::executeKeepMorphStatus)
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // executeKeepMorph writes Config.KEEP_MORPH_ON_DEATH; unlike staffslot
                            // and warnings it does not broadcast admin flags afterwards.
                            builder.suggest("true");
                            builder.suggest("false");
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeKeepMorph)))
                .then(Commands.m_82127_("senses")
                    .executes(MorphCommand::executeSensesStatus)
                    .then(Commands.m_82127_("status")
                        .executes(MorphCommand::executeSensesStatus))
                    .then(Commands.m_82127_("reload")
                        .executes(MorphCommand::executeSensesReload))
                    .then(Commands.m_82127_("off")
                        .executes(MorphCommand::executeSensesOff))
                    .then(Commands.m_82129_("mob", StringArgumentType.string())
                        .suggests(MorphCommand::suggestSenseMobs)
                        .executes(MorphCommand::executeSensesSet)))
                .then(Commands.m_82127_("absorbe")
                    .then(Commands.m_82129_("playerName", StringArgumentType.word())
                        .suggests(MorphCommand::suggestOnlineNames)
                        .then(Commands.m_82129_("ability", StringArgumentType.string())
                            .suggests(MorphCommand::suggestAbsorbAbilities)
                            .executes(ctx -> executeAbsorbAdmin(ctx, true))
                            .then(Commands.m_82129_("value", StringArgumentType.word())
                                .suggests(MorphCommand::suggestBooleans)
                                .executes(MorphCommand::executeAbsorbAdminToggle)))))
                .then(Commands.m_82127_("absorb")
                    .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("style", StringArgumentType.word())
                            .suggests(MorphCommand::suggestAbsorbStyles)
                            .executes(MorphCommand::executeAbsorbTest)
                            .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                                .suggests(MorphCommand::suggestMobs)
                                .executes(MorphCommand::executeAbsorbTest)))))
                .then(Commands.m_82127_("biomass")
                    .executes(MorphCommand::executeBiomass))
                .then(Commands.m_82127_("mca")
                    .then(Commands.m_82127_("add")
                        .executes(ctx -> executeMcaAdd(ctx, 64))
                        .then(Commands.m_82127_("name")
                            .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(MorphCommand::executeMcaAddName)))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 512))
                            .executes(ctx -> executeMcaAdd(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                    .then(Commands.m_82127_("list")
                        .executes(MorphCommand::executeMcaList))
                    .then(Commands.m_82127_("clear")
                        .executes(MorphCommand::executeMcaClear))
                    .then(Commands.m_82127_("transform")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                            .executes(MorphCommand::executeMcaTransform)))
                    .then(Commands.m_82127_("identity")
                        .executes(MorphCommand::executeMcaIdentity))
                    .then(Commands.m_82127_("status")
                        .executes(MorphCommand::executeMcaStatus))
                    .then(Commands.m_82127_("hearts")
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                            .executes(MorphCommand::executeMcaHearts))))
                .then(Commands.m_82127_("upgrade")
                    .then(Commands.m_82129_("type", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // executeUpgrade maps these three words to biomass_capacity,
                            // biomass_absorption and biomass_regen; any other text reaches the
                            // handler, because the argument is a free string, and is rejected
                            // there with invalid_upgrade.
                            builder.suggest("capacity");
                            builder.suggest("absorption");
                            builder.suggest("regen");
                            return builder.buildFuture();
                        })
                        .executes(MorphCommand::executeUpgrade)))
                .then(handBranch())
                .then(restrictionsBranch())
        );
    }

    /**
     * Reached only under /morphadmin, where there is no target argument, so commandTarget yields
     * the caller or stops with players_only for the console. With no mob given, the caller's
     * current morph and its variant NBT are used, so the scene matches what the player is wearing.
     */
    private static int executeAbsorbTest(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            // absorbStyleIndex accepts a number, a full style name or a prefix; null here means
            // none matched and the command ends with absorb_test_style before any mob is resolved.
            Integer index = absorbStyleIndex(StringArgumentType.getString(ctx, "style"));
            if (index == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.absorb_test_style"));
                return 0;
            }

            // Optional mob argument; without it the current morph is used.
            String rawMob = null;
            // Brigadier throws IllegalArgumentException for an argument that is not in the parsed
            // command; the style-only branch shares this handler, so the exception is the signal
            // that no mob was typed.
            try {
                rawMob = StringArgumentType.getString(ctx, "mob");
            } catch (IllegalArgumentException noMobArgument) {
                // optional argument left out
            }

            EntityType<?> type;
            CompoundTag variantNbt = null;
            // A blank mob is handled the same as a missing one and falls back to the current
            // morph.
            if (rawMob == null || rawMob.trim().isEmpty()) {
                type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph())
                    .orElse(null);
                if (type == null) {
                    ctx.getSource().m_81352_(Component.m_237115_("morph.command.absorb_test_no_mob"));
                    return 0;
                }
                // Use the current variant's NBT as well, if there is one.
                variantNbt = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> {
                        MorphVariant v = cap.getCurrentVariant();
                        return v == null ? null : v.getNbtData();
                    })
                    .orElse(null);
            } else {
                // An explicit mob is tested without variant NBT, since variantNbt stays null on
                // this path.
                type = resolveEntityType(rawMob).orElse(null);
                if (type == null) {
                    ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                    return 0;
                }
            }

            // A false result from testScene ends the command with absorb_test_failed, the same
            // message the catch block uses for exceptions.
            if (!MorphAbsorption.testScene(player, type, index, variantNbt)) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.absorb_test_failed"));
                return 0;
            }

            String mobName = Component.m_237115_(type.m_20675_()).getString();
            String styleKey = MorphAbsorptionStyle.nameKey(index);
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                "morph.command.absorb_test",
                mobName,
                Component.m_237115_("morph.absorb.style." + styleKey)
            ), false);
            // The audit line logs the style's name key, not the index, so "2" and a full style
            // name that resolve to the same index produce the same entry.
            LOGGER.info("[Morph][audit] absorb test: actor={} target={} stil={} mob={}",
                actorName(ctx.getSource()), player.m_7755_().getString(), styleKey, mobName);
            return 1;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] absorb test komutu basarisiz: {}", t.toString());
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.absorb_test_failed"));
            return 0;
        }
    }

    /** Style index from a number, a style name or a prefix of one. */
    private static Integer absorbStyleIndex(String raw) {
        // Numbers are tried first and, if they parse, are never matched against names: "7" returns
        // 7 if isValid(7) holds, otherwise null, with no name search. Text is matched by name, and
        // because the loop returns on the first hit, a prefix shared by several names resolves to
        // the lowest index.
        if (raw == null) {
            return null;
        }
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.isEmpty()) {
            return null;
        }
        try {
            int i = Integer.parseInt(v);
            return MorphAbsorptionStyle.isValid(i) ? i : null;
        } catch (NumberFormatException ignored) {
            // not a number — try the style names
        }
        // Indices 0 to COUNT - 1 are searched, the same range isValid accepts by number.
        for (int i = 0; i < MorphAbsorptionStyle.COUNT; i++) {
            String name = MorphAbsorptionStyle.nameKey(i);
            if (v.equals(name) || name.startsWith(v)) {
                return i;
            }
        }
        return null;
    }

    private static CompletableFuture<Suggestions> suggestAbsorbStyles(
        CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder
    ) {
        // For each style the number, the full name key and, when the key contains an underscore
        // after its first character, the part before that underscore are offered. A key "ab_cd" at
        // index 0 yields "0", "ab_cd" and "ab"; the short form works because absorbStyleIndex
        // accepts prefixes.
        for (int i = 0; i < MorphAbsorptionStyle.COUNT; i++) {
            String name = MorphAbsorptionStyle.nameKey(i);
            builder.suggest(String.valueOf(i));
            builder.suggest(name);
            int cut = name.indexOf('_');
            if (cut > 0) {
                builder.suggest(name.substring(0, cut));
            }
        }
        return builder.buildFuture();
    }

    /**
     * Reads MorphManager.cooldownsEnabled at call time; nothing is cached here, so the answer
     * follows the last executeCooldown.
     */
    private static int executeCooldownStatus(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.cooldown_status",
            Component.m_237115_(MorphManager.cooldownsEnabled() ? "morph.command.cooldown_on" : "morph.command.cooldown_off")
        ), false);
        return 1;
    }

    /**
     * Returns null for anything unrecognized, and every caller turns that null into its own usage
     * or unknown message. Example: " ON " is trimmed and lower-cased to "on" and gives true; "yes"
     * gives null here, unlike parseOnOff.
     */
    private static Boolean toggleValue(String raw) {
        if (raw == null) {
            return null;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "true", "on", "1", "enable", "enabled" -> true;
            case "false", "off", "0", "disable", "disabled" -> false;
            default -> null;
        };
    }

    /**
     * The switch goes straight to MorphManager.setCooldownsEnabled; this handler does not call
     * Config.save, unlike the soul cap, warnings, staffslot and keepmorph handlers.
     */
    private static int executeCooldown(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "value");
        Boolean value = toggleValue(raw);
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.cooldown_usage"));
            return 0;
        }

        MorphManager.setCooldownsEnabled(value);
        ctx.getSource().m_288197_(() -> Component.m_237115_(value ? "morph.command.cooldown_on" : "morph.command.cooldown_off"), true);
        return 1;
    }

    /** Shows whether the soul belt is required and whether the caller wears one. */
    private static int executeSoulBeltStatus(CommandContext<CommandSourceStack> ctx) {
        // When the console runs this, self is null and the wearing part is an empty component, so
        // only the required state is shown.
        boolean required = SoulBelt.required();
        Player self = ctx.getSource().m_230896_();
        Component wearing = self == null
            ? Component.m_237119_()
            : Component.m_237115_(SoulBelt.worn(self)
                ? "morph.command.soulbelt_wearing"
                : "morph.command.soulbelt_not_wearing");
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.soulbelt_status",
            Component.m_237115_(required ? "morph.command.soulbelt_on" : "morph.command.soulbelt_off"),
            wearing
        ), false);
        return 1;
    }

    /** Turns the soul belt requirement on or off. */
    private static int executeSoulBelt(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "value");
        Boolean value = toggleValue(raw);
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.soulbelt_usage"));
            return 0;
        }

        SoulBelt.setRequired(value);
        ctx.getSource().m_288197_(
            () -> Component.m_237115_(value ? "morph.command.soulbelt_on" : "morph.command.soulbelt_off"),
            true
        );
        return 1;
    }

    /** Gives the soul belt to the caller. */
    private static int executeSoulBeltGiveSelf(CommandContext<CommandSourceStack> ctx) {
        // Without a player caller there is nobody to give to, so the console is pointed at the
        // usage text and must use the player form instead.
        ServerPlayer self = ctx.getSource().m_230896_();
        if (self == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.soulbelt_usage"));
            return 0;
        }
        return giveSoulBelt(ctx.getSource(), self);
    }

    private static int executeSoulBeltGive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A selector that matches no player throws CommandSyntaxException, which this method
        // declares and leaves to Brigadier to report.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        return giveSoulBelt(ctx.getSource(), target);
    }

    private static int giveSoulBelt(CommandSourceStack source, ServerPlayer target) {
        // The availability check runs before SOUL_BELT.get(), so a missing item gives
        // soulbelt_missing_item instead of an exception.
        if (!MorphItems.available()) {
            source.m_81352_(Component.m_237115_("morph.command.soulbelt_missing_item"));
            return 0;
        }
        ItemStack stack = new ItemStack(MorphItems.SOUL_BELT.get());
        // The first call on the target receives the new stack; only when it returns false does the
        // same stack go to the second call, so each give produces one follow-up call at most.
        if (!target.m_150109_().m_36054_(stack)) {
            target.m_36176_(stack, false);
        }
        source.m_288197_(
            () -> Component.m_237110_("morph.command.soulbelt_gave", target.m_5446_()),
            true
        );
        return 1;
    }

    /** Shows the caller's stored souls and the soul cap. */
    private static int executeSoulsStatus(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer self = ctx.getSource().m_230896_();
        // A console caller has no store, so the total shows 0 while the cap is still read from
        // SoulStore.
        int total = self == null ? 0 : SoulStore.total(self);
        int cap = SoulStore.cap();
        ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.souls_status", total, cap), false);
        return 1;
    }

    /** Writes the soul cap to the config. */
    private static int executeSoulsLimit(CommandContext<CommandSourceStack> ctx) {
        // Brigadier has already limited the amount to 1..1000. The success message is sent only
        // after Config.save returns; any throwable from set or save is logged and reported with
        // souls_usage instead.
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        try {
            Config.SOUL_CAP.set(amount);
            Config.save();
        } catch (Throwable t) {
            LOGGER.warn("[Morph] souls limit yazilamadi: {}", t.toString());
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.souls_usage"));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.souls_limit_set", amount), false);
        return 1;
    }

    private static int executeWarningsStatus(CommandContext<CommandSourceStack> ctx) {
        // Shows the stored mute state as reported by MorphWarnings.mutedForServer, not a
        // per-player setting.
        boolean muted = MorphWarnings.mutedForServer();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.warnings_status",
            Component.m_237115_(muted ? "morph.command.warnings_muted" : "morph.command.warnings_shown")
        ), false);
        return 1;
    }

    private static int executeWarningsMute(CommandContext<CommandSourceStack> ctx) {
        // The bare warnings literal mutes, the same as "warnings false" or "warnings off".
        return applyWarningsMute(ctx, true);
    }

    private static int executeWarnings(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "value");
        // Example: "warnings off" parses to show = false, so applyWarningsMute receives mute =
        // true; "warnings 1" parses to show = true and unmutes.
        Boolean show = toggleValue(raw);
        if (show == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.warnings_usage"));
            return 0;
        }
        // "warnings <true>" = warnings acik; config muteWarnings ise tam tersi.
        return applyWarningsMute(ctx, !show);
    }

    private static int applyWarningsMute(CommandContext<CommandSourceStack> ctx, boolean mute) {
        // Save comes before the broadcast: if set or save throws, the method returns 0 and clients
        // are never sent a flag that was not persisted.
        try {
            Config.MUTE_WARNINGS.set(mute);
            Config.save();
        } catch (Throwable t) {
            LOGGER.warn("[Morph] warnings ayari yazilamadi: {}", t.toString());
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.warnings_usage"));
            return 0;
        }
        // Push the new admin flags to all clients.
        NetworkHandler.broadcastAdminFlags(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.warnings_set",
            Component.m_237115_(mute ? "morph.command.warnings_muted" : "morph.command.warnings_shown")
        ), false);
        return 1;
    }

    private static int executeStaffSlotStatus(CommandContext<CommandSourceStack> ctx) {
        // Status is read through McaSupport.staffSlotForServer, while executeStaffSlot writes
        // Config.MCA_STAFF_SLOT directly.
        boolean enabled = McaSupport.staffSlotForServer();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.staffslot_status",
            Component.m_237115_(enabled ? "morph.command.staffslot_on" : "morph.command.staffslot_off")
        ), false);
        return 1;
    }

    private static int executeStaffSlot(CommandContext<CommandSourceStack> ctx) {
        Boolean enabled = toggleValue(StringArgumentType.getString(ctx, "value"));
        if (enabled == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.staffslot_usage"));
            return 0;
        }
        try {
            // Same order as applyWarningsMute: persist first, broadcast admin flags only after a
            // successful save, report staffslot_usage on any throwable.
            Config.MCA_STAFF_SLOT.set(enabled);
            Config.save();
        } catch (Throwable t) {
            LOGGER.warn("[Morph] staffslot ayari yazilamadi: {}", t.toString());
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.staffslot_usage"));
            return 0;
        }
        // Push the new admin flags to all clients.
        NetworkHandler.broadcastAdminFlags(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.staffslot_set",
            Component.m_237115_(enabled ? "morph.command.staffslot_on" : "morph.command.staffslot_off")
        ), false);
        return 1;
    }

    private static int executeKeepMorphStatus(CommandContext<CommandSourceStack> ctx) {
        // Reads the config value at call time, so a change made by executeKeepMorph shows up at
        // once.
        boolean keep = Config.KEEP_MORPH_ON_DEATH.get();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.keepmorph_status",
            Component.m_237115_(keep ? "morph.command.state.on" : "morph.command.state.off")
        ), false);
        return 1;
    }

    private static int executeKeepMorph(CommandContext<CommandSourceStack> ctx) {
        Boolean value = toggleValue(StringArgumentType.getString(ctx, "value"));
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.keepmorph_usage"));
            return 0;
        }

        try {
            // A failed set or save leaves the success message unsent and reports keepmorph_usage;
            // there is no client broadcast for this setting.
            Config.KEEP_MORPH_ON_DEATH.set(value);
            Config.save();
        } catch (Throwable t) {
            LOGGER.warn("[Morph] keepmorph ayari yazilamadi: {}", t.toString());
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.keepmorph_usage"));
            return 0;
        }

        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.keepmorph_set",
            Component.m_237115_(value ? "morph.command.state.on" : "morph.command.state.off")
        ), false);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> transformBranch() {
        // The mob argument is greedy, so it takes the rest of the line, including "baby", "v=2"
        // and "player <name>"; executeTransform parses those words itself, so "player Steve" works
        // whether it reaches the player literal or the mob argument.
        return Commands.m_82127_("transform")
            .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                .suggests(MorphCommand::suggestMobs)
                .executes(MorphCommand::executeTransform))
            .then(Commands.m_82127_("player")
                .executes(MorphCommand::executeTransformPlayer)
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                    .suggests(MorphCommand::suggestPlayers)
                    .executes(MorphCommand::executeTransformPlayerNamed)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> menuBranch() {
        // The extra level-2 check repeats the one on /morph itself. "all" and "all <mod>" can also
        // arrive through the greedy mob argument, and executeMenuAdd and executeMenuDel route that
        // text to the same bulk handlers as the all literal.
        return Commands.m_82127_("menu")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("add")
                .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                    .suggests(MorphCommand::suggestMobs)
                    .executes(MorphCommand::executeMenuAdd))
                .then(Commands.m_82127_("all")
                    .executes(MorphCommand::executeMenuAddAll)
                    .then(Commands.m_82129_("mod", StringArgumentType.greedyString())
                        .suggests(MorphCommand::suggestMods)
                        .executes(MorphCommand::executeMenuAddAllMods))))
            .then(Commands.m_82127_("del")
                .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                    .suggests(MorphCommand::suggestMobs)
                    .executes(MorphCommand::executeMenuDel))
                .then(Commands.m_82127_("all")
                    .executes(MorphCommand::executeMenuDelAll)
                    .then(Commands.m_82129_("mod", StringArgumentType.greedyString())
                        .suggests(MorphCommand::suggestMods)
                        .executes(MorphCommand::executeMenuDelAllMods))))
            .then(Commands.m_82127_("list")
                .executes(MorphCommand::executeMenuList));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> clearBranch() {
        return Commands.m_82127_("clear")
            .executes(MorphCommand::executeClear);
    }

    private static int executeUsage(CommandContext<CommandSourceStack> ctx) {
        // Both help lines are sent, yet 0 is returned, so a bare /morph or /morph <target> counts
        // as not having succeeded.
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.usage"), false);
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.usage_rules"), false);
        return 0;
    }

    /**
     * Resolves the player the command acts on: the "target" argument if given
     * ("me"/"@s" mean the caller; anyone else needs OP level 2), otherwise the caller.
     */
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx) {
        // Cases: no target argument gives the caller, or players_only for the console. "me" or
        // "@s" gives the caller, but for the console self is null, so it falls into
        // player_offline. Any other text is an exact, case-insensitive online name. The permission
        // check is skipped when self is null, so the console may target anyone; a player naming
        // someone else needs level 2.
        ServerPlayer self = ctx.getSource().m_230896_();
        String raw;
        // The argument is missing on every /morphadmin path and on /morph handlers reached without
        // it; Brigadier signals that with IllegalArgumentException.
        try {
            raw = StringArgumentType.getString(ctx, "target");
        } catch (IllegalArgumentException noTargetArgument) {
            raw = null;
        }

        if (raw != null && !raw.trim().isEmpty()) {
            String clean = raw.trim();
            ServerPlayer target;
            if ("me".equalsIgnoreCase(clean) || "@s".equals(clean)) {
                target = self;
            } else {
                target = findOnlinePlayer(ctx, clean);
            }
            if (target == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.player_offline"));
                return null;
            }
            if (self != null && target != self && !ctx.getSource().m_6761_(2)) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.target_denied"));
                return null;
            }
            return target;
        }

        if (self == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.players_only"));
            return null;
        }
        return self;
    }

    /** Player argument, or null if it can't be resolved. */
    private static ServerPlayer argPlayer(CommandContext<CommandSourceStack> ctx, String arg) {
        // Catching Throwable turns a selector that matches nobody into null, so callers report
        // their own player_offline message instead of Brigadier's error.
        try {
            return EntityArgument.m_91474_(ctx, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int executeRaceStatus(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer self = ctx.getSource().m_230896_();
        // Without a player argument the status needs a player caller; the console must use the
        // form that names a player.
        if (self == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.race.status_self_required"));
            return 0;
        }
        return printRaceStatus(ctx, self);
    }

    private static int executeRaceStatusOther(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.player_offline"));
            return 0;
        }
        return printRaceStatus(ctx, target);
    }

    /**
     * Sends three lines: global mode, join-random and chance; the target's name, race flag and
     * whether ShifterGate lets them morph; then a help line. A player without the capability shows
     * no_flag rather than an error. The chance uses Locale.ROOT, so 0.5 is always shown as "0.50"
     * with a dot.
     */
    private static int printRaceStatus(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        IMorphCapability cap = target.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        Component mode = Component.m_237115_(ShifterGate.modeOn()
            ? "morph.command.state.on" : "morph.command.state.off");
        Component joinRandom = Component.m_237115_(ShifterGate.randomOnJoin()
            ? "morph.command.state.on" : "morph.command.state.off");

        Component flag;
        if (cap == null) {
            flag = Component.m_237115_("morph.command.race.no_flag");
        } else if (!cap.isShifterDecided()) {
            flag = Component.m_237115_("morph.command.race.undecided");
        } else {
            flag = Component.m_237115_(cap.isShifter()
                ? "morph.command.race.tag_shifter" : "morph.command.race.tag_normal");
        }
        Component allowed = Component.m_237115_(ShifterGate.canMorph(target)
            ? "morph.command.race.can_morph" : "morph.command.race.cannot_morph");

        ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.race.status_line1",
            mode, joinRandom, String.format(Locale.ROOT, "%.2f", ShifterGate.chance())), false);
        ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.race.status_line2",
            target.m_7755_().getString(), flag, allowed), false);
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.race.help"), false);
        return 1;
    }

    private static int executeRaceSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.player_offline"));
            return 0;
        }
        // The value is lower-cased here for the bad_value echo; parseRaceValue trims and
        // lower-cases again on its own.
        String raw = StringArgumentType.getString(ctx, "value").trim().toLowerCase(Locale.ROOT);
        Boolean value = parseRaceValue(raw);
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.race.bad_value", raw));
            return 0;
        }
        applyRace(target, value, ctx);
        return 1;
    }

    private static int executeRaceRandomPlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.player_offline"));
            return 0;
        }
        // The roll feeds a random number drawn through the target and the configured chance into
        // ShifterPolicy.roll. Unlike the random command without a player, this overrides a player
        // whose race is already decided.
        boolean shifter = ShifterPolicy.roll(target.m_217043_().m_188500_(), ShifterGate.chance());
        applyRace(target, shifter, ctx);
        return 1;
    }

    private static int executeRaceRandomUndecided(CommandContext<CommandSourceStack> ctx) {
        int granted = 0;
        int none = 0;
        int skipped = 0;
        // Only online players are visited. Players without the capability are skipped and counted
        // nowhere; decided players are counted as skipped. Example: five online, one without
        // capability, two decided, two rolled (one shifter) gives the summary 1, 1, 2.
        for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            IMorphCapability cap = p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) {
                continue;
            }
            if (cap.isShifterDecided()) {
                skipped++;
                continue;
            }
            boolean shifter = ShifterPolicy.roll(p.m_217043_().m_188500_(), ShifterGate.chance());
            applyRace(p, shifter, ctx);
            if (shifter) {
                granted++;
            } else {
                none++;
            }
        }
        // The counters are copied into effectively final locals because the feedback lambda cannot
        // capture the loop's changing variables.
        final int g = granted, n = none, s = skipped;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.race.random_summary", g, n, s), true);
        return 1;
    }

    private static int executeRaceAuto(CommandContext<CommandSourceStack> ctx) {
        // parseOnOff accepts on, off, true, false, yes, no, 1 and 0; enable or disable are
        // rejected here even though the toggleValue handlers accept them.
        Boolean on = parseOnOff(StringArgumentType.getString(ctx, "value"));
        if (on == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.onoff_bad"));
            return 0;
        }
        // Sets SHIFTER_RANDOM_ON_JOIN and saves it at once; the audit line logs the parsed
        // Boolean.
        Config.SHIFTER_RANDOM_ON_JOIN.set(on);
        Config.save();
        LOGGER.info("[Morph][audit] race auto: actor={} value={}",
            actorName(ctx.getSource()), on);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.race.auto",
            Component.m_237115_(on ? "morph.command.state.on" : "morph.command.state.off")), true);
        return 1;
    }

    private static int executeRaceChance(CommandContext<CommandSourceStack> ctx) {
        // Brigadier already bounds the value to 0.0..1.0, and ShifterPolicy.clampChance is applied
        // before storing. The echo reads ShifterGate.chance() after the save, so it shows the
        // effective value; at 0.0 it is printed as "0.00" and the chance_off_note is appended.
        double value = DoubleArgumentType.getDouble(ctx, "value");
        Config.SHIFTER_RANDOM_CHANCE.set(ShifterPolicy.clampChance(value));
        Config.save();
        LOGGER.info("[Morph][audit] race chance: actor={} value={}",
            actorName(ctx.getSource()), Config.SHIFTER_RANDOM_CHANCE.get());
        double now = ShifterGate.chance();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.race.chance",
            String.format(Locale.ROOT, "%.2f", now),
            now <= 0.0 ? Component.m_237115_("morph.command.race.chance_off_note") : Component.m_237119_()), true);
        return 1;
    }

    private static int executeRaceMode(CommandContext<CommandSourceStack> ctx) {
        Boolean on = parseOnOff(StringArgumentType.getString(ctx, "value"));
        if (on == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.onoff_bad"));
            return 0;
        }
        (ShifterGate.singleplayerContext() ? Config.SHIFTER_ONLY_SINGLEPLAYER : Config.SHIFTER_ONLY).set(on);
        Config.save();
        LOGGER.info("[Morph][audit] race mode: actor={} value={}",
            actorName(ctx.getSource()), on);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.race.mode",
            Component.m_237115_(on ? "morph.command.race.mode_on" : "morph.command.race.mode_off")), true);
        return 1;
    }

    /**
     * Accepts on/true/yes/1 and off/false/no/0 after trimming and lower-casing. Unlike
     * toggleValue it rejects enable/disable. Null input is treated as blank and yields null.
     */
    private static Boolean parseOnOff(String raw) {
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "on", "true", "yes", "1" -> Boolean.TRUE;
            case "off", "false", "no", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Accepts several spellings, including ASCII and accented forms of the same words. Example: "
     * Shifter " becomes "shifter" and gives true; "maybe" gives null, and executeRaceSet answers
     * with bad_value.
     */
    private static Boolean parseRaceValue(String raw) {
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "shifter", "shifters", "on", "donusen", "dönüşen", "true", "yes", "1" -> Boolean.TRUE;
            case "normal", "off", "hayir", "hayır", "false", "no", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    private static String actorName(CommandSourceStack src) {
        try {
            // Any throwable from the source lookup yields "server", so audit logging can never
            // break the command that triggered it.
            return src.m_81368_();
        } catch (Throwable ignored) {
            return "server";
        }
    }

    private static void applyRace(ServerPlayer target, boolean shifter,
                                  CommandContext<CommandSourceStack> ctx) {
        // Without the capability nothing is changed; the caller is told no_data and the target
        // receives no message.
        IMorphCapability cap = target.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.race.no_data"));
            return;
        }
        // The flag is set and synced before the morph is cleared, so the target's client already
        // knows they are normal when the clear arrives. Only a change to normal clears the morph;
        // becoming a shifter leaves the current form alone.
        ShifterGate.setShifter(cap, shifter);
        ShifterGate.syncTo(target, cap);
        if (!shifter) {
            clearMorphOf(target, cap);
        }
        // Notify the target player.
        target.m_5661_(Component.m_237115_(shifter ? "morph.race.became" : "morph.race.removed"), false);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.command.race.set_result",
            target.m_7755_().getString(),
            Component.m_237115_(shifter ? "morph.command.race.tag_shifter" : "morph.command.race.tag_normal")), true);
        LOGGER.info("[Morph][audit] race set: actor={} target={} value={}",
            actorName(ctx.getSource()), target.m_7755_().getString(), shifter ? "shifter" : "normal");
    }

    private static void clearMorphOf(ServerPlayer target, IMorphCapability cap) {
        // Nothing is sent when neither a mob morph nor a player morph is active, so demoting an
        // unmorphed player causes no packet or log line.
        if (cap.getCurrentMorph() == null && cap.getCurrentPlayerMorph() == null) {
            return;
        }
        SyncMorphPacket.clearMorphAuthoritative(target);
        LOGGER.info("[Morph] donusen kaldirildi, morph temizlendi: {}", target.m_7755_().getString());
    }

    /**
     * Order of checks: target, "player" forms, blank text, word parsing, registry lookup, disabled
     * list, belt-shifter unlock rule, cancellable MorphEvent.Morph, then the capability change.
     * Any exception ends in morph.command.error with its message.
     */
    private static int executeTransform(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            String id = StringArgumentType.getString(ctx, "mob");
            
            // Exactly "player" in any case clears the current morph through executeTransformPlayer
            // instead of naming a mob.
            if (id.equalsIgnoreCase("player")) {
                return executeTransformPlayer(ctx);
            }

            String idLower = id.toLowerCase(Locale.ROOT);
            // "player Steve" becomes the name "Steve"; the length test needs at least one
            // character after "player ".
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeTransformIntoPlayer(ctx, id.substring(7).trim());
            }

            if (id == null || id.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            // Parse baby / variant
            String[] parts = id.trim().split("\\s+");
            String mobId = parts[0];
            boolean tempIsBaby = false;
            String tempVariantId = null;

            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].toLowerCase(Locale.ROOT);
                if (part.equals("baby")) {
                    tempIsBaby = true;
                } else if (part.startsWith("v=")) {
                    tempVariantId = part.substring(2);
                }
            }
            
            final boolean isBaby = tempIsBaby;
            final String variantId = tempVariantId;

            EntityType<?> type = resolveEntityType(mobId).orElse(null);

            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            // The disabled check uses the registry key of the resolved type, so "zombie" and
            // "minecraft:zombie" are checked against the same full id.
            String fullMobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
            if (Config.isMobDisabled(fullMobId)) {
                ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.cannot_morph"), false);
                return 0;
            }

            // Belt shifters may only morph into mobs they have unlocked.
            if (ShifterGate.role(player) == ShifterGate.Role.BELT_SHIFTER) {
                IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                if (cap == null || !cap.hasUnlocked(type)) {
                    ctx.getSource().m_81352_(Component.m_237115_("morph.command.belt_only_unlocked"));
                    return 0;
                }
            }

            MorphEvent.Morph morphEvent = new MorphEvent.Morph(player, type);
            // A cancelled event ends the command with 0 and no message to the caller.
            if (MinecraftForge.EVENT_BUS.post(morphEvent)) {
                return 0;
            }

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Variant NBT for baby/variant morphs
                CompoundTag variantNbt = new CompoundTag();
                // Example: "baby v=2" gives IsBaby true and Variant stored as the integer 2;
                // "v=red" fails the integer parse and is stored as the string "red".
                if (isBaby) variantNbt.m_128379_("IsBaby", true);
                if (variantId != null && !variantId.isEmpty()) {
                    try { variantNbt.m_128405_("Variant", Integer.parseInt(variantId)); }
                    catch (NumberFormatException e) { variantNbt.m_128359_("Variant", variantId); }
                }

                MorphVariant createdVariant = null;
                // A variant is made whenever "baby" or any v= word appears; "v=" with nothing
                // after it still takes this path but adds no Variant tag. The plain path unlocks
                // only the base type and does not touch the current variant.
                if (isBaby || variantId != null) {
                    createdVariant = new MorphVariant(type, variantNbt);
                    cap.unlockVariant(createdVariant);
                    cap.setCurrentVariant(createdVariant);
                } else {
                    if (!cap.hasUnlocked(type)) { cap.unlock(type); }
                }

                cap.setCurrentMorph(type);

                // The morph packet carries the variant when one was made, otherwise the bare type,
                // and goes to the player and everyone tracking them.
                if (createdVariant != null) {
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new SyncMorphPacket(player.m_19879_(), player.m_20148_(), createdVariant)
                    );
                } else {
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new SyncMorphPacket(player.m_19879_(), player.m_20148_(), type)
                    );
                }

                if (player.f_8906_ != null) {
                    // The unlocked-list packet goes only to the player, and only when f_8906_ is
                    // non-null.
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                }

                // Apply morph attributes/effects immediately
                MorphAttributeHandler.applyMorphImmediately(player);
            });

            // The suffix uses the text as typed, not the resolved full id: "zombie baby v=2" is
            // reported as "zombie [Baby] [v=2]".
            String suffix = (isBaby ? " [Baby]" : "")
                          + (variantId != null ? " [v=" + variantId + "]" : "");
            ctx.getSource().m_288197_(() -> 
                Component.m_237110_("morph.command.transform_success", mobId + suffix), 
                false
            );
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeTransformPlayer(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            // A one-element array lets the capability lambda report back; without the capability
            // no message is sent, though 1 is still returned.
            final boolean[] success = {false};
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                SyncMorphPacket.clearMorphAuthoritative(player);
                success[0] = true;
            });
            
            if (success[0]) {
                ctx.getSource().m_288197_(() ->
                    Component.m_237115_("morph.command.transform_player_success"),
                    false
                );
            }
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeTransformIntoPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            
            // An online name is applied at once with the target's own profile. Otherwise the
            // lookup runs in the background and 1 is returned before its outcome is known; success
            // or failure then reaches the player through their own messages.
            ServerPlayer target = findOnlinePlayer(ctx, targetName);

            if (target != null) {
                applyPlayerMorph(player, target.m_20148_(), target.m_7755_().getString(), target.m_36316_());
                player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
                ctx.getSource().m_288197_(() -> 
                    Component.m_237110_("morph.command.player_transform_success", target.m_7755_().getString()),
                    false
                );
                return 1;
            }

            lookupOfflineAsync(player, targetName, true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeTransformPlayerNamed(CommandContext<CommandSourceStack> ctx) {
        return executeTransformIntoPlayer(ctx, StringArgumentType.getString(ctx, "name"));
    }

    /**
     * Trimmed and compared case-insensitively against full names, so "steve" finds "Steve" but
     * "ste" finds nobody; the first match in the server's player list wins.
     */
    private static ServerPlayer findOnlinePlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        if (targetName == null || targetName.trim().isEmpty()) return null;
        String targetLower = targetName.trim().toLowerCase(Locale.ROOT);
        for (ServerPlayer online : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            if (online.m_7755_().getString().toLowerCase(Locale.ROOT).equals(targetLower)) {
                return online;
            }
        }
        return null;
    }

    /** Cached profile lookup with a 30-minute TTL — returns null on miss/expiry. */
    private static CachedProfile getCachedProfile(String name) {
        // Keys are lower-cased, so a profile cached for "Steve" also answers "STEVE". A stale
        // entry is removed on this read and reported as a miss.
        String key = name.toLowerCase(Locale.ROOT);
        CachedProfile c = PROFILE_CACHE.get(key);
        if (c == null) return null;
        if (System.currentTimeMillis() - c.at() > PROFILE_TTL_MS) {
            PROFILE_CACHE.remove(key);
            return null;
        }
        return c;
    }

    private static void putCachedProfile(String name, UUID uuid, GameProfile profile) {
        // Cap the cache size by clearing it when full.
        if (PROFILE_CACHE.size() >= PROFILE_CACHE_MAX) {
            PROFILE_CACHE.clear();
        }
        // A newer entry for the same lower-case name replaces the old one and restarts its
        // 30-minute age.
        PROFILE_CACHE.put(name.toLowerCase(Locale.ROOT),
            new CachedProfile(uuid, profile, System.currentTimeMillis()));
    }

    /**
     * at is the System.currentTimeMillis() value at insertion, used only for the TTL check.
     */
    private record CachedProfile(UUID uuid, GameProfile profile, long at) {}

    /**
     * morphNow chooses the final step: true morphs the player into the found profile, false only
     * adds it to the morph menu. Order: reject blank names, apply the per-player cooldown,
     * announce the lookup, then cache, offline-only mode, or the async web lookup.
     */
    private static void lookupOfflineAsync(ServerPlayer player, String targetName, boolean morphNow) {
        if (targetName == null || targetName.trim().isEmpty()) {
            player.m_5661_(Component.m_237115_("morph.command.invalid_mob_id"), true);
            return;
        }

        // Per-player throttle: 2 s between lookups.
        long now = System.currentTimeMillis();
        Long last = LAST_LOOKUP_MS.get(player.m_20148_());
        if (last != null && (now - last) < LOOKUP_COOLDOWN_MS) {
            player.m_5661_(Component.m_237115_("morph.command.lookup_wait"), true);
            return;
        }
        // The timestamp is stored before the cache check, so even a request answered from cache
        // starts the two-second wait.
        LAST_LOOKUP_MS.put(player.m_20148_(), now);

        String cleanName = targetName.trim();
        player.m_5661_(Component.m_237110_("morph.command.lookup", cleanName), true);

        // Cache hit — apply immediately without touching the network.
        CachedProfile cached = getCachedProfile(cleanName);
        // A cache hit is applied on the calling thread at once and does not refresh the entry's
        // age.
        if (cached != null) {
            applyLookupResult(player, cleanName, morphNow, cached.uuid(), cached.profile());
            return;
        }

        if (!Config.ONLINE_PLAYER_LOOKUP.get()) {
            // With online lookup switched off, the UUID is derived from the name as typed, and
            // this result is not cached. offlineUUID is case-sensitive, so "Steve" and "steve"
            // give different UUIDs.
            UUID offline = offlineUUID(cleanName);
            applyLookupResult(player, cleanName, morphNow, offline,
                new GameProfile(offline, cleanName));
            return;
        }

        // Runs on the default async pool, off the server thread. The result is a two-element array
        // holding the UUID and the profile. A failed or empty Mojang lookup falls back to the
        // offline UUID with a bare profile; null is returned only if that fallback also throws.
        CompletableFuture.supplyAsync(() -> {
            try {
                UUID uuid = fetchUUIDFromMojang(cleanName);
                if (uuid == null) {
                    LOGGER.info("Mojang UUID not found for {}, using offline UUID", cleanName);
                    UUID offline = offlineUUID(cleanName);
                    return new Object[]{offline, new GameProfile(offline, cleanName)};
                }
                LOGGER.info("Mojang UUID found: {} for {}", uuid, cleanName);
                GameProfile profile = fetchProfileFromSession(uuid);
                LOGGER.info("Session profile fetched for {}: properties={}", cleanName, profile.getProperties().containsKey("textures"));
                return new Object[]{uuid, profile};
            } catch (Exception e) {
                LOGGER.error("Player morph lookup failed for: {}", cleanName, e);
                try {
                    UUID offline = offlineUUID(cleanName);
                    return new Object[]{offline, new GameProfile(offline, cleanName)};
                } catch (Exception e2) { return null; }
            }
        }).thenAccept(result -> {
            // The callback may run on a pool thread, so the capability change is handed to
            // server.execute to run on the server thread.
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            server.execute(() -> {
                // Both player checks run on the server thread before any state is touched; either
                // one ends the callback quietly without a message.
                if (player.m_213877_() || player.f_8906_ == null) return;
                if (result == null) {
                    player.m_5661_(Component.m_237110_("morph.command.player_not_found", cleanName), true);
                    return;
                }
                UUID uuid = (UUID) result[0];
                GameProfile profile = (GameProfile) result[1];
                // Fallback offline profiles are cached too, so a failed web lookup keeps answering
                // that name with the offline UUID until the entry expires after 30 minutes.
                putCachedProfile(cleanName, uuid, profile);
                applyLookupResult(player, cleanName, morphNow, uuid, profile);
            });
        });
    }

    private static void applyLookupResult(ServerPlayer player, String cleanName, boolean morphNow,
                                          UUID uuid, GameProfile profile) {
        // Any exception while applying is logged and shown to the player as player_not_found, the
        // same text as a failed lookup.
        try {
            if (morphNow) {
                applyPlayerMorph(player, uuid, cleanName, profile);
                player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
                player.m_5661_(Component.m_237110_("morph.command.player_transform_success", cleanName), true);
            } else {
                addPlayerMorphToMenu(player, cleanName, uuid, profile);
            }
        } catch (Exception e) {
            LOGGER.error("Player morph apply failed for: {}", cleanName, e);
            player.m_5661_(Component.m_237110_("morph.command.player_not_found", cleanName), true);
        }
    }

    /**
     * Scan nearby MCA villagers and unlock a morph variant of each one.
     */
    private static int executeMcaAdd(CommandContext<CommandSourceStack> ctx, int radius) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }

            List<String> added = new ArrayList<>();
            int[] total = {0};
            List<Entity> villagers = McaSupport.scanNearby(player.m_284548_(), player.m_20182_(), radius);
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (Entity villager : villagers) {
                    MorphVariant variant = McaSupport.variantFrom(villager);
                    if (variant == null) continue;
                    total[0]++;
                    if (!cap.hasUnlockedVariant(variant)) {
                        cap.unlockVariant(variant);
                        added.add(variant.getDisplayName());
                    } else {
                        cap.unlockVariant(variant);
                    }
                    if (!cap.hasUnlocked(villager.m_6095_())) {
                        cap.unlock(villager.m_6095_());
                    }
                }
                // One sync after the loop, sent even when nothing new was unlocked.
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
            });

            // A zero total still follows the sync above, but it is reported with the radius used
            // and returns 0.
            if (total[0] == 0) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.mca.none_found_radius", radius));
                return 0;
            }

            // Names are joined with the separator literal for display; an empty list is reported
            // with add_none_new instead.
            String summary = String.join("§7, §f", added);
            int totalCount = total[0];
            Component addDetail = added.isEmpty()
                ? Component.m_237115_("morph.command.mca.add_none_new")
                : Component.m_237110_("morph.command.mca.add_new_list", summary);
            ctx.getSource().m_288197_(() -> 
                Component.m_237110_("morph.command.mca.add_success", totalCount, addDetail),
                false
            );
            player.m_5496_(SoundEvents.f_12509_, 0.8F, 1.0F);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * /morph mca add name <text> — unlocks every MCA villager within 256 blocks
     * whose name contains the text.
     */
    private static int executeMcaAddName(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }
            // Matching is a case-insensitive substring test on the display name, within a fixed
            // 256-block scan.
            String text = StringArgumentType.getString(ctx, "text")
                .trim().toLowerCase(java.util.Locale.ROOT);

            List<String> added = new ArrayList<>();
            int[] found = {0};
            List<Entity> villagers = McaSupport.scanNearby(player.m_284548_(), player.m_20182_(), 256.0);
            Set<String> seen = new java.util.HashSet<>();

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (Entity villager : villagers) {
                    String name = McaSupport.displayNameOf(villager).toLowerCase(java.util.Locale.ROOT);
                    if (!name.contains(text)) continue;
                    // seen keys on the entity UUID, so a villager the scan returns twice is
                    // counted once. The check comes before variantFrom, so a skipped duplicate
                    // never reaches the capability.
                    if (!seen.add(villager.m_20148_().toString())) continue;
                    MorphVariant variant = McaSupport.variantFrom(villager);
                    if (variant == null) continue;
                    found[0]++;
                    // isNew is read before unlockVariant, since afterwards the variant would
                    // always count as unlocked.
                    boolean isNew = !cap.hasUnlockedVariant(variant);
                    cap.unlockVariant(variant);
                    if (!cap.hasUnlocked(villager.m_6095_())) {
                        cap.unlock(villager.m_6095_());
                    }
                    if (isNew) {
                        added.add(variant.getDisplayName());
                    }
                }
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
            });

            if (found[0] == 0) {
                ctx.getSource().m_81352_(
                    Component.m_237110_("morph.command.mca.name_none", text));
                return 0;
            }
            int count = found[0];
            // Reports the number of matched villagers and how many of them were new.
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                "morph.command.mca.matched", count, added.size()), false);
            player.m_5496_(SoundEvents.f_12509_, 0.8F, 1.0F);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * List every unlocked MCA villager variant with its UUID.
     */
    private static int executeMcaList(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            StringBuilder sb = new StringBuilder(Component.m_237115_("morph.command.mca.list_header").getString());
            int[] count = {0};
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (MorphVariant v : cap.getUnlockedVariants()) {
                    if (!McaSupport.isMcaVariantNbt(v.getNbtData())) continue;
                    count[0]++;
                    String uuid = v.getNbtData().m_128461_("McaUUID");
                    sb.append(Component.m_237110_("morph.command.mca.list_entry",
                        count[0], v.getDisplayName(), v.getType().m_20676_().getString(), uuid
                    ).getString());
                }
            });
            if (count[0] == 0) {
                ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.mca.list_empty"), false);
                return 0;
            }
            sb.append(Component.m_237115_("morph.command.mca.list_footer").getString());
            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * /morph mca identity — reports the player's current MCA identity.
     */
    private static int executeMcaIdentity(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }
            // The identity is refreshed before it is described, so the report reflects the current
            // state rather than a stale one.
            McaSupport.refreshIdentity(player);
            String desc = McaSupport.identityDescribe(player.m_284548_(), player.m_20148_());
            // No identity is a normal outcome, reported with identity_inactive and success 1.
            if (desc == null) {
                ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.mca.identity_inactive"), false);
                return 1;
            }
            // Readability: append the player's name next to the plain UUID in the report.
            String label = desc;
            // When the identity is another player, their UUID in the text gets the name appended:
            // an online player is tried first, then a profile lookup through the server; any
            // failure leaves the name null and the text unchanged.
            if (McaSupport.isPlayerIdentity(player.m_20148_())) {
                java.util.UUID id = McaSupport.identityOf(player.m_20148_());
                String name = null;
                try {
                    ServerPlayer online = player.f_8924_.m_6846_().m_11259_(id);
                    if (online != null) name = online.m_36316_().getName();
                } catch (Throwable ignored) {
                }
                if (name == null) {
                    try {
                        var entry = player.f_8924_.m_129927_() != null
                            ? player.f_8924_.m_129927_().m_11002_(id)
                            : java.util.Optional.<GameProfile>empty();
                        if (entry.isPresent()) name = entry.get().getName();
                    } catch (Throwable ignored) {
                    }
                }
                if (name != null) {
                    // replace swaps every occurrence of the UUID string in the description, not
                    // only the first.
                    label = label.replace(id.toString(), id + " §7(" + name + ")");
                }
            }
            final String out = label;
            ctx.getSource().m_288197_(
                () -> Component.m_237110_("morph.command.mca.identity_active", out), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** The looked-at MCA villager, otherwise the nearest one within 24 blocks. */
    private static Entity findMcaVillager(ServerPlayer player) {
        try {
            // A villager along the view ray within 8.0, up to the first block, is tried first. An
            // exception or no such villager falls through to the nearest villager within 24.0.
            HitResult hit = player.m_19907_(8.0, 0.0f, false);
            Vec3 eye = player.m_146892_();
            Vec3 end = hit.m_82450_();
            AABB box = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0);
            EntityHitResult ehr = ProjectileUtil.m_37287_(player, eye, end, box,
                e -> McaSupport.isMcaVillager(e), eye.m_82557_(end));
            if (ehr != null) {
                return ehr.m_82443_();
            }
        } catch (Throwable ignored) {
        }
        // Reached when the ray test finds nothing or throws; the result may still be null, which
        // callers report as no villager nearby.
        return McaSupport.nearestMcaVillager(player, 24.0);
    }

    /**
     * /morph mca status — relationship report for the looked-at or nearest MCA villager.
     */
    private static int executeMcaStatus(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }
            // Same order as identity and hearts: refresh the identity, then find the villager,
            // then build the report.
            McaSupport.refreshIdentity(player);
            Entity villager = findMcaVillager(player);
            if (villager == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.no_villager_close"));
                return 0;
            }

            String report = McaSupport.relationshipReport(player, villager);
            // The report is split on newlines and each line goes out separately through the
            // report_line key.
            for (String line : report.split("\n")) {
                final String out = line;
                ctx.getSource().m_288197_(
                    () -> Component.m_237110_("morph.command.mca.report_line", out), false);
            }
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * /morph mca hearts <0-100> — sets the player's identity hearts with the
     * looked-at or nearest MCA villager and reports the value before and after.
     */
    private static int executeMcaHearts(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }
            McaSupport.refreshIdentity(player);
            Entity villager = findMcaVillager(player);
            if (villager == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.no_villager"));
                return 0;
            }
            // Brigadier limits the amount to 0..100. before and after are both read through
            // identityHearts, so the message shows the value read back after setting, not the
            // requested amount.
            int target = IntegerArgumentType.getInteger(ctx, "amount");
            int before = McaSupport.identityHearts(player, villager);
            boolean ok = McaSupport.setIdentityHearts(player, villager, target);
            // A false result from setIdentityHearts ends with hearts_failed and no audit line.
            if (!ok) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.hearts_failed"));
                return 0;
            }
            int after = McaSupport.identityHearts(player, villager);
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                "morph.command.mca.hearts_set", before, after, McaSupport.displayNameOf(villager)), false);
            LOGGER.info("[Morph][audit] mca hearts: actor={} target={} npc={} before={} after={}",
                actorName(ctx.getSource()), player.m_7755_().getString(),
                McaSupport.displayNameOf(villager), before, after);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** Remove every unlocked MCA entry from the caller's morph capability. */
    private static int executeMcaClear(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            int[] removed = {0};
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Whether the current variant is an MCA one is read before removal, because
                // removing it from the set would leave no way to tell afterwards.
                MorphVariant current = cap.getCurrentVariant();
                boolean currentIsMca = current != null && McaSupport.isMcaVariantNbt(current.getNbtData());

                // Copy to avoid ConcurrentModification on Set iteration/removal.
                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (McaSupport.isMcaVariantNbt(v.getNbtData())) {
                        cap.removeUnlockedVariant(v);
                        removed[0]++;
                    }
                }

                // The current morph is cleared only when it was an MCA variant, so an unrelated
                // active morph survives.
                if (currentIsMca) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }
                // The sync and attribute refresh run even when nothing was removed; a zero count
                // is then reported with nothing_to_remove and 0.
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
                MorphAttributeHandler.applyMorphImmediately(player);
            });

            int count = removed[0];
            if (count == 0) {
                ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.mca.nothing_to_remove"), false);
                return 0;
            }
            ctx.getSource().m_288197_(() ->
                Component.m_237110_("morph.command.mca.removed", count),
                false
            );
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Unlock and immediately morph into the MCA villager whose name matches the
     * given pattern (case-insensitive substring).
     */
    private static int executeMcaTransform(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.mca.not_loaded"));
                return 0;
            }

            // Matching is a case-insensitive substring test on display names.
            String text = StringArgumentType.getString(ctx, "text").trim().toLowerCase(java.util.Locale.ROOT);

            // Search already-unlocked MCA variants first.
            final MorphVariant[] match = {null};
            // Already-unlocked MCA variants are searched first, so a variant owned by the player
            // wins over a villager standing nearby with a matching name.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (MorphVariant v : cap.getUnlockedVariants()) {
                    if (McaSupport.isMcaVariantNbt(v.getNbtData())) {
                        if (v.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(text)) {
                            match[0] = v;
                            break;
                        }
                    }
                }
            });

            // Otherwise take the first nearby villager whose name matches.
            if (match[0] == null) {
                // The loop stops at the first name match even when variantFrom returns null for
                // it, in which case transform_none follows.
                for (Entity villager : McaSupport.scanNearby(player.m_284548_(), player.m_20182_(), 256.0)) {
                    String name = McaSupport.displayNameOf(villager).toLowerCase(java.util.Locale.ROOT);
                    if (name.contains(text)) {
                        match[0] = McaSupport.variantFrom(villager);
                        break;
                    }
                }
            }

            if (match[0] == null) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.mca.transform_none", text));
                return 0;
            }

            MorphVariant variant = match[0];
            // The match is unlocked again and made current, then sent to trackers and self,
            // followed by the unlocked list and the attribute refresh.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                cap.unlockVariant(variant);
                cap.setCurrentVariant(variant);
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new SyncMorphPacket(player.m_19879_(), player.m_20148_(), variant)
                );
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
                MorphAttributeHandler.applyMorphImmediately(player);
            });
            player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
            ctx.getSource().m_288197_(() ->
                Component.m_237110_("morph.command.mca.transform_success", variant.getDisplayName()),
                false
            );
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** Add an online/offline player morph purely to the unlocked menu. */
    private static void addPlayerMorphToMenu(ServerPlayer player, String targetName, UUID targetUUID, GameProfile targetProfile) {
        // Whether an entry counts as already present depends on PlayerMorphData equality; a new
        // entry is synced and confirmed, an existing one gets menu_add_already and no packet.
        PlayerMorphData data = new PlayerMorphData(targetUUID, targetName);
        data.setGameProfile(targetProfile);
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (!cap.getUnlockedPlayerMorphs().contains(data)) {
                cap.unlockPlayer(data);
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
                player.m_5661_(Component.m_237110_("morph.command.menu_add_success", targetName), true);
            } else {
                player.m_5661_(Component.m_237110_("morph.command.menu_add_already", targetName), true);
            }
        });
    }

    private static void applyPlayerMorph(ServerPlayer player, UUID targetUUID, String targetDisplayName, GameProfile targetProfile) {
        // Order: unlock the player morph, make it current, register it with
        // SecurityCraftIdentityStore, then send the morph to trackers and self and the unlocked
        // list to the player alone. Without the capability nothing happens, though callers still
        // report success.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            PlayerMorphData data = new PlayerMorphData(targetUUID, targetDisplayName);
            data.setGameProfile(targetProfile);

            cap.unlockPlayer(data);
            cap.setCurrentPlayerMorph(data);
            // Register the morphed identity with the SecurityCraft identity store.
            SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(), data);
            NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new SyncMorphPacket(player.m_19879_(), player.m_20148_(), data)
            );
            NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
            );
        });
    }

    private static int executeMenuDel(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            String id = StringArgumentType.getString(ctx, "mob");
            // Exact word "all" clears the whole menu; "all <modid>"
            // removes only the chosen mod's morphs.
            String allLower = id.trim().toLowerCase(Locale.ROOT);
            if (allLower.equals("all")) {
                return executeMenuDelAll(ctx);
            }
            if (allLower.startsWith("all ")) {
                String query = id.trim().substring(4).trim();
                return query.isEmpty() ? executeMenuDelAll(ctx) : removeAllMods(ctx, query);
            }

            String idLower = id.toLowerCase(Locale.ROOT);
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeMenuDelPlayer(ctx, id.substring(7).trim());
            }

            // Unlike executeMenuAdd, the whole text goes to resolveEntityType with no baby or v=
            // parsing, so "zombie baby" is not resolved as a mob here.
            EntityType<?> type = resolveEntityType(id).orElse(null);

            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // The current morph is cleared only when it is this exact type. Only the base
                // unlock is removed; variants of the type stay in the menu.
                if (cap.getCurrentMorph() == type) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }
                cap.removeUnlocked(type);
                if (player.f_8906_ != null) {
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                }

                MorphAttributeHandler.applyMorphImmediately(player);
            });

            // The success message is sent even when the type was never unlocked.
            ctx.getSource().m_288197_(() -> 
                Component.m_237110_("morph.command.menu_del_success", id), 
                false
            );
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeMenuAdd(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            String id = StringArgumentType.getString(ctx, "mob");
            // "all" and "all <mod>" are routed before the blank check; a blank query after "all"
            // means every mod.
            String allLower = id.trim().toLowerCase(Locale.ROOT);
            if (allLower.equals("all")) {
                return executeMenuAddAll(ctx);
            }
            if (allLower.startsWith("all ")) {
                String query = id.trim().substring(4).trim();
                return query.isEmpty() ? executeMenuAddAll(ctx) : addAllMatching(ctx, query);
            }

            if (id == null || id.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            String idLower = id.toLowerCase(Locale.ROOT);
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeMenuAddPlayer(ctx, id.substring(7).trim());
            }

            // Support variant keywords (e.g. "minecraft:zombie baby" or "minecraft:cow v=1")
            String[] parts = id.trim().split("\\s+");
            String mobId = parts[0];
            boolean tempIsBaby = false;
            String tempVariantId = null;

            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].toLowerCase(Locale.ROOT);
                if (part.equals("baby")) {
                    tempIsBaby = true;
                } else if (part.startsWith("v=")) {
                    tempVariantId = part.substring(2);
                }
            }
            
            final boolean isBaby = tempIsBaby;
            final String variantId = tempVariantId;

            // Cobblemon species (cobblemon:<species>)
            if (mobId.toLowerCase(Locale.ROOT).startsWith("cobblemon:")) {
                return executeMenuAddCobblemon(ctx, mobId);
            }

            EntityType<?> type = resolveEntityType(mobId).orElse(null);

            // The type checked against EntityType.f_20532_ is rejected with the same
            // invalid_mob_id message as an unknown id.
            if (type == null || type == EntityType.f_20532_) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            // Success and "already" are both reported inside the lambda, and the method returns 1
            // either way.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                CompoundTag variantNbt = new CompoundTag();
                if (isBaby) variantNbt.m_128379_("IsBaby", true);
                if (variantId != null && !variantId.isEmpty()) {
                    try { variantNbt.m_128405_("Variant", Integer.parseInt(variantId)); }
                    catch (NumberFormatException e) { variantNbt.m_128359_("Variant", variantId); }
                }

                // No baby/variant requested: unlock the base mob type.
                if (!isBaby && variantId == null) {
                    if (!cap.hasUnlocked(type)) {
                        cap.unlock(type);
                        NetworkHandler.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                        );
                        ctx.getSource().m_288197_(() ->
                            Component.m_237110_("morph.command.menu_add_success", mobId),
                            false
                        );
                    } else {
                        ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                    }
                } else {
                    // Variant requested -> unlock only the variant
                    MorphVariant variant = new MorphVariant(type, variantNbt);
                    // Whether the variant counts as already unlocked depends on MorphVariant
                    // equality over its type and NBT; the base type is not unlocked on this path.
                    if (!cap.hasUnlockedVariant(variant)) {
                        cap.unlockVariant(variant);
                        NetworkHandler.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                        );
                        String suffix = (isBaby ? " [Baby]" : "")
                                      + (variantId != null ? " [v=" + variantId + "]" : "");
                        ctx.getSource().m_288197_(() ->
                            Component.m_237110_("morph.command.menu_add_success", mobId + suffix),
                            false
                        );
                    } else {
                        ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                    }
                }
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeMenuDelPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (targetName == null || targetName.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            String clean = targetName.trim();
            boolean[] removed = {false};
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // The current player morph is cleared when its name matches, before the list is
                // searched, so it is cleared even if no list entry is removed.
                PlayerMorphData current = cap.getCurrentPlayerMorph();
                if (current != null && current.getPlayerName().equalsIgnoreCase(clean)) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }

                // Every entry with a matching name is removed, so two saved profiles of the same
                // name (for example online and offline UUIDs) both go; the copy lets removal
                // happen during iteration.
                for (PlayerMorphData data : new ArrayList<>(cap.getUnlockedPlayerMorphs())) {
                    if (data.getPlayerName().equalsIgnoreCase(clean) && cap.removeUnlockedPlayer(data)) {
                        removed[0] = true;
                    }
                }

                if (removed[0]) {
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                    MorphAttributeHandler.applyMorphImmediately(player);
                }
            });

            if (removed[0]) {
                ctx.getSource().m_288197_(() ->
                    Component.m_237110_("morph.command.menu_del_success", clean),
                    false
                );
            } else {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.player_not_found", clean));
            }
            // Unlike executeMenuDel, this returns 0 and reports player_not_found when nothing was
            // removed.
            return removed[0] ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeMenuAddPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            if (targetName == null || targetName.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }
            
            // An online player is added with their live profile; otherwise lookupOfflineAsync runs
            // with morphNow false and the menu result is reported to the player later.
            ServerPlayer target = findOnlinePlayer(ctx, targetName);
            if (target != null) {
                addPlayerMorphToMenu(player, target.m_7755_().getString(), target.m_20148_(), target.m_36316_());
                return 1;
            }

            lookupOfflineAsync(player, targetName, false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Add a Cobblemon species to the menu as a variant of the Pokémon entity type.
     */
    private static int executeMenuAddCobblemon(CommandContext<CommandSourceStack> ctx, String mobId) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            // From executeMenuAdd the id already starts with cobblemon:, so the prefix step only
            // matters for input without a colon.
            String speciesId = mobId.trim().toLowerCase(Locale.ROOT);
            if (!speciesId.contains(":")) {
                speciesId = "cobblemon:" + speciesId;
            }

            // We need Cobblemon to exist and the species to exist too.

            if (!CobblemonSupport.isLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }
            if (!CobblemonSupport.isKnownSpecies(speciesId)) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            CompoundTag nbt = CobblemonSupport.buildVariantNbtFromSpecies(speciesId);
            if (nbt == null) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", "Cobblemon species NBT build failed"));
                return 0;
            }
            EntityType<?> type = CobblemonSupport.pokemonType();
            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }
            MorphVariant variant = new MorphVariant(type, nbt);

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // The base entity type is unlocked alongside a new variant, so the base morph also
                // appears in the menu. The "already" message echoes the id as typed.
                if (!cap.hasUnlockedVariant(variant)) {
                    cap.unlockVariant(variant);
                    if (!cap.hasUnlocked(type)) cap.unlock(type);
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                    ctx.getSource().m_288197_(
                        () -> Component.m_237110_("morph.command.menu_add_success", variant.getDisplayName()),
                        false
                    );
                } else {
                    ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                }
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeMenuDelAll(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            
            // Without the capability nothing is cleared, yet the success message and audit line
            // are still sent.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // 1. Clear the current morph
                SyncMorphPacket.clearMorphAuthoritative(player);

                // 2. Clear every unlocked morph, player morph and variant
                cap.clearUnlockedMorphs();
                cap.clearUnlockedPlayers();
                cap.clearUnlockedVariants();

                // 3. Sync the emptied menu
                if (player.f_8906_ != null) {
                    NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                }
                
                // 4. Reapply morph attributes
                MorphAttributeHandler.applyMorphImmediately(player);
            });

            ctx.getSource().m_288197_(() ->
                Component.m_237115_("morph.command.menu_del_all_success"),
                false
            );
            // Logged after the success message, so every bulk clear is recorded with the acting
            // source and the target player.
            LOGGER.info("[Morph][audit] menu del all: actor={} target={}",
                actorName(ctx.getSource()), player.m_7755_().getString());
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** menu add all — adds every eligible mob of every mod, with its variants. */
    private static int executeMenuAddAll(CommandContext<CommandSourceStack> ctx) {
        return addAllMatching(ctx, null);
    }

    /** menu add all <modid> — adds every eligible mob of the given mod. */
    private static int executeMenuAddAllMods(CommandContext<CommandSourceStack> ctx) {
        return addAllMatching(ctx, StringArgumentType.getString(ctx, "mod"));
    }

    /**
     * query == null means every mod; otherwise only mobs matching the mod query.
     */
    private static int addAllMatching(CommandContext<CommandSourceStack> ctx, String query) {
        // Order: resolve the target, reject an unknown mod query, do the bulk unlock, then report.
        // For a mod the message shows the label from modLabel, the number newly added and
        // MorphModFilter.count(query).
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            // A null query skips the check, because "every mod" cannot be unknown.
            if (query != null && MorphModFilter.count(query) == 0) {
                ctx.getSource().m_81352_(Component.m_237110_(
                    "morph.command.menu_mod_not_found", query.trim()));
                return 0;
            }

            // The level passed on comes from the command source and is used only by MorphDataCache
            // checks inside addAllFromMod.
            final int finalCount = addAllFromMod(player, query, ctx.getSource().m_81372_());
            if (query == null) {
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "morph.command.menu_add_all_success", finalCount), false);
            } else {
                String label = modLabel(query);
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "morph.command.menu_add_all_mod_success", label, finalCount, MorphModFilter.count(query)), false);
            }
            LOGGER.info("[Morph][audit] menu add all: actor={} target={} query={} added={}",
                actorName(ctx.getSource()), player.m_7755_().getString(),
                query == null ? "<all>" : query, finalCount);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Unlocks every eligible registry mob matching the query (null = every mod)
     * for the player, including the variants the mob supports.
     */
    static int addAllFromMod(ServerPlayer player, String query, Level level) {
        int[] count = {0};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            ForgeRegistries.ENTITY_TYPES.forEach(type -> {
                // Player entity morph olmamalı
                if (type == EntityType.f_20532_) return;
                // Alternative types (baby zombie vb.) base morph altında unlock edilir
                if (MorphVariant.normalizeMorphType(type) != type) return;
                // A non-null query keeps only types MorphModFilter.matches accepts; null lets
                // every mod through.
                if (query != null
                    && !MorphModFilter.matches(type, query)) return;

                // Disabled mobs are skipped by full registry id, the same id form executeTransform
                // checks.
                String fullId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
                if (Config.isMobDisabled(fullId)) return;

                // A type with no morph data, or whose data lookup throws, is skipped, so one
                // failing mod cannot stop the whole loop.
                try {
                    if (MorphDataCache.getData(type, level) == null) return;
                } catch (Exception ignored) { return; }

                if (!cap.hasUnlocked(type)) {
                    cap.unlock(type);
                    count[0]++;
                }

                // Unlock every variant too
                if (MorphVariant.supportsVariants(type)) {
                    // Variants are unlocked even when the base type was already unlocked, so a
                    // later run can still add variants that are missing.
                    for (MorphVariant v : MorphVariant.allVariantsFor(type)) {
                        if (!cap.hasUnlockedVariant(v)) {
                            cap.unlockVariant(v);
                            count[0]++;
                        }
                    }
                }
            });

            // A single sync after the whole registry pass rather than one per type.
            if (player.f_8906_ != null) {
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
            }

            MorphAttributeHandler.applyMorphImmediately(player);
        });

        return count[0];
    }

    /** menu del all <modid> — removes the given mod's unlocked morphs. */
    private static int executeMenuDelAllMods(CommandContext<CommandSourceStack> ctx) {
        return removeAllMods(ctx, StringArgumentType.getString(ctx, "mod"));
    }

    /**
     * Same flow as addAllMatching but removing: reject an unknown mod, call removeAllFromMod,
     * report the label and the count, write an audit line.
     */
    private static int removeAllMods(CommandContext<CommandSourceStack> ctx, String query) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            if (MorphModFilter.count(query) == 0) {
                ctx.getSource().m_81352_(Component.m_237110_(
                    "morph.command.menu_mod_not_found", query.trim()));
                return 0;
            }

            final int finalRemoved = removeAllFromMod(player, query);
            String label = modLabel(query);
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                "morph.command.menu_del_all_mod_success", label, finalRemoved), false);
            LOGGER.info("[Morph][audit] menu del all mod: actor={} target={} query={} removed={}",
                actorName(ctx.getSource()), player.m_7755_().getString(), query, finalRemoved);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Only types in the unlocked base set are visited; matching types are collected first, then
     * removed. For each, the current morph is cleared if it is that type, the base unlock is
     * removed, then every variant of that type. Example: one matching type with two variants gives
     * 3. Variants whose base type was never unlocked stay.
     */
    static int removeAllFromMod(ServerPlayer player, String query) {
        int[] removed = {0};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            List<EntityType<?>> doomed = new ArrayList<>();
            for (EntityType<?> type : new ArrayList<>(cap.getUnlockedMorphs())) {
                if (MorphModFilter.matches(type, query)) doomed.add(type);
            }
            for (EntityType<?> type : doomed) {
                if (cap.getCurrentMorph() == type) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }
                if (cap.removeUnlocked(type)) removed[0]++;
                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (v.getType() == type && cap.removeUnlockedVariant(v)) {
                        removed[0]++;
                    }
                }
            }
            if (player.f_8906_ != null) {
                NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
            }
            MorphAttributeHandler.applyMorphImmediately(player);
        });
        return removed[0];
    }

    /**
     * A query that normalizes to a known namespace is shown as that namespace; anything else is
     * shown trimmed as typed. Null gives "all".
     */
    private static String modLabel(String query) {
        String trimmed = query == null ? "all" : query.trim();
        String ns = MorphModFilter.normalize(trimmed);
        for (String candidate : MorphModFilter.namespaces()) {
            if (candidate.equals(ns)) return candidate;
        }
        return trimmed;
    }

    private static int executeMenuList(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Only base entity types are listed; variants and player morphs are not, so a menu
                // holding only variants shows menu_list_empty.
                Set<EntityType<?>> morphs = cap.getUnlockedMorphs();
                if (morphs.isEmpty()) {
                    ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.menu_list_empty"), false);
                    return;
                }

                StringBuilder sb = new StringBuilder(Component.m_237115_("morph.command.menu_list_header").getString());
                int i = 1;
                // Numbered from 1 in the set's iteration order, each entry showing the display
                // name and the full registry id.
                for (EntityType<?> type : morphs) {
                    sb.append(Component.m_237110_("morph.command.menu_list_entry", 
                        i++, 
                        type.m_20676_().getString(), 
                        ForgeRegistries.ENTITY_TYPES.getKey(type).toString()
                    ).getString());
                }
                sb.append(Component.m_237115_("morph.command.menu_list_footer").getString());
                
                ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeClear(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;
            
            // The morph is cleared even if none was active, and the sound still plays.
            SyncMorphPacket.clearMorphAuthoritative(player);
            // The sound is played through the level at the player's coordinates in
            // SoundSource.PLAYERS with a null first argument.
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);

            ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.clear_success"), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * /morphadmin biomass — shows biomass, capacity and upgrade levels with their costs.
     */
    private static int executeBiomass(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            // Reached only under /morphadmin, so it always reports the caller; the console gets
            // players_only.
            double biomass = BiomassHandler.getBiomass(player);
            double max = BiomassHandler.getMaxCapacity(player);
            int capLevel = BiomassHandler.getUpgradeLevel(player, "biomass_capacity");
            int absLevel = BiomassHandler.getUpgradeLevel(player, "biomass_absorption");
            int regenLevel = BiomassHandler.getUpgradeLevel(player, "biomass_regen");

            // No locale is passed, so the default locale decides the decimal mark: 12.34 is shown
            // as "12.3", or "12,3" under a comma locale.
            final String biomassStr = String.format("%.1f", biomass);
            final String maxStr = String.format("%.1f", max);
            ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.biomass",
                biomassStr, maxStr,
                capLevel, Config.BIOMASS_CAPACITY_COST.get(),
                absLevel, Config.BIOMASS_ABSORPTION_COST.get(),
                regenLevel, Config.BIOMASS_REGEN_COST.get()
            ), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** /morphadmin upgrade <capacity|absorption|regen> — buys a biomass upgrade. */
    private static int executeUpgrade(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = commandTarget(ctx);
            if (player == null) return 0;

            String type = StringArgumentType.getString(ctx, "type");
            // The argument is lower-cased before the switch, so "Capacity" works; the audit line
            // and the feedback still use the text as typed.
            String upgradeId = switch (type.toLowerCase(Locale.ROOT)) {
                case "capacity" -> "biomass_capacity";
                case "absorption" -> "biomass_absorption";
                case "regen" -> "biomass_regen";
                default -> null;
            };
            if (upgradeId == null) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.invalid_upgrade", type));
                return 0;
            }

            boolean success = BiomassHandler.purchaseUpgrade(player, upgradeId);
            LOGGER.info("[Morph][audit] upgrade: actor={} target={} upgrade={} success={}",
                actorName(ctx.getSource()), player.m_7755_().getString(), type, success);
            if (success) {
                ctx.getSource().m_288197_(() -> Component.m_237110_("morph.command.upgrade_bought", type), false);
                player.m_5496_(SoundEvents.f_12275_, 1.0F, 1.0F);
            } else {
                // Every false result from purchaseUpgrade is reported as insufficient biomass,
                // showing the current amount and the cost chosen by the same mapping as the
                // upgrade id.
                double current = BiomassHandler.getBiomass(player);
                double cost = "biomass_capacity".equals(upgradeId)
                    ? Config.BIOMASS_CAPACITY_COST.get()
                    : "biomass_absorption".equals(upgradeId)
                        ? Config.BIOMASS_ABSORPTION_COST.get()
                        : Config.BIOMASS_REGEN_COST.get();
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.insufficient_biomass",
                    String.format("%.1f", current), cost));
                return 0;
            }
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /** Clear command-local caches on reload. */
    public static void clearCache() {
        cachedLivingEntityIds = null;
    }

    /**
     * Compute (once) the set of entity ids whose instances are LivingEntity;
     * the result is cached until clearCache().
     */
    private static Set<String> getLivingEntityIds(Level level) {
        if (cachedLivingEntityIds != null) return cachedLivingEntityIds;
        cachedLivingEntityIds = new HashSet<>();
        ForgeRegistries.ENTITY_TYPES.forEach(type -> {
            // The set keeps full "namespace:path" ids only for types whose created instance is a
            // LivingEntity, built once against the first level passed and reused for later levels
            // until clearCache.
            if (type.m_20615_(level) instanceof LivingEntity) {
                cachedLivingEntityIds.add(ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
            }
        });
        return cachedLivingEntityIds;
    }

    private static CompletableFuture<Suggestions> suggestMods(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // The remaining input is lower-cased by Brigadier, and MorphModFilter.suggestions decides
        // which mod names match it.
        String input = builder.getRemainingLowerCase();
        for (String name : MorphModFilter.suggestions(input)) {
            builder.suggest(name);
        }
        return builder.buildFuture();
    }

    /**
     * Used for every mob argument, including the restriction and hand rules through
     * suggestRulesMobs. Typing "all" or "all x" switches to mod names prefixed with "all ";
     * otherwise any living id containing the input as a substring is offered, plus "player".
     * Example: "zom" offers every id containing "zom".
     */
    private static CompletableFuture<Suggestions> suggestMobs(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemainingLowerCase();

        // After "all", suggest mod names instead of mobs.
        if (input.equals("all") || input.startsWith("all ")) {
            builder.suggest("all");
            String rest = input.equals("all") ? "" : input.substring(4).trim();
            for (String name : MorphModFilter.suggestions(rest)) {
                builder.suggest("all " + name);
            }
            return builder.buildFuture();
        }

        Set<String> livingIds = getLivingEntityIds(context.getSource().m_81372_());
        for (String id : livingIds) {
            if (input.isEmpty() || id.toLowerCase(Locale.ROOT).contains(input)) {
                builder.suggest(id);
            }
        }

        builder.suggest("player");
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemainingLowerCase();
        // me and @s are offered when the input is a prefix of them or empty; player names need
        // only contain the input, so "ev" offers "Steve".
        if (!input.isEmpty() && "me".startsWith(input)) builder.suggest("me");
        if (!input.isEmpty() && "@s".startsWith(input)) builder.suggest("@s");
        if (input.isEmpty()) { builder.suggest("me"); builder.suggest("@s"); }
        // Suggestion errors are swallowed so a failing player list yields fewer suggestions
        // instead of breaking tab completion.
        try {
            for (ServerPlayer online : context.getSource().m_81377_().m_6846_().m_11314_()) {
                String name = online.m_7755_().getString();
                if (input.isEmpty() || name.toLowerCase(Locale.ROOT).contains(input)) {
                    builder.suggest(name);
                }
            }
        } catch (Exception ignored) {}
        return builder.buildFuture();
    }

    // ── HTTP API helpers ────────────────────────────────────────────────

    private static final HttpClient API_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static HttpRequest.Builder apiRequest(String url) {
        // Each request may wait up to eight seconds for a response, on top of the client's
        // five-second connect timeout.
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .GET();
    }

    private static UUID offlineUUID(String name) {
        // A type-3, name-based UUID from the bytes of "OfflinePlayer:" plus the name, so the same
        // name always gives the same UUID and a different case gives a different one.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Resolve a player name to a UUID via the Mojang public API. */
    private static UUID fetchUUIDFromMojang(String username) {
        try {
            // The name is URL-encoded before it is appended to the path, so a name with special
            // characters cannot break the request URL.
            HttpRequest request = apiRequest("https://api.mojang.com/users/profiles/minecraft/"
                + URLEncoder.encode(username, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = API_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, such as an unknown name, gives null, and the caller falls
            // back to the offline UUID.
            if (response.statusCode() != 200) return null;

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!root.has("id")) return null;
            // The API returns the id without dashes; the regex adds them in the 8-4-4-4-12 layout,
            // so "0123456789abcdef0123456789abcdef" becomes
            // "01234567-89ab-cdef-0123-456789abcdef".
            return UUID.fromString(
                root.get("id").getAsString().replaceAll(
                    "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"
                ));
        } catch (Exception e) {
            // Network or parse failures are logged and give null, the same outcome as a name that
            // was not found.
            LOGGER.error("Mojang API UUID lookup failed for: {}", username, e);
            return null;
        }
    }

    /** Fetch a full GameProfile (with texture properties) from the session server. */
    private static GameProfile fetchProfileFromSession(UUID uuid) {
        // Any failure gives a profile with the UUID and an empty name instead of null, so callers
        // never receive a missing profile.
        try {
            HttpRequest request = apiRequest(
                "https://sessionserver.mojang.com/session/minecraft/profile/" + uuid.toString().replace("-", "")
            ).build();

            HttpResponse<String> response = API_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return new GameProfile(uuid, "");

            String json = response.body();
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String name = root.has("name") ? root.get("name").getAsString() : "";

            GameProfile profile = new GameProfile(uuid, name);
            if (!root.has("properties") || !root.get("properties").isJsonArray()) return profile;

            // Only the first entry named textures that yields a skin or cape URL is used; entries
            // without value, without a textures object, or with neither URL are skipped.
            for (JsonElement el : root.getAsJsonArray("properties")) {
                JsonObject prop = el.getAsJsonObject();
                if (prop == null) continue;
                if (!prop.has("name") || !"textures".equals(prop.get("name").getAsString())) continue;
                if (!prop.has("value")) continue;

                // The textures property is base64-encoded JSON; decode it and
                // rebuild it from the skin and cape URLs.
                String decoded = new String(
                    Base64.getDecoder().decode(prop.get("value").getAsString()), StandardCharsets.UTF_8
                );
                JsonObject textures = JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures");
                if (textures == null) continue;

                String skinUrl = null;
                boolean slim = false;
                if (textures.has("SKIN")) {
                    JsonObject skin = textures.getAsJsonObject("SKIN");
                    if (skin != null && skin.has("url")) skinUrl = skin.get("url").getAsString();
                    if (skin != null && skin.has("metadata")) {
                        JsonObject meta = skin.getAsJsonObject("metadata");
                        // Slim is set only when metadata.model is exactly "slim"; otherwise the
                        // rebuilt skin has no metadata.
                        slim = meta != null && meta.has("model") && "slim".equals(meta.get("model").getAsString());
                    }
                }
                String capeUrl = null;
                if (textures.has("CAPE")) {
                    JsonObject cape = textures.getAsJsonObject("CAPE");
                    if (cape != null && cape.has("url")) capeUrl = cape.get("url").getAsString();
                }
                if (skinUrl == null && capeUrl == null) continue;

                // The rebuilt value holds only the skin URL, the slim marker and the cape URL;
                // other fields of the decoded JSON are left out. Example: a slim skin with no cape
                // gives {"textures":{"SKIN":{"url":"…","metadata":{"model":"slim"}}}}.
                StringBuilder texJson = new StringBuilder("{\"textures\":{");
                if (skinUrl != null) {
                    texJson.append("\"SKIN\":{\"url\":\"").append(skinUrl).append("\"");
                    if (slim) texJson.append(",\"metadata\":{\"model\":\"slim\"}");
                    texJson.append("}");
                }
                if (capeUrl != null) {
                    if (skinUrl != null) texJson.append(",");
                    texJson.append("\"CAPE\":{\"url\":\"").append(capeUrl).append("\"}");
                }
                texJson.append("}}");

                // Stored base64-encoded under "textures" with a null signature, so the profile
                // carries no signed copy of the property.
                profile.getProperties().put("textures", new Property(
                    "textures",
                    Base64.getEncoder().encodeToString(texJson.toString().getBytes(StandardCharsets.UTF_8)),
                    null
                ));
                return profile;
            }
            return profile;
        } catch (Exception e) {
            LOGGER.error("Session lookup failed for: {}", uuid, e);
            return new GameProfile(uuid, "");
        }
    }

    // ── /morphadmin hand ────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> handBranch() {
        // The bare hand literal, status and list all show the same report; toggle flips the global
        // switch, set writes a per-mob override, reset clears the rules.
        return Commands.m_82127_("hand")
            .executes(MorphCommand::executeHandStatus)
            .then(Commands.m_82127_("status")
                .executes(MorphCommand::executeHandStatus))
            .then(Commands.m_82127_("list")
                .executes(MorphCommand::executeHandStatus))
            .then(Commands.m_82127_("toggle")
                .executes(MorphCommand::executeHandToggle))
            .then(Commands.m_82127_("reset")
                .executes(MorphCommand::executeHandReset))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("mob", StringArgumentType.string())
                    .suggests(MorphCommand::suggestRulesMobs)
                    .then(Commands.m_82129_("value", StringArgumentType.string())
                        .suggests(MorphCommand::suggestBooleans)
                        .executes(MorphCommand::executeHandSet))));
    }

    // ── /morphadmin restrictions ───────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> restrictionsBranch() {
        // set writes a restriction for every mob under the key "*"; setmob writes one for a single
        // mob; the bare literal, list and status all show the same table.
        return Commands.m_82127_("restrictions")
            .executes(MorphCommand::executeRestrictionsList)
            .then(Commands.m_82127_("list")
                .executes(MorphCommand::executeRestrictionsList))
            .then(Commands.m_82127_("status")
                .executes(MorphCommand::executeRestrictionsList))
            .then(Commands.m_82127_("reset")
                .executes(MorphCommand::executeRestrictionsReset))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("restriction", StringArgumentType.word())
                    .suggests(MorphCommand::suggestRestrictionNames)
                    .then(Commands.m_82129_("value", StringArgumentType.string())
                        .suggests(MorphCommand::suggestBooleans)
                        .executes(MorphCommand::executeRestrictionsSetAll))))
            .then(Commands.m_82127_("setmob")
                .then(Commands.m_82129_("mob", StringArgumentType.string())
                    .suggests(MorphCommand::suggestRulesMobs)
                    .then(Commands.m_82129_("restriction", StringArgumentType.word())
                        .suggests(MorphCommand::suggestRestrictionNames)
                        .then(Commands.m_82129_("value", StringArgumentType.string())
                            .suggests(MorphCommand::suggestBooleans)
                            .executes(MorphCommand::executeRestrictionsSet)))));
    }

    private static int executeHandStatus(CommandContext<CommandSourceStack> ctx) {
        // Reached only through /morphadmin, so the rules shown belong to the caller.
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;

        boolean global = MorphRuleStore.hand(player).global();
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.hand_status", onOff(global)), false);
        for (var e : MorphRuleStore.handOverrides(player).entrySet()) {
            // Each row is built before its lambda so every message carries its own entry rather
            // than one shared loop variable.
            Component row = Component.m_237110_("morph.rules.row", e.getKey(), onOff(e.getValue()));
            ctx.getSource().m_288197_(() -> row, false);
        }
        return 1;
    }

    private static int executeHandToggle(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        // Editing is refused while player overrides are locked; the check runs after the target is
        // resolved and before any argument is parsed.
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        // The new value is the inverse of the current global switch; passing null as the mob id
        // writes the global setting, where executeHandSet passes a mob id.
        boolean value = !MorphRuleStore.hand(player).global();
        MorphRuleStore.setHand(player, null, value);
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.hand_status", onOff(value)), true);
        return 1;
    }

    private static int executeHandSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        // Parsed with toggleValue, so 1/0 and on/off also work even though only true/false are
        // suggested.
        Boolean value = toggleValue(StringArgumentType.getString(ctx, "value"));
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "morph.rules.unknown", StringArgumentType.getString(ctx, "value"), "true, false"));
            return 0;
        }
        // The mob text is normalized by MorphRestrictions.mobId, and the confirmation echoes the
        // normalized id rather than the raw text.
        String id = MorphRestrictions.mobId(StringArgumentType.getString(ctx, "mob"));
        MorphRuleStore.setHand(player, id, value);
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.hand_set", id, onOff(value)), true);
        return 1;
    }

    private static int executeHandReset(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        // Clears the hand rules through MorphRuleStore.resetHand; the value shown afterwards comes
        // from MorphRuleStore.
        MorphRuleStore.resetHand(player);
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.rules.hand_reset"), true);
        return 1;
    }

    private static int executeRestrictionsList(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;

        // The header shows the global restrictions switch and the caller's default kinds; each
        // override row follows, and the list of valid restriction ids closes the report.
        MorphRestrictions.Settings s = MorphRuleStore.restrictions(player);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "morph.rules.header",
            onOff(MorphRuleStore.restrictionsEnabled()),
            Component.m_237113_(MorphRestrictions.describe(s.defaults()))), false);

        Map<String, Set<MorphRestrictions.Kind>> table = MorphRuleStore.overrideTable(player);
        if (table.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237115_("morph.rules.none"), false);
        } else {
            for (var e : table.entrySet()) {
                // A key for which MorphRestrictions.isAll is true is shown with the translated
                // morph.rules.all label; other keys are shown as plain text.
                Component label = MorphRestrictions.isAll(e.getKey())
                    ? Component.m_237115_("morph.rules.all")
                    : Component.m_237113_(e.getKey());
                Component row = Component.m_237110_("morph.rules.row",
                    label, Component.m_237113_(MorphRestrictions.describe(e.getValue())));
                ctx.getSource().m_288197_(() -> row, false);
            }
        }
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.available", MorphRestrictions.ids()), false);
        return 1;
    }

    private static int executeRestrictionsSetAll(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        // The restriction kind is checked before the value, so a bad kind is reported even when
        // the value is also bad.
        String rawKind = StringArgumentType.getString(ctx, "restriction");
        MorphRestrictions.Kind kind = MorphRestrictions.kindOf(rawKind);
        if (kind == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "morph.rules.unknown", rawKind, MorphRestrictions.ids()));
            return 0;
        }
        Boolean value = toggleValue(StringArgumentType.getString(ctx, "value"));
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "morph.rules.unknown", StringArgumentType.getString(ctx, "value"), "true, false"));
            return 0;
        }
        // "*" is stored as the mob key, making the change apply to all mobs rather than to one id.
        MorphRuleStore.setRestriction(player, "*", kind, value);
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.set_all", kind.id(), onOff(value)), true);
        return 1;
    }

    private static int executeRestrictionsSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        String rawKind = StringArgumentType.getString(ctx, "restriction");
        MorphRestrictions.Kind kind = MorphRestrictions.kindOf(rawKind);
        if (kind == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "morph.rules.unknown", rawKind, MorphRestrictions.ids()));
            return 0;
        }
        Boolean value = toggleValue(StringArgumentType.getString(ctx, "value"));
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "morph.rules.unknown", StringArgumentType.getString(ctx, "value"), "true, false"));
            return 0;
        }
        String id = MorphRestrictions.mobId(StringArgumentType.getString(ctx, "mob"));
        // Same validation order as the set-all form, but the override is stored under the
        // normalized mob id.
        MorphRuleStore.setRestriction(player, id, kind, value);
        ctx.getSource().m_288197_(() ->
            Component.m_237110_("morph.rules.set", kind.id(), id, onOff(value)), true);
        return 1;
    }

    private static int executeRestrictionsReset(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = commandTarget(ctx);
        if (player == null) return 0;
        if (!ruleEditAllowed(ctx.getSource())) return 0;

        // Removes the caller's restriction overrides through MorphRuleStore.resetRestrictions; the
        // lock check above still applies.
        MorphRuleStore.resetRestrictions(player);
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.rules.reset"), true);
        return 1;
    }

    /** Whether player rule overrides may be edited; reports an error if not. */
    private static boolean ruleEditAllowed(CommandSourceStack source) {
        // Reports morph.rules.locked itself, so callers only return 0 on false.
        if (MorphRuleStore.playerOverridesAllowed()) return true;
        source.m_81352_(Component.m_237115_("morph.rules.locked"));
        return false;
    }

    private static Component onOff(boolean value) {
        // Shared by the rules and senses reports so every on or off value uses the morph.rules.on
        // and morph.rules.off keys.
        return Component.m_237115_(value ? "morph.rules.on" : "morph.rules.off");
    }

    private static CompletableFuture<Suggestions> suggestBooleans(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Only true and false are offered, though the handlers also accept the other words
        // toggleValue or parseOnOff understand.
        builder.suggest("true");
        builder.suggest("false");
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestOnlineNames(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Unlike suggestPlayers, me and @s are not offered, because absorbe resolves its name
        // through findOnlinePlayer, which compares real player names only.
        String input = builder.getRemainingLowerCase();
        try {
            for (ServerPlayer online : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
                String name = online.m_7755_().getString();
                if (input.isEmpty() || name.toLowerCase(Locale.ROOT).contains(input)) {
                    builder.suggest(name);
                }
            }
        } catch (Exception ignored) {
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestRestrictionNames(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Every Kind id is offered in declaration order; kindOf decides what is accepted.
        for (MorphRestrictions.Kind kind : MorphRestrictions.Kind.values()) {
            builder.suggest(kind.id());
        }
        return builder.buildFuture();
    }

    // ── /morphadmin senses ─────────────────────────────────────────────────

    private static int executeSensesStatus(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.players_only"));
            return 0;
        }
        // activeState is on only when the active mob id has a configured sense profile; a missing
        // id is shown as "-".
        String activeId = MobSensesHandler.activeMobId(player);
        MobSensesConfig.Sense active = MobSensesConfig.find(activeId);
        Component master = onOff(MobSensesConfig.enabled());
        Component activeState = onOff(active != null);
        Component mob = Component.m_237113_(activeId == null ? "-" : activeId);
        ctx.getSource().m_288197_(
            () -> Component.m_237110_("morph.command.senses_status", master, activeState, mob),
            false);
        // A forced override adds a second line; the override is read a second time inside the
        // lambda rather than stored.
        if (MobSensesHandler.overrideOf(player) != null) {
            ctx.getSource().m_288197_(
                () -> Component.m_237110_("morph.command.senses_forced", MobSensesHandler.overrideOf(player)),
                false);
        }
        return 1;
    }

    private static int executeSensesReload(CommandContext<CommandSourceStack> ctx) {
        // The reload result is reported with the profile count and the path, which String.valueOf
        // shows as "null" when absent. The handler is told about the reload before the count is
        // read.
        Path path = MobSensesConfig.reload();
        MobSensesHandler.onConfigReloaded();
        int count = MobSensesConfig.senses().size();
        ctx.getSource().m_288197_(
            () -> Component.m_237110_("morph.command.senses_reload", count, String.valueOf(path)),
            true);
        LOGGER.info("[Morph][audit] senses reload: actor={} profiles={}",
            actorName(ctx.getSource()), count);
        return 1;
    }

    private static int executeSensesOff(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.players_only"));
            return 0;
        }
        // Only the caller's forced sense is cleared; the master switch and profiles are untouched.
        MobSensesHandler.clearOverride(player);
        ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.senses_off"), false);
        return 1;
    }

    private static int executeSensesSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.players_only"));
            return 0;
        }
        String raw = StringArgumentType.getString(ctx, "mob");
        // The raw text is normalized before lookup, but an unknown id is reported with the text as
        // typed. The override is stored under the profile's own mobId.
        String id = MobSensesConfig.normalizeId(raw);
        MobSensesConfig.Sense sense = MobSensesConfig.find(id);
        if (sense == null) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.senses_unknown", raw));
            return 0;
        }
        MobSensesHandler.setOverride(player, sense.mobId);
        ctx.getSource().m_288197_(
            () -> Component.m_237110_("morph.command.senses_set", sense.mobId),
            false);
        LOGGER.info("[Morph][audit] senses set: actor={} target={} mob={}",
            actorName(ctx.getSource()), player.m_7755_().getString(), sense.mobId);
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestSenseMobs(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        // The literal words status, reload and off share this argument position, so they are
        // offered next to the mob ids.
        for (MobSensesConfig.Sense sense : MobSensesConfig.senses()) {
            builder.suggest(sense.mobId);
        }
        builder.suggest("status");
        builder.suggest("reload");
        builder.suggest("off");
        return builder.buildFuture();
    }

    private static int executeAbsorbAdminToggle(CommandContext<CommandSourceStack> ctx) {
        // on or true adds and off or false removes; leaving the value out reaches
        // executeAbsorbAdmin with add set to true.
        Boolean add = parseOnOff(StringArgumentType.getString(ctx, "value"));
        if (add == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.onoff_bad"));
            return 0;
        }
        return executeAbsorbAdmin(ctx, add);
    }

    /**
     * The player is found by exact online name rather than through commandTarget, so the console
     * can use it and "me" is not understood. Example masks: adding bit 0b0010 to 0b0101 gives
     * 0b0111; removing bit 0b0100 from 0b0101 gives 0b0001.
     */
    private static int executeAbsorbAdmin(CommandContext<CommandSourceStack> ctx, boolean add) {
        ServerPlayer player = findOnlinePlayer(ctx, StringArgumentType.getString(ctx, "playerName"));
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237115_("morph.command.player_offline"));
            return 0;
        }

        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Morph capability unavailable."));
            return 0;
        }

        // Quotes are stripped so a quoted ability name typed through the string argument matches
        // the same entry as the unquoted path.
        String raw = stripQuotes(StringArgumentType.getString(ctx, "ability"));
        int mask = cap.getAbsorbedAbilities();

        if (raw.equalsIgnoreCase("all")) {
            if (add) {
                int visible = 0;
                // "all" adds only the bits of the abilities in BeltSlots.ordered(), while "all"
                // removal sets the mask to 0 and drops every bit.
                for (AbsorbedAbility a : BeltSlots.ordered()) visible |= a.bit();
                cap.setAbsorbedAbilities(mask | visible);
                AbsorbedAbilities.sync(player);
                ctx.getSource().m_288197_(
                    () -> Component.m_264642_("morph.command.absorbe_add", "Absorbed ability added: %s", Component.m_237113_("all")),
                    true);
            } else {
                cap.setAbsorbedAbilities(0);
                AbsorbedAbilities.sync(player);
                ctx.getSource().m_288197_(
                    () -> Component.m_264568_("morph.command.absorbe_clear", "All absorbed abilities cleared."),
                    true);
            }
            LOGGER.info("[Morph][audit] absorbe all {}: actor={} target={}",
                add ? "add" : "clear", actorName(ctx.getSource()), player.m_7755_().getString());
            return 1;
        }

        AbsorbedAbility ability = resolveAbsorbAbility(raw);
        if (ability == null) {
            ctx.getSource().m_81352_(Component.m_264642_("morph.command.absorbe_unknown", "Unknown absorbed ability: %s", raw));
            return 0;
        }

        if (add) {
            // Adding an ability already present, or removing one that is absent, fails with 0
            // before any sync, so the mask is written only when it changes.
            if (ability.in(mask)) {
                ctx.getSource().m_81352_(Component.m_264642_("morph.command.absorbe_already", "Already absorbed: %s", absorbAbilityName(ability)));
                return 0;
            }
            cap.setAbsorbedAbilities(mask | ability.bit());
        } else {
            if (!ability.in(mask)) {
                ctx.getSource().m_81352_(Component.m_264642_("morph.command.absorbe_not_have", "Not absorbed yet: %s", absorbAbilityName(ability)));
                return 0;
            }
            cap.setAbsorbedAbilities(mask & ~ability.bit());
        }

        AbsorbedAbilities.sync(player);
        Component name = absorbAbilityName(ability);
        if (add) {
            ctx.getSource().m_288197_(() -> Component.m_264642_("morph.command.absorbe_add", "Absorbed ability added: %s", name), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_264642_("morph.command.absorbe_del", "Absorbed ability removed: %s", name), true);
        }
        // The audit line logs the ability path and the mask read back after the change.
        LOGGER.info("[Morph][audit] absorbe {}: actor={} target={} guc={} maske={}",
            add ? "add" : "del", actorName(ctx.getSource()), player.m_7755_().getString(),
            ability.path(), cap.getAbsorbedAbilities());
        return 1;
    }

    private static String stripQuotes(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Only a pair of surrounding quotes is removed, then the inside is trimmed: "\" fire \""
        // becomes "fire", while a lone quote is kept.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * Lookups in order: exact path, item id through byItemId, then a case-insensitive pass over
     * item ids and display names; the first hit wins.
     */
    private static AbsorbedAbility resolveAbsorbAbility(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        AbsorbedAbility byPath = AbsorbedAbility.byPath(raw);
        if (byPath != null) return byPath;
        AbsorbedAbility byItem = AbsorbedAbility.byItemId(raw);
        if (byItem != null) return byItem;
        for (AbsorbedAbility a : AbsorbedAbility.values()) {
            if (a.itemId().equalsIgnoreCase(raw)) return a;
            if (absorbAbilityName(a).getString().equalsIgnoreCase(raw)) return a;
        }
        return null;
    }

    private static Component absorbAbilityName(AbsorbedAbility ability) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(ability.itemId()));
        // An ability whose item is not registered is shown by its path instead.
        if (item == null) return Component.m_237113_(ability.path());
        ItemStack stack = new ItemStack(item);
        // For potion-based abilities the potion is applied to the stack first, so the name
        // returned comes from the stack with that potion.
        if (ability.needsPotion()) {
            Potion potion = ForgeRegistries.POTIONS.getValue(ResourceLocation.m_135820_(ability.potionId()));
            if (potion != null) PotionUtils.m_43549_(stack, potion);
        }
        return stack.m_41786_();
    }

    private static CompletableFuture<Suggestions> suggestAbsorbAbilities(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        // Abilities are offered in BeltSlots order, followed by "all".
        for (AbsorbedAbility a : BeltSlots.ordered()) {
            builder.suggest(a.path());
        }
        builder.suggest("all");
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestRulesMobs(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // The rules commands reuse the mob suggestions unchanged, so "all …" and "player" entries
        // also appear here and are passed on to MorphRestrictions.mobId as text.
        return suggestMobs(ctx, builder);
    }
}

/*
 * Decides whether a player's current morph form may use its power, which movement actions are
 * locked, and sends throttled action-bar warnings about it. required turns the form's entity type
 * into its registry key, asks BeltCategories for a power path, maps that to an AbsorbedAbility and
 * keeps it only if its item is registered. satisfied, blocked and the water, fire and ability
 * checks build on that result together with SoulBelt's belt rules and the capability's absorbed
 * abilities. The flight and glide checks ignore the form and look only at the belt and at absorbed
 * elytra or phantom membrane. All four notify methods share one per-player timestamp map, so any
 * warning silences the others for the cooldown window.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Morph formunun gerektirdiği emilmiş gücü ve ruh kemerini denetler.
 * Varlık→güç: {@link BeltCategories}.
 */
public final class BeltRestrictions {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Oyuncu başına uyarılar arasında en az 80 tick (~4 sn). */
    private static final int WARN_COOLDOWN = 80;

    /**
     * Keyed by the player's entity id, holding the tick of that player's last warning from any
     * notify method; entries leave only through clear.
     */
    private static final Map<Integer, Long> LAST_WARN = new ConcurrentHashMap<>();

    static {
        // Runs when the class is first used, so the table is read before any lookup; loaded() is
        // false only when categories, powerByEntity and modPower are all empty.
        try {
            BeltCategories.load();
            if (!BeltCategories.loaded()) {
                LOGGER.warn("[SoulBelt] kategori tablosu okunamadi: {}", BeltCategories.RESOURCE);
            }
        } catch (Throwable t) {
            LOGGER.error("[SoulBelt] kategori tablosu yuklenemedi: {}", BeltCategories.RESOURCE, t);
        }
    }

    private BeltRestrictions() {}

    /** Formun gerektirdiği güç; form yoksa, tabloda kayıtsızsa veya eşyası kayıtlı değilse null. */
    public static AbsorbedAbility required(Player player) {
        if (player == null) return null;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) return null;
            EntityType<?> type = cap.getCurrentMorph();
            if (type == null) return null;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key == null) return null;
            // The full key, for example "minecraft:zombie", is passed on; if the mapped power's
            // item is not registered, the form counts as having no requirement and is left
            // unrestricted.
            String powerId = BeltCategories.powerIdFor(key.toString());
            AbsorbedAbility power = AbsorbedAbility.byPath(powerId);
            if (power == null) return null;
            ResourceLocation itemId = new ResourceLocation(power.itemId());
            if (ForgeRegistries.ITEMS.containsKey(itemId)) return power;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Form güç istiyorsa: (belt şartsa) belt takılı + o güç emilmiş. Form güç istemiyorsa true.
     * {@link SoulBelt#required()} kapalıysa yalnızca emilmiş güç yeter.
     */
    public static boolean satisfied(Player player) {
        AbsorbedAbility power = required(player);
        if (power == null) return true; // bilinmeyen / kısıtsız form
        // When the belt is mandatory, an unworn belt fails before absorption is even checked.
        if (SoulBelt.required() && !SoulBelt.worn(player)) return false;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null && cap.hasAbsorbed(power);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * The capability's absorbed set as a bit mask, 0 when the capability is missing or fails;
     * blocksAbsorbedWithoutBelt only tests for a nonzero mask, so any one absorbed ability counts.
     */
    private static int absorbedMask(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap == null ? 0 : cap.getAbsorbedAbilities();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Herhangi bir yetenek emildi ama ruh kemeri takılı değil. */
    public static boolean blocksAbsorbedWithoutBelt(Player player) {
        if (player == null || SoulBelt.worn(player)) return false;
        return absorbedMask(player) != 0;
    }

    /** {@link #satisfied(Player)} sonucunun tersi. */
    public static boolean blocked(Player player) {
        return !satisfied(player);
    }

    /** Kemer şartı varken kemer takılı değilse ya da elytra emilmemişse uçuş kapalı. */
    public static boolean blocksFlight(Player player) {
        if (player == null) return false;
        // If the belt is not mandatory, only elytra absorption matters; a missing capability
        // leaves flight open.
        if (SoulBelt.required() && !SoulBelt.worn(player)) return true;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null && !cap.hasAbsorbed(AbsorbedAbility.ELYTRA);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean blocksWater(Player player) {
        AbsorbedAbility needed = required(player);
        // Example: the form needs a power whose scope blocks water and the player has not absorbed
        // it, so this is true; once it is absorbed (and the belt worn when required) it turns
        // false. required runs twice here, once directly and once inside satisfied.
        return needed != null && !satisfied(player) && needed.scope().blocksWater();
    }

    public static boolean blocksFire(Player player) {
        AbsorbedAbility needed = required(player);
        return needed != null && !satisfied(player) && needed.scope().blocksFire();
    }

    public static boolean blocksAbility(Player player) {
        AbsorbedAbility needed = required(player);
        return needed != null && !satisfied(player) && needed.scope().blocksAbility();
    }

    /** Kemer takılıyken ne elytra ne hayalet zarı emilmişse süzülme kilitli. */
    public static boolean blocksGlide(Player player) {
        if (player == null) return false;
        try {
            // Without the belt this returns false, so the glide lock applies only while the belt
            // is worn.
            if (!SoulBelt.worn(player)) return false;
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null
                    && !cap.hasAbsorbed(AbsorbedAbility.ELYTRA)
                    && !cap.hasAbsorbed(AbsorbedAbility.PHANTOM_MEMBRANE);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Süzülme engellenince hayalet zarı gerektiğini bildirir (action bar). */
    public static void notifyGlide(Player player) {
        if (player == null) return;
        try {
            long now = player.m_9236_().m_46467_();
            Long last = LAST_WARN.get(player.m_19879_());
            // Example: last warning at tick 1000; a call at 1050 is skipped because 50 < 80, while
            // a call at 1080 sends and stores 1080.
            if (last != null && (now - last) < WARN_COOLDOWN) return;
            // The stamp is stored before the message is built, so a later failure still uses up
            // the cooldown.
            LAST_WARN.put(player.m_19879_(), now);
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation("minecraft:phantom_membrane")));
            player.m_5661_(Component.m_237110_(
                    "morph.belt.elytra_required", stack.m_41786_()), true);
        } catch (Throwable t) {
        }
    }

    /** Formun item'ı icin bilgi mesaji (action bar). */
    public static void notifyMissing(Player player) {
        if (player == null) return;
        AbsorbedAbility power = required(player);
        // No requirement means no message and no cooldown used.
        if (power == null) return;
        try {
            long now = player.m_9236_().m_46467_();
            Long last = LAST_WARN.get(player.m_19879_());
            if (last != null && (now - last) < WARN_COOLDOWN) return;
            LAST_WARN.put(player.m_19879_(), now);
            Component name = displayName(power);
            player.m_5661_(Component.m_237110_(
                    "morph.belt.power_required", name), true);
        } catch (Throwable t) {
        }
    }

    private static Component displayName(AbsorbedAbility power) {
        Item item = ForgeRegistries.ITEMS
                .getValue(new ResourceLocation(power.itemId()));
        if (item == null) return Component.m_237113_(power.itemId());
        ItemStack stack = new ItemStack(item);
        // For potion-backed powers the potion is put on the stack so the shown name is the
        // potion's, not the plain item's; an unregistered item falls back to the raw id as literal
        // text.
        if (power.needsPotion()) {
            Potion potion = ForgeRegistries.POTIONS
                    .getValue(new ResourceLocation(power.potionId()));
            if (potion != null) PotionUtils.m_43549_(stack, potion);
        }
        return stack.m_41786_();
    }

    public static void clear(int playerId) {
        // Dropping the stamp lets this player's next warning go out at once.
        LAST_WARN.remove(playerId);
    }

    /**
     * Sunucuda, süzülmesi kilitli oyuncunun süzülmesini durdurur, düşme mesafesini sıfırlar ve uyarır.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick in the END phase; the level check limits it to the server side, as
        // the method comment says, and spectators are skipped.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || player.m_9236_().f_46443_) return;
        if (player.m_5833_()) return;
        // Only a player who is gliding while locked is stopped, has fall distance reset, and is
        // warned.
        if (blocksGlide(player) && player.m_21255_()) {
            player.m_36321_();
            player.m_183634_();
            notifyGlide(player);
        }
    }

    /** Kemer şartı varken kemer takılı değil ama elytra emilmiş. */
    public static boolean flightBlockedByBelt(Player player) {
        // True only when the belt is the sole reason flight fails (belt mandatory and unworn,
        // elytra absorbed), which lets callers pick notifyFlightBelt over notifyFlightElytra.
        if (player == null || !SoulBelt.required() || SoulBelt.worn(player)) return false;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null && cap.hasAbsorbed(AbsorbedAbility.ELYTRA);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void notifyFlightBelt(Player player) {
        if (player == null) return;
        try {
            long now = player.m_9236_().m_46467_();
            Long last = LAST_WARN.get(player.m_19879_());
            if (last != null && (now - last) < WARN_COOLDOWN) return;
            LAST_WARN.put(player.m_19879_(), now);
            player.m_5661_(Component.m_237115_("morph.absorbing.belt"), true);
        } catch (Throwable t) {
        }
    }

    public static void notifyFlightElytra(Player player) {
        if (player == null) return;
        try {
            long now = player.m_9236_().m_46467_();
            Long last = LAST_WARN.get(player.m_19879_());
            if (last != null && (now - last) < WARN_COOLDOWN) return;
            LAST_WARN.put(player.m_19879_(), now);
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation("minecraft:elytra")));
            player.m_5661_(Component.m_237110_(
                    "morph.belt.power_required", stack.m_41786_()), true);
        } catch (Throwable t) {
        }
    }
}

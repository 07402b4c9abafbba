package morph;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Yeteneği emip yedekleme akışı (çekirdek).
 *
 *   - Oyuncunun envanterinde (ana envanter, off-hand, zırh) o eşyadan bir tane
 *     varsa emilir (eşya SEÇİLİ eşya olmak zorunda değil). Bulunamazsa uyarı.
 *   - Potion tipleri PotionUtils'a göre ayrılır — farklı yetenekler.
 *   - MCA değnek yalnızca MCA yüklüyse kabul edilir; aksi halde sessizce
 *     yoksayılır.
 */
public final class AbsorbedAbilities {

    private static final Logger LOGGER = LogUtils.getLogger();

    private AbsorbedAbilities() {}

    /** Yeteneği yedeklemeye al. Başarıda true döner. */
    public static boolean absorb(ServerPlayer player, AbsorbedAbility ability) {
        if (player == null || ability == null) return false;
        // MCA bayrağı ancak MCA yüklüyse anlamlı.
        if (ability == AbsorbedAbility.MCA_STAFF_OF_LIFE
                && (!McaSupport.isMcaLoaded() || !McaSupport.staffSlotEnabled())) {
            return false;
        }
        // Emmek için takılı bir Ruh Kemeri şart.
        if (!SoulBelt.worn(player)) {
            SoulBelt.warn(player, "morph.absorbing.belt_needed");
            return false;
        }
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return false;

        // This runs before the inventory search, so an already absorbed ability never consumes an
        // item.
        if (cap.hasAbsorbed(ability)) {
            SoulBelt.warn(player, "morph.absorbing.already");
            return false;
        }

        ItemStack stack = findItem(player, ability);
        // findItem returns an empty stack, never null, when nothing matches.
        if (stack.m_41619_()) {
            SoulBelt.warn(player, "morph.absorbing.no_item");
            return false;
        }

        // Tam 1 adet tüket; yedekle.
        stack.m_41774_(1);
        if (!cap.absorbAbility(ability)) return false;

        // Sends both the ability mask and the belt sound style to this player only.
        sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 0.7f);
        player.m_5661_(Component.m_237110_("morph.absorbing.done", itemName(ability)), true);
        LOGGER.info("[SoulBelt] emildi: oyuncu={} guc={} maske={}",
                player.m_36316_().getName(), ability.path(), cap.getAbsorbedAbilities());
        return true;
    }

    /** Eşyanın oyundaki adı (emme mesajı için; potion tipini de gösterir). */
    private static net.minecraft.network.chat.Component itemName(AbsorbedAbility ability) {
        net.minecraft.world.item.Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(ability.itemId()));
        // An item that is not registered, such as one from an absent mod, shows its raw id text.
        if (item == null) return net.minecraft.network.chat.Component.m_237113_(ability.itemId());
        ItemStack rep = new ItemStack(item);
        if (ability.needsPotion()) {
            net.minecraft.world.item.alchemy.Potion pot = ForgeRegistries.POTIONS
                    .getValue(new ResourceLocation(ability.potionId()));
            // The potion type is applied only if registered; otherwise the plain item name is
            // shown.
            if (pot != null) PotionUtils.m_43549_(rep, pot);
        }
        return rep.m_41786_();
    }

    /** Ana envanterde, sonra off-hand'de, sonra zırhta bu eşyadan ilk bulunanı döner, yoksa boş. */
    private static ItemStack findItem(Player player, AbsorbedAbility ability) {
        // The three lists are searched in this order, and the first match wins.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (matches(s, ability)) return s;
        }
        // Off-hand ve zırh slotları da denenir.
        for (ItemStack s : player.m_150109_().f_35976_) {
            if (matches(s, ability)) return s;
        }
        for (ItemStack s : player.m_150109_().f_35975_) {
            if (matches(s, ability)) return s;
        }
        return ItemStack.f_41583_;
    }

    private static boolean matches(ItemStack stack, AbsorbedAbility ability) {
        if (stack == null || stack.m_41619_() || ability == null) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An exact, case-sensitive comparison of the "namespace:path" key text.
        if (key == null || !ability.itemId().equals(key.toString())) return false;
        if (!ability.needsPotion()) return true;
        Potion potion = PotionUtils.m_43579_(stack);
        ResourceLocation potionKey = ForgeRegistries.POTIONS.getKey(potion);
        // For potion entries the potion type must also match, so another potion in the same bottle
        // item fails.
        return potionKey != null && ability.potionId().equals(potionKey.toString());
    }

    /** Güçleri + kemer sesini istemciye senkronla (emme + giriş + klon). */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncAbsorbedAbilitiesPacket(cap.getAbsorbedAbilities()));
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BeltSoundPacket(cap.getBeltSoundStyle()));
        });
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and clone both resend the state, because the client has none for the new entity.
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    /** Klon yeni entity — istemciye güçleri yeniden senkronla. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }
}

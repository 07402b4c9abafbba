/*
 * Registers the mod's single creative tab through a deferred register. The tab gets a translated
 * title, the soul belt as its icon, and a content list that adds each item only while its backing
 * registration is present, so a missing item leaves the tab shorter instead of failing.
 */
package morph;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Modun creative sekmesi kaydı.
 */
public final class MorphCreativeTabs {

    /** Dil dosyalarıyla eşleşen başlık anahtarı. */
    public static final String TITLE_KEY = "itemGroup.morphsofpkg";

    /**
     * Entries registered on this register exist only after register(modBus) has attached it to the
     * mod event bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "morphsofpkg");

    /**
     * Kayıt sırası = sekmedeki sıra: ruh kemeri, dönüşen köylü yumurtası, dolu ruh kapsülü.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("morphsofpkg",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_(TITLE_KEY))
                    .m_257737_(MorphCreativeTabs::icon)
                    .m_257501_((params, out) -> {
                        // The belt is added only when MorphItems.available() is true, the same
                        // condition the icon uses.
                        if (MorphItems.available()) out.m_246326_(MorphItems.SOUL_BELT.get());
                        // The spawn egg needs both the boss entity and the egg's registry object
                        // to be present.
                        if (MorphEntities.bossAvailable() && MorphItems.TRANSFORMING_VILLAGER_SPAWN_EGG.isPresent()) {
                            out.m_246326_(MorphItems.TRANSFORMING_VILLAGER_SPAWN_EGG.get());
                        }
                        // The capsule is added as a prepared filled stack from SoulCapsuleItem
                        // rather than as the plain item.
                        if (MorphItems.SOUL_CAPSULE.isPresent()) {
                            out.m_246342_(SoulCapsuleItem.creativeFilledStack());
                        }
                    })
                    .m_257652_());

    /** Kemeri ikon olarak kullanır; kemer yoksa boş stack döner. */
    private static ItemStack icon() {
        // When the belt is unavailable, the shared empty stack is returned so the tab still has an
        // icon value.
        return MorphItems.available() ? new ItemStack(MorphItems.SOUL_BELT.get()) : ItemStack.f_41583_;
    }

    /** Sekmeyi mod event busuna bağla. */
    public static void register(IEventBus modBus) {
        // This must be called with the mod bus, not the Forge bus, for the tab to be created.
        TABS.register(modBus);
    }

    private MorphCreativeTabs() {}
}

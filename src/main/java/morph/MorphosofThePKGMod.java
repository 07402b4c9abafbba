package morph;

import com.mojang.logging.LogUtils;

import morph.boss.BossBarConfig;
import morph.boss.BossBarOverlay;
import morph.boss.BossCinematic;
import morph.boss.BossVillageSpawner;
import morph.boss.BossVillagerFleeHandler;
import morph.boss.SoulBarConfig;
import morph.boss.SoulParaziteRenderer;
import morph.boss.TransformingVillagerRenderer;
import morph.trait.MorphTraitEventHandler;
import morph.trait.VanillaTraitRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Morphosof of the PKG Mod - Ana mod sınıfı
 */
@Mod(MorphosofThePKGMod.MOD_ID)
public class MorphosofThePKGMod {
    
    public static final String MOD_ID = "morphsofpkg";                       // Forge mod ID'si
    public static final String MODID = MOD_ID;
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Listeners added to modEventBus receive mod lifecycle and registration events. Registering a
     * Class on the Forge bus subscribes its static handlers, while registering an instance
     * (BossBarOverlay below) subscribes that object's instance handlers.
     */
    public MorphosofThePKGMod(FMLJavaModLoadingContext context) {
        // Event bus kaydı
        IEventBus modEventBus = context.getModEventBus();
        
        // Common setup kaydı
        modEventBus.addListener(this::commonSetup);
        
        // Mod entity'leri
        MorphEntities.register(modEventBus);
        // addListener takes the event type from registerAttributes' parameter, so that method's
        // signature decides which event it receives.
        modEventBus.addListener(MorphEntities::registerAttributes);
        
        // Mod itemleri
        MorphItems.register(modEventBus);
        
        // Mod creative tablarını kaydet
        MorphCreativeTabs.register(modEventBus);
        
        // Auto-morph sistemini aktif et
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAutoMorph.class);
        
        // Yetenek handler'ı kaydet
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAbilityHandler.class);
        
        // Native/eşya mekanikleri için ortak sınıfı da FORGE event bus'a kaydet.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphCommonEventHandler.class);

        // MOB SENSES
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MobSensesHandler.class);
        // Köyde boss spawn'ı
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(BossVillageSpawner.class);
        // Köylülerin boss'tan kaçması
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(BossVillagerFleeHandler.class);

        // Capability olayları
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(CapabilityEvents.class);

        // Morph özellik handler'ı
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAttributeHandler.class);
        // Soul Belt
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(SoulBelt.class);
        // Regalia uyumluluğu
        RegaliaCompat.register();
        // Curios uyumluluğu (opsiyonel)
        CuriosCompat.register();

        // Emilen yetenekler
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(AbsorbedAbilities.class);
        // Like every Forge-bus registration here, this runs on both physical sides; only the block
        // guarded by the Dist check below is limited to the client.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(BeltRestrictions.class); // kemer kısıtlamaları

        // Soul Capsule olayları
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(SoulCapsuleEvents.class);

        // Karakter trait sistemi
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphTraitEventHandler.class);

        // Ruhun yakalayanı (scOwner) — sunucu tarafı.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(ScOwnerHandler.class);

        // CLIENT-SIDE EVENT HANDLERS (yalnızca istemcide tetiklenir)
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist == Dist.CLIENT) {
            // scOwner istemci tarafı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(ScOwnerClientHandler.class);
            // Render handler
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(RenderHandler.class);
            // Boss sinematiği
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(BossCinematic.class);
            // Boss bar / boss adı HUD overlay
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(BossBarOverlay.getInstance());
            // Morph event handler'ı kaydet
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphEventHandler.class);
            // Morph el render handler'ı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphHandRenderHandler.class);
            // Morph animasyon tick handler'ı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAnimationTickHandler.class);
            // Morph isim etiketi
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphNameTagHandler.class);
            // Yetenek cooldown overlay'i
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(AbilityCooldownOverlay.class);
            // Kuruma balonu overlay'i
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(DryingBubbleOverlay.class);
            // Morph ability FX handler'ı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAbilityFxHandler.class);
            // Glitch FX handler'ı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(GlitchFxHandler.class);
            // Mob-senses istemci tarafı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MobSensesClient.class);
            // Emme FX
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAbsorbFx.class);
            // Emme stili senkronu
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(AbsorbStyleSync.class);
            // Keybind HUD
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(KeybindHudHandler.class);
            // Yetenek HUD'u
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(MorphAbilityHud.class);

            // Showcase modu
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(ShowcaseMode.class);
            
            // Packet kaydı
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(SyncMorphPacket.class);
            
            // Client setup kaydı
            modEventBus.addListener(this::onClientSetup);
            // Key mappings, renderers and layer listeners are added only inside the client branch,
            // so a dedicated server never registers these client handlers.
            modEventBus.addListener(this::onRegisterKeyMappings);
            
            // Render kaydı
            modEventBus.addListener(this::onRegisterRenderers);
            // Layer definitions for these renderers are registered separately from the renderer
            // factories in onRegisterRenderers.
            modEventBus.addListener(TransformingVillagerRenderer::onRegisterLayerDefinitions);
            modEventBus.addListener(SoulParaziteRenderer::onRegisterLayerDefinitions);
            modEventBus.addListener(SoulBeltLayers::onAddLayers);
        }
        
        // Config kaydı
        ModLoadingContext ctx = ModLoadingContext.get();
        // A COMMON config is read on both sides from each side's own file. Forge does not sync it
        // from server to client.
        ctx.registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON,
                Config.SPEC);
    }
    
    /**
     * Common setup - ağ işleyiciyi kaydet
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // Ağ işleyiciyi ortak kurulumda kaydet
        NetworkHandler.register();
        // Boss bar config'ini yükle
        BossBarConfig.load();
        // SOUL bar config'ini yükle
        SoulBarConfig.load();
        // MOB SENSES config'i yükle
        MobSensesConfig.load();
        // hand_info verilerini yükle
        HandInfoLoader.loadAll();

        // FirstAid entegrasyonu var mi (yalnizca bilgi)
        FirstAidSupport.isPresent();
        // Vanilla-mob trait kaydi
        VanillaTraitRegistry.register();
        // Cobblemon desteği
        CobblemonSupport.init();

        // Reached only if every loader above returned normally. An exception in any of them stops
        // the setup before this log line.
        LOGGER.info("Morphosof mod loaded!");
    }

    /**
     * Client setup
     */
    private void onClientSetup(final FMLClientSetupEvent event) {
        // Boss adını hazırla
        BossBarOverlay.initBossName();
        // Soul Belt: Regalia'nın düz eşya çizimini kapat
        boolean regaliaSuppressed = RegaliaCompat.suppressAttachedItemRender();
        // True only when the Regalia flat item rendering was actually turned off. Otherwise
        // nothing is logged and Regalia keeps drawing the belt.
        if (regaliaSuppressed) {
            MorphosofThePKGMod.LOGGER.info("Soul Belt: Regalia'nın duz esya cizimi kapatildi (model SoulBeltLayer'da).");
        }
        LOGGER.info("Morphosof client setup completed!");
    }
    
    /**
     * Entity renderer kaydı.
     */
    private void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // Dummy morph part
        if (MorphEntities.MORPH_PART.isPresent()) {
            // The isPresent guard keeps get() from being called on an entry that was never
            // registered. A missing entity type simply gets no renderer.
            event.registerEntityRenderer(MorphEntities.MORPH_PART.get(),
                    MorphPartRenderer::new);
        }
        // Dönüşen köylü
        if (MorphEntities.TRANSFORMING_VILLAGER.isPresent()) {
            event.registerEntityRenderer(MorphEntities.TRANSFORMING_VILLAGER.get(),
                    TransformingVillagerRenderer::new);
        }
        // Soul Parazite
        if (MorphEntities.SOUL_PARAZITE.isPresent()) {
            event.registerEntityRenderer(MorphEntities.SOUL_PARAZITE.get(),
                    SoulParaziteRenderer::new);
        }
    }

    /**
     * Tuş atamaları kaydı.
     */
    private void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        // Runs only on the client, during the key mapping registration event, which is when
        // mappings must be handed to the game.
        KeyBindings.registerKeyMappings(event);
        LOGGER.info("Registered {} keybindings", 7);
    }
}

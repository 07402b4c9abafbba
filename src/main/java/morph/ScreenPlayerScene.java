/*
 * Singleton scene layer for the morph menu that turns a PlayerMorphData into a renderable fake
 * player. It resolves a profile, fills in skin data, builds an anonymous AbstractClientPlayer,
 * clears its pose and registers its model with RenderHandler. Most steps catch every Throwable and
 * report it through MorphDiag.swallow under the "oyuncu-sahne" tag, so a failing step yields null
 * or does nothing instead of throwing. The fake player reads its skin location from the client
 * skin manager and its model name from RenderHandler, keyed by its own m_20148_() value.
 */
package morph;

/**
 * {@link MorphPlayerSceneFactory.Game} impl'i: sahne/çizim katmanı; authlib ve
 * oyun sınıflarını doğrudan kullanır.
 */
public final class ScreenPlayerScene implements MorphPlayerSceneFactory.Game {

    /**
     * The one shared instance; the private constructor below stops any other from being created.
     */
    public static final ScreenPlayerScene INSTANCE = new ScreenPlayerScene();

    private ScreenPlayerScene() { }

    @Override
    public Object resolveProfile(PlayerMorphData data) {
        try {
            return data.resolveProfile();
        } catch (Throwable t) {
            // Any failure yields null, and createPlayer returns null when it gets no profile.
            MorphDiag.swallow("oyuncu-sahne", "profil", t);
            return null;
        }
    }

    @Override
    public void ensureSkin(PlayerMorphData data) {
        try {
            MorphSkinResolver.ensureSkin(data);
        } catch (Throwable t) {
            MorphDiag.swallow("oyuncu-sahne", "skin", t);
        }
    }

    /**
     * A profile that isn't a GameProfile is ignored and data.resolveProfile() is called again here
     * without a try. If that also gives null, no player is built. The level passed to the player
     * is null when m_91087_() returns null.
     */
    @Override
    public Object createPlayer(PlayerMorphData data, Object profile) {
        // m_108560_ override'ı profil-tabanlı çözümleme başarısız olursa
        // varsayılan skin'e düşer; model adı (slim/wide)
        // RenderHandler.getFakePlayerModelName üzerinden gelir.
        net.minecraft.client.multiplayer.ClientLevel level;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        level = mc != null ? mc.f_91073_ : null;
        com.mojang.authlib.GameProfile gp = (profile instanceof com.mojang.authlib.GameProfile p)
                ? p : data.resolveProfile();
        if (gp == null) return null;
        return new net.minecraft.client.player.AbstractClientPlayer(level, gp) {
            // Both overrides return false whatever the game state.
            @Override public boolean m_5833_() { return false; }
            @Override public boolean m_7500_() { return false; }
            @Override public net.minecraft.resources.ResourceLocation m_108560_() {
                try {
                    net.minecraft.client.Minecraft m = net.minecraft.client.Minecraft.m_91087_();
                    net.minecraft.resources.ResourceLocation loc =
                            (m != null && m.m_91109_() != null)
                            ? m.m_91109_().m_240306_(m_36316_()) : null;
                    // When the skin manager is missing or returns null for the profile, the
                    // default skin for this player's m_20148_() value is used.
                    return loc != null ? loc
                            : net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(m_20148_());
                } catch (Throwable t) {
                    // Any exception also falls back to the default skin, so the renderer always
                    // receives a location.
                    return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(m_20148_());
                }
            }
            @Override public String m_108564_() {
                String stashed = RenderHandler.getFakePlayerModelName(m_20148_());
                // "default" is used when RenderHandler has nothing stored for this player.
                return stashed != null ? stashed : "default";
            }
        };
    }

    @Override
    public void resetPose(Object fakePlayer) {
        // Null or any object that isn't an AbstractClientPlayer is silently ignored.
        if (!(fakePlayer instanceof net.minecraft.client.player.AbstractClientPlayer p)) return;
        // Konum, dönüş, yürüme ve sallanma animasyonlarını sıfırla.
        p.m_6034_(0, 0, 0);
        p.m_146922_(0);
        p.f_19859_ = 0;
        p.f_20883_ = 0;
        p.f_20884_ = 0;
        p.f_20885_ = 0;
        p.f_20886_ = 0;
        p.m_146926_(0);
        p.f_19860_ = 0;
        p.f_267362_.m_267771_(0);
        p.f_267362_.m_267566_(0, 1.0F);
        p.f_19787_ = 0;
        p.f_19867_ = 0;
        p.m_146867_();
        p.f_20913_ = 0;
        p.f_20921_ = 0;
    }

    @Override
    public void captureSkinMetadata(PlayerMorphData data, Object profile) {
        if (!(profile instanceof com.mojang.authlib.GameProfile gp)) return;
        // Work is skipped only when the data is marked loaded and already has a URL. Data marked
        // loaded but holding a null URL is queried again.
        if (data.isSkinLoaded() && data.getSkinUrl() != null) return;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc == null || mc.m_91109_() == null) return;
            java.util.Map<com.mojang.authlib.minecraft.MinecraftProfileTexture.Type,
                    com.mojang.authlib.minecraft.MinecraftProfileTexture> textures =
                    mc.m_91109_().m_118815_(gp);
            // With no SKIN entry, the URL and model stay unchanged but the data is still marked
            // loaded at the end. Because the early return also needs a URL, such data is queried
            // again on the next call.
            if (textures.containsKey(com.mojang.authlib.minecraft.MinecraftProfileTexture.Type.SKIN)) {
                com.mojang.authlib.minecraft.MinecraftProfileTexture skinTex =
                        textures.get(com.mojang.authlib.minecraft.MinecraftProfileTexture.Type.SKIN);
                data.setSkinUrl(skinTex.getUrl());
                String model = skinTex.getMetadata("model");
                // Missing "model" metadata leaves the stored skin model unchanged.
                if (model != null) data.setSkinModel(model);
            }
            data.setSkinLoaded(true);
        } catch (Throwable t) {
            MorphDiag.swallow("oyuncu-sahne", "skin-metadata", t);
        }
    }

    @Override
    public void registerModel(PlayerMorphData data, Object fakePlayer) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // Model parts are copied only when mc.f_91074_ is present and the object is an
            // AbstractClientPlayer. registerFakePlayerModel runs in either case, unless the copy
            // throws.
            if (mc != null && mc.f_91074_ != null
                    && fakePlayer instanceof net.minecraft.client.player.AbstractClientPlayer p) {
                RenderHandler.syncPlayerModelParts(mc.f_91074_, p);
            }
            RenderHandler.registerFakePlayerModel(data);
        } catch (Throwable t) {
            MorphDiag.swallow("oyuncu-sahne", "model", t);
        }
    }
}

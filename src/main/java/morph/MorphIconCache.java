package morph;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/**
 * Morph ikonlarını off-screen bir {@link TextureTarget}'a render edip saklayan önbellek.
 * Her kare en fazla bütçe kadar yeni ikon çizilir ({@link #beginFrame}, {@link #pump});
 * hazır ikonlar {@link #blit} ile dokulu bir quad olarak ekrana çizilir. Başarısız
 * anahtarlar bir daha denenmez.
 */
public final class MorphIconCache {

    /** Ikon FBO çözünürlüğü (her yönde). */
    public static final int SIZE = 64;
    /** Bir kare içinde pump edilecek en fazla ikon. */
    public static final int ICONS_PER_FRAME = 3;

    private final Map<ResourceLocation, TextureTarget> icons = new HashMap<>();
    private final Set<ResourceLocation> failed = new HashSet<>(); // bir daha denenmeyecek anahtarlar
    private int budget = 0;                                       // bu kare kalan pump bütçesi

    /** Varyant ya da entity tipi için ikon anahtarı; desteklenmeyen girişte null. */
    public static ResourceLocation keyFor(Object entry) {
        String raw;
        if (entry instanceof MorphVariant v) {
            String vk = v.getVariantKey();
            // A null or empty variant key falls back to the type's key, so such a variant shares
            // the plain type's icon.
            raw = (vk != null && !vk.isEmpty()) ? vk : String.valueOf(EntityType.m_20613_(v.getType()));
        } else if (entry instanceof EntityType<?> t) {
            raw = String.valueOf(EntityType.m_20613_(t));
        } else {
            return null;
        }
        // Only the hash reaches the path: "abc" hashes to 96354 and gives "morph_icon/17862".
        // toHexString never yields a minus sign, and entries with equal hashCode share one icon
        // and one failed mark.
        String path = "morph_icon/" + Integer.toHexString(raw.hashCode());
        return ResourceLocation.fromNamespaceAndPath("morphsofpkg", path);
    }

    /**
     * Kare bütçesini yeniden kurar (en az 1). GL'e dokunmaz.
     */
    public void beginFrame(int maxIcons) {
        // Zero or negative input still allows one icon per frame, so pending icons keep making
        // progress.
        budget = Math.max(1, maxIcons);
    }

    /** Bu anahtar için hazır bir ikon var mı? */
    public boolean ready(ResourceLocation key) {
        return key != null && icons.containsKey(key);
    }

    /** Bu anahtar daha önce başarısız olarak işaretlendi mi? */
    public boolean knownFailed(ResourceLocation key) {
        return key != null && failed.contains(key);
    }

    public void markFailed(ResourceLocation key) {
        if (key != null) failed.add(key);
    }

    /**
     * Bütçe uygunsa entity ikonunu FBO'ya çizer. Başarısız durumlar failed'a eklenir.
     */
    public boolean pump(ResourceLocation key, LivingEntity entity) {
        if (key == null || entity == null) return false;
        // A cached icon returns true without spending budget.
        if (icons.containsKey(key)) return true;
        if (failed.contains(key)) return false;
        if (budget <= 0) return false;
        // Budget is spent before rendering, so a failed attempt also uses a slot this frame.
        budget--;

        TextureTarget target = null;
        try {
            target = new TextureTarget(SIZE, SIZE, true, Minecraft.f_91002_);
            // A key in failed is never rendered again until close() clears the set.
            if (!renderToTarget(entity, target)) {
                // Render adımı çalışmadı → kaynağı sal, bu anahtarı bir daha deneme.
                destroy(target);
                failed.add(key);
                return false;
            }
            icons.put(key, target);
            return true;
        } catch (Throwable ignored) {
            // Hata: kaynağı sal ve yalnız bu anahtarı kara listele.
            destroy(target);
            // target is still null if the constructor threw; destroy ignores null.
            failed.add(key);
            return false;
        }
    }

    /**
     * Entity'yi ortografik bir projeksiyonla {@code target}'a çizer, ardından projeksiyonu
     * ve ana render hedefini geri yükler. Dünya yoksa false döner.
     */
    @SuppressWarnings("deprecation")
    private boolean renderToTarget(LivingEntity entity, TextureTarget target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return false;

        // The finally block restores the projection and main target even when rendering throws;
        // the exception then reaches pump's catch.
        RenderSystem.backupProjectionMatrix();
        boolean ok = false;
        try {
            // An all-zero clear colour leaves unpainted pixels transparent.
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_); // şeffaf temizle
            target.m_83947_(true);
            // Ikon alanına göre ortografik projeksiyon.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, SIZE, SIZE, 0, 1000.0F, 21000.0F),
                    VertexSorting.f_276633_);

            // Ikon için ayrı bir GuiGraphics.
            GuiGraphics icons = new GuiGraphics(mc, mc.m_91269_().m_110104_());

            // The entity is centred at SIZE / 2 on both axes; with SIZE 64 that is (32, 32).
            RenderHandler.renderEntityInInventory(icons, 0, 0, SIZE, entity, SIZE / 2.0F, SIZE / 2.0F);
            icons.m_280262_();
            ok = true;
        } finally {
            target.m_83970_();
            // Projeksiyonu ve ana render hedefini geri yükle.
            RenderSystem.restoreProjectionMatrix();
            mc.m_91385_().m_83947_(true);
        }
        return ok;
    }

    /**
     * Önbelleklenmiş ikonu {@code (x,y)..(x+size,y+size)} alanına dokulu bir quad olarak çiz.
     * Hazır ikon yoksa hiçbir şey çizmez.
     */
    public void blit(GuiGraphics guiGraphics, ResourceLocation key, int x, int y, int size) {
        TextureTarget t = key == null ? null : icons.get(key);
        if (t == null) return;
        // Bekleyen GUI çizimlerini önce boşalt.
        guiGraphics.m_280262_();
        Matrix4f m = guiGraphics.m_280168_().m_85850_().m_252922_();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, t.m_83975_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // v is 0 at the quad's bottom edge and 1 at its top, matching the framebuffer texture's
        // bottom-left origin so the icon shows upright.
        buf.m_252986_(m, x, y + size, 0).m_7421_(0, 0).m_5752_();
        buf.m_252986_(m, x + size, y + size, 0).m_7421_(1, 0).m_5752_();
        buf.m_252986_(m, x + size, y, 0).m_7421_(1, 1).m_5752_();
        buf.m_252986_(m, x, y, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Pump edilmiş ikon sayısı. */
    public int size() {
        return icons.size();
    }

    /** Tüm GPU hedeflerini serbest bırak ve önbelleği sıfırla. */
    public void close() {
        for (TextureTarget t : icons.values()) destroy(t);
        icons.clear();
        // Clearing failed lets keys that failed before be tried again.
        failed.clear();
        // With budget 0, pump refuses new icons until beginFrame is called again.
        budget = 0;
    }

    private static void destroy(TextureTarget t) {
        if (t == null) return;
        try {
            t.m_83930_();
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Computes, on the client, the factor that scales the third-person camera distance for the
 * player's current morph, relative to the vanilla 4 blocks. scale() evaluates once per player
 * tick. It finds the morph through the capability and builds a target from three inputs: the
 * config master scale, MorphCameraProfile's size curve, and a minimum distance in blocks taken
 * from MorphRigBounds and the dragon size. It then jumps or eases the cached value toward that
 * target. describeCurrent reads the same static cache and reports the same inputs as a
 * colour-coded text line.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Morph formuna göre üçüncü şahıs kamera uzaklık çarpanı
 * ({@link MorphCameraProfile} ile hesaplanır).
 */
@OnlyIn(Dist.CLIENT)
public final class MorphCameraDistance
{
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Vanilla third-person uzaklığı (blok); ölçek 1.0'da bu değer çıkar. */
    public static final double VANILLA_DISTANCE = 4.0D;

    /** Son değerlendirilen tick ve uygulanan (yumuşatılmış) ölçek. */
    private static int cachedTick = Integer.MIN_VALUE;
    /**
     * cachedTick starts at Integer.MIN_VALUE, so the first call never matches a player tick count
     * and always evaluates.
     */
    private static double cachedScale = 1.0D;
    /** Son hesaplanan (hedef) ölçek — teşhis için; cachedScale buna yumuşar. */
    private static double lastTarget = 1.0D;
    /** Son değerlendirmede yumuşama hâlâ sürüyor muydu? */
    private static boolean settling = false;
    /** Uygulanan morph kimliği — değişimi (geçişi) bulmak için. */
    private static String lastMorphId = null;

    private MorphCameraDistance()
    {
    }

    /**
     * Üçüncü şahıs kamera uzaklık çarpanı (yumuşatılmış). {@link Config#THIRD_PERSON_AUTO_SCALE}
     * kapalıysa master neyse odur.
     */
    public static double scale()
    {
        try
        {
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc != null ? mc.f_91074_ : null;
            // With no player or no level, vanilla distance is returned without touching the cache.
            if (player == null || mc.f_91073_ == null)
            {
                return 1.0D;
            }
            // Seyirci modunda kamera vanilya uzaklığında kalır.
            if (player.m_5833_())
            {
                // The scale is reset to 1.0 so that leaving spectator mode eases out from vanilla
                // distance. lastMorphId is kept, so the same morph is not treated as a change
                // afterwards.
                cachedTick = player.f_19797_;
                cachedScale = 1.0D;
                lastTarget = 1.0D;
                settling = false;
                return 1.0D;
            }
            // Tick başına bir kez değerlendir.
            if (cachedTick == player.f_19797_)
            {
                return cachedScale;
            }
            cachedTick = player.f_19797_;
            EntityType<?> morph = currentMorph(player);
            // "-" stands for no morph; lastMorphId starts null, so the first evaluation always
            // takes the change branch.
            String id = morph == null ? "-" : morphId(morph);
            if (!id.equals(lastMorphId))
            {
                // Morph değişince yeni hedefe doğrudan geç.
                lastMorphId = id;
                logMorphChange();
                cachedScale = target(player, morph);
                lastTarget = cachedScale;
                settling = false;
                return cachedScale;
            }
            double target = target(player, morph);
            lastTarget = target;
            double diff = target - cachedScale;
            // Example of easing: from 1.0 toward 2.0 the value goes 1.35, about 1.58, then about
            // 1.73, and snaps to 2.0 once the gap is below 0.01.
            if (Math.abs(diff) < 0.01D || diff < 0.0D)
            {
                // Hedefe çok yakınsa ya da hedef küçülüyorsa doğrudan geç.
                cachedScale = target;
                settling = false;
            }
            else
            {
                // Büyürken her tick kalan farkın %35'i kadar yaklaş.
                cachedScale += diff * 0.35D;
                settling = true;
            }
            return cachedScale;
        }
        catch (Throwable t)
        {
            // Any failure yields vanilla distance for this call only.
            return 1.0D;
        }
    }

    /** Geliştirici teşhisi: geçerli morph için kamera uzaklığı özeti. */
    public static String describeCurrent()
    {
        try
        {
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc != null ? mc.f_91074_ : null;
            if (player == null)
            {
                return "§7[MorphCam] istemcide oyuncu yok.";
            }
            if (player.m_5833_())
            {
                return "§7[§bMorphCam§7] §fseyirci modu → kamera vanilya: §a"
                        + fmt(VANILLA_DISTANCE) + " blok §7(büyük morph yok sayılır)";
            }
            EntityType<?> morph = currentMorph(player);
            if (morph == null)
            {
                return "§7[§bMorphCam§7] §fmorph yok (morph clear) → kamera vanilya: §a"
                        + fmt(VANILLA_DISTANCE) + " blok";
            }
            // The floor is the larger of the rig and dragon floors, the same value target uses.
            float[] dims = dimensions(player, morph);
            String line = MorphCameraProfile.describe(
                    morphId(morph), dims[0], dims[1],
                    Config.THIRD_PERSON_DISTANCE_SCALE.get(),
                    Config.THIRD_PERSON_MAX_SCALE.get(),
                    overrides(), VANILLA_DISTANCE,
                    Math.max(MorphRigBounds.cameraFloor(morphId(morph)),
                            dragonFloorBlocks(player, morph)));
            if (!Config.THIRD_PERSON_AUTO_SCALE.get())
            {
                return "§7[§bMorphCam§7] §c" + line + " §c(kamera otomatik ölçek KAPALI)";
            }
            // settling and cachedScale come from the last scale() call, not from this one.
            if (settling)
            {
                return "§7[§bMorphCam§7] §f" + line + " §7(kayıyor: şu an ×"
                        + fmt(cachedScale) + " → hedef ×" + fmt(lastTarget) + ")";
            }
            return "§7[§bMorphCam§7] §a" + line;
        }
        catch (Throwable t)
        {
            return "§c[MorphCam] ölçüm başarısız: " + t;
        }
    }

    /** Morph değişince (hata ayıklama açıksa) kamera özetini renk kodsuz loglar. */
    private static void logMorphChange()
    {
        if (!debugEnabled())
        {
            return;
        }
        try
        {
            String line = describeCurrent();
            // The regex removes each § and the character after it, stripping Minecraft formatting
            // codes before logging.
            LOGGER.info("[MorphCam] {}", line.replaceAll("\u00a7.", ""));
        }
        catch (Throwable ignored)
        {
        }
    }

    private static boolean debugEnabled()
    {
        try
        {
            // Either the morphsofpkg.cameraDebug system property or the config flag enables
            // logging; if reading the config throws, only the property counts.
            return Boolean.getBoolean("morphsofpkg.cameraDebug")
                    || Config.THIRD_PERSON_DEBUG.get();
        }
        catch (Throwable ignored)
        {
            return Boolean.getBoolean("morphsofpkg.cameraDebug");
        }
    }

    /**
     * Hedef ölçek = max(master × profil çarpanı, master × taban blok / vanilya uzaklığı);
     * taban, rig ve ejderha tabanlarının büyüğüdür.
     */
    private static double target(Player player, EntityType<?> morph)
    {
        double master = Config.THIRD_PERSON_DISTANCE_SCALE.get();
        if (!Config.THIRD_PERSON_AUTO_SCALE.get())
        {
            return master; // otomatik ölçek kapalı: master neyse o
        }
        if (morph == null)
        {
            return master; // morph yok: master
        }
        float[] dims = dimensions(player, morph);
        double profile = MorphCameraProfile.multiplier(
                dims[0], dims[1], Config.THIRD_PERSON_MAX_SCALE.get(), morphId(morph),
                overrides());
        double scale = master * profile;
        double floorBlocks = Math.max(MorphRigBounds.cameraFloor(morphId(morph)),
                dragonFloorBlocks(player, morph));
        // floorBlocks is a distance, so dividing by VANILLA_DISTANCE makes it a scale. Example:
        // master 1.0, profile 1.8 and a 10-block floor give max(1.8, 2.5) = 2.5, a 10-block
        // camera.
        double floor = master * floorBlocks / VANILLA_DISTANCE;
        return Math.max(scale, floor);
    }

    /**
     * Ice and Fire ejderhalarında yaşa göre render boyutundan kamera tabanı (blok);
     * diğer morph'larda 0.
     */
    private static double dragonFloorBlocks(Player player, EntityType<?> morph)
    {
        // Only morphs accepted by MorphVariant.isIceAndFireDragon get a floor; 0 leaves target's
        // max to the curve and rig floor.
        if (morph == null || !MorphVariant.isIceAndFireDragon(morph))
        {
            return 0.0D;
        }
        try
        {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .orElse(null);
            CompoundTag variantNbt = null;
            // The current variant's NBT, when present, feeds the age-based size lookup; otherwise
            // null is passed.
            if (cap != null && cap.getCurrentVariant() != null)
            {
                variantNbt = cap.getCurrentVariant().getNbtData();
            }
            MorphVariant.DragonData data = MorphVariant.dragonDataAtAge(
                    morph, variantNbt, player.m_9236_());
            double renderSize = data != null ? data.renderSize : 0.0D;
            // The negated test also catches NaN, so a missing, zero, negative or NaN size falls
            // through to the hitbox estimate.
            if (!(renderSize > 0.0D))
            {
                // Çözülemezse kutudan tahmin et.
                float[] dims = dimensions(player, morph);
                renderSize = MorphRigBounds.dragonRenderSizeFromHitbox(dims[0], dims[1]);
            }
            return MorphRigBounds.dragonCameraFloor(renderSize);
        }
        catch (Throwable ignored)
        {
            // A failure gives 0, leaving only the rig floor.
            return 0.0D;
        }
    }

    private static EntityType<?> currentMorph(Player player)
    {
        try
        {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .orElse(null);
            // null means no morph, whether the capability is missing or holds none; target then
            // returns the master scale.
            return cap != null ? cap.getCurrentMorph() : null;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * Kamera için morph boyutu: model kutusu varsa ondan kare gövde boyutu,
     * yoksa kayıtlı morph boyutu, o da yoksa varlık tipinin boyutu.
     */
    private static float[] dimensions(Player player, EntityType<?> morph)
    {
        float[] box = null;
        try
        {
            box = MorphMenuScale.modelBox(morph);
        }
        catch (Throwable ignored)
        {
        }
        // The box needs two positive entries; only its height is used, and the result is square:
        // {body, body}.
        if (box != null && box.length >= 2 && box[0] > 0 && box[1] > 0)
        {
            // Model kutusunun yüksekliğinden kare gövde boyutu.
            double body = MorphViewScale.bodySize(box[1]);
            return new float[]{(float) body, (float) body};
        }
        // Otherwise the stored persistent sizes are used. Each non-positive one is replaced
        // separately, from the entity type's dimensions or, if reading those throws, from 0.6 by
        // 1.8.
        float width = player.getPersistentData().m_128457_("morph_width");
        float height = player.getPersistentData().m_128457_("morph_height");
        if (width <= 0.0F || height <= 0.0F)
        {
            try
            {
                EntityDimensions d = morph.m_20680_();
                if (width <= 0.0F)
                {
                    width = d.f_20377_;
                }
                if (height <= 0.0F)
                {
                    height = d.f_20378_;
                }
            }
            catch (Throwable ignored)
            {
                if (width <= 0.0F)
                {
                    width = 0.6F;
                }
                if (height <= 0.0F)
                {
                    height = 1.8F;
                }
            }
        }
        return new float[]{width, height};
    }

    private static String morphId(EntityType<?> morph)
    {
        ResourceLocation key = EntityType.m_20613_(morph);
        // Falls back to the type's string form when it has no registry key, so the id is never
        // null.
        return key != null ? key.toString() : String.valueOf(morph);
    }

    private static List<String> overrides()
    {
        try
        {
            List<String> out = new ArrayList<>();
            // Null entries are dropped. If reading the config throws, an empty list is returned,
            // leaving only MorphCameraProfile's built-in table.
            for (String entry : Config.THIRD_PERSON_DISTANCE_OVERRIDES.get())
            {
                if (entry != null)
                {
                    out.add(entry);
                }
            }
            return out;
        }
        catch (Throwable ignored)
        {
            return List.of();
        }
    }

    private static String fmt(double d)
    {
        // Locale.ROOT keeps a dot as the decimal separator, so 4.0 prints as 4.00.
        return String.format(Locale.ROOT, "%.2f", d);
    }
}

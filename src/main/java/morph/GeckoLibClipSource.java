package morph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Names of the GeckoLib clips a morph body can play, read from GeckoLib's baked animation cache.
 * The animation file is found by id: in the body's namespace, a file named
 * {@code <path>.animation.json} under {@code animations/}. Empty without GeckoLib or a match.
 */
public final class GeckoLibClipSource {

    private static final String CACHE = "software.bernie.geckolib.cache.GeckoLibCache";

    private GeckoLibClipSource() {
    }

    /** Clip names in sorted order; an empty list when none are found. */
    public static List<String> clipsFor(LivingEntity entity) {
        if (entity == null) {
            return Collections.emptyList();
        }
        try {
            ResourceLocation type = EntityType.m_20613_(entity.m_6095_());
            if (type == null) {
                return Collections.emptyList();
            }
            Object baked;
            try {
                baked = Class.forName(CACHE).getMethod("getBakedAnimations").invoke(null);
            } catch (ClassNotFoundException e) {
                return Collections.emptyList();
            }
            if (!(baked instanceof Map<?, ?> files)) {
                return Collections.emptyList();
            }
            String fileName = "/" + type.m_135815_() + ".animation.json";
            for (Map.Entry<?, ?> e : files.entrySet()) {
                if (!(e.getKey() instanceof ResourceLocation file)) continue;
                String path = "/" + file.m_135815_();
                if (!type.m_135827_().equals(file.m_135827_()) || !path.startsWith("/animations/")
                        || !path.endsWith(fileName)) {
                    continue;
                }
                Object clips = e.getValue().getClass().getMethod("animations").invoke(e.getValue());
                if (clips instanceof Map<?, ?> byName) {
                    List<String> out = new ArrayList<>();
                    for (Object name : byName.keySet()) out.add(String.valueOf(name));
                    Collections.sort(out);
                    return out;
                }
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }
}

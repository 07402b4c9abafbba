package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class MorphVariantHandler {

    /**
     * Returns silently on any null argument. Keys missing from variantNbt leave the matching
     * property unchanged.
     */
    public static void applyVariantToEntity(LivingEntity fake, EntityType<?> type, CompoundTag variantNbt) {
        if (fake == null || type == null || variantNbt == null) {
            return;
        }
        // The DNA marker is written before, and independently of, the MCA check, so MCA morphs
        // carry it too; a failure here does not stop the rest.
        if (MorphVariant.isDnaVariant(variantNbt)) {
            try {
                fake.getPersistentData().m_128405_("morphsofpkg:dna", MorphVariant.dnaOf(variantNbt));
            } catch (Throwable ignored) {}
        }

        try {
            if (McaSupport.isMcaVariantNbt(variantNbt)) {
                McaSupport.applyVariant(fake, variantNbt);
                // MCA variants skip every vanilla branch below, even when the entity type would
                // also match one.
                return;
            }

            // Each branch needs both the type constant and the instanceof pattern to match, so a
            // type whose entity is some other class falls through with nothing applied.
            if (type == EntityType.f_20508_ && fake instanceof Parrot parrot) {
                if (variantNbt.m_128441_("Variant")) {
                    try {
                        int variantId = variantNbt.m_128451_("Variant");
                        parrot.m_28464_(Parrot.Variant.m_262398_(variantId));
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("IsBaby")) {
                    try {
                        parrot.m_146762_(variantNbt.m_128471_("IsBaby") ? -1 : 1);
                    } catch (Exception ignored) {}
                }

            } else if (type == EntityType.f_20553_ && fake instanceof Cat cat) {

                // The string "variant" key is preferred; the numeric "Variant" key is read only
                // when the string is empty.
                String variantStr = variantNbt.m_128461_("variant");
                if (!variantStr.isEmpty()) {
                    try {
                        ResourceLocation rl = ResourceLocation.m_135820_(variantStr);
                        // An unknown id or a failed lookup leaves the cat's current variant in
                        // place.
                        if (rl != null) {
                            CatVariant cv = BuiltInRegistries.f_256754_.m_7745_(rl);
                            if (cv != null) {
                                cat.m_28464_(cv);
                            }
                        }
                    } catch (Exception ignored) {}
                } else if (variantNbt.m_128441_("Variant")) {

                    // Numeric cat variants, mapped by their old id order
                    try {
                        // The array index is the numeric id: 0 gives "minecraft:tabby" and 10
                        // gives "minecraft:all_black". Ids outside 0..10 are ignored.
                        String[] oldOrder = {"tabby","black","red","siamese","british_shorthair","calico","persian","ragdoll","white","jellie","all_black"};
                        int variantId = variantNbt.m_128451_("Variant");
                        if (variantId >= 0 && variantId < oldOrder.length) {
                            ResourceLocation rl = ResourceLocation.m_135820_("minecraft:" + oldOrder[variantId]);
                            if (rl != null) {
                                CatVariant cv = BuiltInRegistries.f_256754_.m_7745_(rl);
                                if (cv != null) {
                                    cat.m_28464_(cv);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                if (variantNbt.m_128441_("CollarColor")) {
                    String colorName = variantNbt.m_128461_("CollarColor");
                    try {
                        DyeColor color = DyeColor.m_41057_(colorName, DyeColor.RED);
                        cat.m_28131_(color);
                    } catch (Exception ignored) {}
                }

                if (variantNbt.m_128441_("IsBaby")) {
                    cat.m_146762_(variantNbt.m_128471_("IsBaby") ? -1 : 1);
                }

            } else if (type == EntityType.f_20499_ && fake instanceof Wolf wolf) {

                if (variantNbt.m_128441_("Variant")) {
                    int variantId = variantNbt.m_128451_("Variant");
                    try {
                        // Writes the private "variant" field directly. If the field is missing or
                        // not an int, the lookup or setInt throws and the value is dropped.
                        Field f = Wolf.class.getDeclaredField("variant");
                        f.setAccessible(true);
                        f.setInt(wolf, variantId);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("CollarColor")) {
                    String colorName = variantNbt.m_128461_("CollarColor");
                    try {
                        DyeColor color = DyeColor.m_41057_(colorName, DyeColor.RED);
                        wolf.m_30397_(color);
                    } catch (Exception ignored) {}
                }

            } else if (type == EntityType.f_20520_ && fake instanceof Sheep sheep) {

                if (variantNbt.m_128441_("Color")) {
                    int colorId = variantNbt.m_128451_("Color");
                    try {
                        DyeColor color = DyeColor.m_41053_(colorId);
                        sheep.m_29855_(color);
                    } catch (Exception ignored) {}
                }
                // Unlike the colour, the Sheared key is applied outside any inner try, so a
                // failure here lands in the outer catch and skips the Rainbow step.
                if (variantNbt.m_128441_("Sheared")) {
                    sheep.m_29878_(variantNbt.m_128471_("Sheared"));
                }

                try {
                    if (variantNbt.m_128471_("Rainbow")) {
                        // A sheep named "jeb_" renders with rainbow wool; keep the name tag hidden
                        sheep.m_6593_(Component.m_237113_("jeb_"));
                        sheep.m_20340_(false);
                    } else if (sheep.m_8077_() && "jeb_".equals(sheep.m_7770_().getString())) {
                        sheep.m_6593_(null);
                    }
                } catch (Exception ignored) {}

            } else if (type == EntityType.f_20457_ && fake instanceof Horse horse) {

                // Horse keys map onto three private int fields: Style to markings, Color to
                // variant and Armor to armor. Each is set in its own try, so one missing field
                // does not block the others.
                if (variantNbt.m_128441_("Style")) {
                    int style = variantNbt.m_128451_("Style");
                    try {
                        Field f = Horse.class.getDeclaredField("markings");
                        f.setAccessible(true);
                        f.setInt(horse, style);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("Color")) {
                    int color = variantNbt.m_128451_("Color");
                    try {
                        Field f = Horse.class.getDeclaredField("variant");
                        f.setAccessible(true);
                        f.setInt(horse, color);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("Armor")) {
                    int armor = variantNbt.m_128451_("Armor");
                    try {
                        Field f = Horse.class.getDeclaredField("armor");
                        f.setAccessible(true);
                        f.setInt(horse, armor);
                    } catch (Exception ignored) {}
                }

            } else if (type == EntityType.f_20466_ && fake instanceof Llama llama) {

                if (variantNbt.m_128441_("Color")) {
                    int color = variantNbt.m_128451_("Color");
                    try {
                        // Same reflective pattern as the horse: a missing or non-int field drops
                        // the colour silently.
                        Field f = Llama.class.getDeclaredField("color");
                        f.setAccessible(true);
                        f.setInt(llama, color);
                    } catch (Exception ignored) {}
                }

            } else if (type == EntityType.f_20492_ && fake instanceof Villager villager) {
                try {
                    // The current villager data is passed as the fallback, so an absent Profession
                    // or Type keeps the existing value; the level does not carry over (see
                    // buildVillagerData).
                    villager.m_34375_(buildVillagerData(variantNbt, villager.m_7141_()));
                } catch (Exception ignored) {}

            } else if (type == EntityType.f_20530_ && fake instanceof ZombieVillager zombieVillager) {
                try {
                    zombieVillager.m_34375_(buildVillagerData(variantNbt, zombieVillager.m_7141_()));
                } catch (Exception ignored) {}

            } else if (type != null && MorphVariant.isIceAndFireDragon(type) && (variantNbt.m_128441_("AgeTicks") || variantNbt.m_128441_("Variant"))) {
                try {
                    if (variantNbt.m_128441_("AgeTicks")) {
                        int ageTicks = variantNbt.m_128451_("AgeTicks");
                        // Dragon age is set in days of 24000 ticks
                        Method setAge = findIafMethod(fake.getClass(), "setAgeInDays", int.class);
                        if (setAge != null) {
                            // Integer division: 50000 ticks gives 2 days, and anything under 24000
                            // gives 0.
                            setAge.invoke(fake, ageTicks / 24000);
                        }
                    }
                    if (variantNbt.m_128441_("Variant")) {
                        // Both setters are looked up on the runtime class, so subclass methods are
                        // found, and a setter that cannot be found is simply skipped. An exception
                        // from the age step also skips the variant step, since both share one try.
                        int color = IaFVariantPolicy.clampColor(variantNbt.m_128451_("Variant"));
                        Method setVariant = findIafMethod(fake.getClass(), "setVariant", int.class);
                        if (setVariant != null) {
                            setVariant.invoke(fake, color);
                        }
                    }
                } catch (Exception ignored) {}
            }

        } catch (Exception ignored) {
        }
    }

    // Searches the class hierarchy for a declared method with a single parameter
    private static Method findIafMethod(Class<?> start, String name, Class<?> param) {
        // Walks from the given class up through its superclasses, stopping before Object, and
        // returns the first declared match made accessible, or null if none matches. Only
        // NoSuchMethodException moves the search upward; any other reflection error propagates to
        // the caller's catch.
        Class<?> c = start;
        while (c != null && c != Object.class) {
            try {
                Method m = c.getDeclaredMethod(name, param);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Type and profession start from the fallback, or from fixed defaults when it is null, and are
     * replaced only by a successful lookup. The level never comes from the fallback: it is 1
     * unless Level is present, in which case it is clamped to 1..5, so Level 9 becomes 5 and 0
     * becomes 1. A failure midway keeps whatever was set before it.
     */
    private static VillagerData buildVillagerData(CompoundTag nbt, VillagerData fallback) {
        VillagerType type = fallback != null ? fallback.m_35560_() : VillagerType.f_35821_;
        VillagerProfession profession = fallback != null ? fallback.m_35571_() : VillagerProfession.f_35585_;
        int level = 1;
        try {
            if (nbt.m_128441_("Profession")) {
                VillagerProfession vp = lookupProfession(nbt.m_128461_("Profession"));
                if (vp != null) profession = vp;
            }
            if (nbt.m_128441_("Type")) {
                VillagerType vt = lookupVillagerType(nbt.m_128461_("Type"));
                if (vt != null) type = vt;
            }
            if (nbt.m_128441_("Level")) {
                level = Math.max(1, Math.min(5, nbt.m_128451_("Level")));
            }
        } catch (Exception ignored) {}
        return new VillagerData(type, profession, level);
    }

    private static ResourceLocation toResourceLocation(String key) {
        if (key == null || key.isEmpty()) return null;
        // A colon after the first character means the key already has a namespace; otherwise
        // "minecraft:" is prefixed, so "farmer" becomes "minecraft:farmer". A key that starts with
        // a colon also gets the prefix.
        return key.indexOf(':') > 0 ? ResourceLocation.m_135820_(key) : ResourceLocation.m_135820_("minecraft:" + key);
    }

    private static VillagerProfession lookupProfession(String key) {
        ResourceLocation rl = toResourceLocation(key);
        // Returns null for a null or empty key; this also keeps the key.indexOf call below from
        // ever seeing null.
        if (rl == null && (key == null || key.isEmpty())) return null;
        try {
            VillagerProfession vp = rl != null ? ForgeRegistries.VILLAGER_PROFESSIONS.getValue(rl) : null;

            // Retry lower-cased for keys without a namespace
            if (vp == null && key.indexOf(':') < 0 && !key.equals(key.toLowerCase(Locale.ROOT))) {
                rl = ResourceLocation.m_135820_("minecraft:" + key.toLowerCase(Locale.ROOT));
                if (rl != null) vp = ForgeRegistries.VILLAGER_PROFESSIONS.getValue(rl);
            }
            // Null means no match, and buildVillagerData then keeps its fallback profession.
            return vp;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static VillagerType lookupVillagerType(String key) {
        ResourceLocation rl = toResourceLocation(key);
        // There is no lower-case retry here, unlike lookupProfession; null or a failed lookup
        // leaves the caller's type unchanged.
        if (rl == null) return null;
        try {
            return BuiltInRegistries.f_256934_.m_7745_(rl);
        } catch (Exception ignored) {
            return null;
        }
    }
}

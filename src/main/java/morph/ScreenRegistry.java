/*
 * Singleton adapter that answers MorphMenuFilter.Registry queries about untyped menu cells, which
 * may be MorphVariant, EntityType or PlayerMorphData objects. typeOf reduces variants and raw
 * types to an EntityType, and most methods return a neutral value ("", "zzz", null, false or 0)
 * for anything else. This lets the filter pass mixed cells through unchanged. Type facts come from
 * SoulLedger.idOf, the Forge entity registry, MorphVariant's static helpers and CobblemonSupport,
 * while ban state comes from SoulClient.
 */
package morph;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@link MorphMenuFilter.Registry}'nin ekran (Forge) uygulaması — çoğu satırlık
 * sarmalayıcı; tür metası kayıttan, banlılık {@link SoulClient}'tan gelir.
 */
final class ScreenRegistry implements MorphMenuFilter.Registry {

    static final ScreenRegistry INSTANCE = new ScreenRegistry();

    private ScreenRegistry() { }

    /** Hücre girdisinin varlık türü (varyant veya doğrudan tür); yoksa null. */
    private static EntityType<?> typeOf(Object entry) {
        // A PlayerMorphData cell gives null, so id, namespace and cellType treat player cells as
        // typeless.
        if (entry instanceof MorphVariant v) return v.getType();
        if (entry instanceof EntityType<?> t) return t;
        return null;
    }

    // ── seçim kimliği / kart metası ──────────────────────────────────────

    @Override public String id(Object cell) {
        EntityType<?> t = typeOf(cell);
        // The empty string covers typeless cells and types that SoulLedger.idOf cannot name.
        if (t == null) return "";
        String id = SoulLedger.idOf(t);
        return id == null ? "" : id;
    }

    @Override public String name(Object cell) {
        // Of the three cell kinds, this is the only method besides playerName that handles
        // PlayerMorphData. Unknown cells show "?".
        if (cell instanceof MorphVariant v) return v.getDisplayName();
        if (cell instanceof EntityType<?> t) return t.m_20676_().getString();
        if (cell instanceof PlayerMorphData d) return d.getPlayerName();
        return "?";
    }

    @Override public String namespace(Object cell) {
        EntityType<?> t = typeOf(cell);
        // Typeless cells and types with no registry key get "zzz". In plain string order that
        // comes after namespaces such as "minecraft".
        if (t == null) return "zzz";
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(t);
        return key == null ? "zzz" : key.m_135827_();
    }

    @Override public Object cellType(Object cell) {
        return typeOf(cell);
    }

    // ── yetkinlik / varyantlar ───────────────────────────────────────────

    @Override public Set<Object> variantTypes(Set<Object> possessed) {
        Set<Object> out = new HashSet<>();
        // The result is a new set holding the base type of each possessed variant. Non-variant
        // entries and variants with a null type are skipped, and null input gives an empty set.
        if (possessed == null) return out;
        for (Object o : possessed) {
            if (o instanceof MorphVariant v && v.getType() != null) out.add(v.getType());
        }
        return out;
    }

    @Override public Object variantType(Object variant) {
        return variant instanceof MorphVariant v ? v.getType() : null;
    }

    @Override public String variantName(Object variant) {
        return variant instanceof MorphVariant v ? v.getDisplayName() : "";
    }

    @Override public Object variantNbt(Object variant) {
        return variant instanceof MorphVariant v ? v.getNbtData() : null;
    }

    // ── tür sınıfları ────────────────────────────────────────────────────

    @Override public boolean isPartType(Object type) {
        // A type counts as a part type when normalizeMorphType maps it to a different object. This
        // is a reference comparison, not equals.
        return type instanceof EntityType<?> t
                && MorphVariant.normalizeMorphType(t) != t;
    }

    @Override public boolean isNestedType(Object type) {
        return type instanceof EntityType<?> t && MorphVariant.isNestedVariant(t);
    }

    @Override public Object nestedParent(Object type) {
        return type instanceof EntityType<?> t ? MorphVariant.nestedVariantParent(t) : null;
    }

    @Override public boolean nestedHidden(Object type, Set<Object> possessed) {
        if (!(type instanceof EntityType<?> t)) return false;
        if (!MorphVariant.isNestedVariant(t)) return false;
        // The cell is hidden only when its nested parent, in the form nestedVariantParent returns
        // it, is itself in the possessed set. A null set never hides anything.
        return possessed != null && possessed.contains(MorphVariant.nestedVariantParent(t));
    }

    @Override public boolean isCobblemon(Object type) {
        return type instanceof EntityType<?> t && CobblemonSupport.isCobblemonType(t);
    }

    @Override public boolean banned(Object type) {
        if (!(type instanceof EntityType<?> t)) return false;
        String id = SoulLedger.idOf(t);
        // Null or empty ids are never banned, and SoulClient is not asked about them.
        return id != null && !id.isEmpty() && SoulClient.banned(id);
    }

    @Override public boolean plainFormMissing(Object type, Set<Object> possessed) {
        if (!(type instanceof EntityType<?> t) || possessed == null) return false;
        Set<MorphVariant> typed = new HashSet<>();
        for (Object o : possessed) {
            // Only MorphVariant entries reach isPlainFormMissing. Raw EntityType entries in
            // possessed are dropped.
            if (o instanceof MorphVariant v) typed.add(v);
        }
        return MorphVariant.isPlainFormMissing(typed, t);
    }

    // ── sıralama / filtre anahtarları ────────────────────────────────────

    @Override public boolean matchesMod(Object type, String query) {
        return type instanceof EntityType<?> t && MorphModFilter.matches(t, query);
    }

    @Override public int pokedexNumber(Object variant) {
        if (!(variant instanceof MorphVariant v)) return 0;
        // Non-variants get 0. Variants get the Pokédex number of the species id read from their
        // NBT.
        return CobblemonSupport.pokedexNumber(
                CobblemonSupport.speciesIdFromEntityNbt(v.getNbtData()));
    }

    @Override public String playerName(Object player) {
        // Returns null, not "", for anything that isn't player data.
        return player instanceof PlayerMorphData d ? d.getPlayerName() : null;
    }

    // ── ipucu ────────────────────────────────────────────────────────────

    /** Tür açıklaması — ipucu satırları için. */
    static String describe(Object cell) {
        EntityType<?> t = typeOf(cell);
        // A null cell gives "null". A type whose display component is null falls back to its
        // toString.
        if (t == null) return String.valueOf(cell);
        Component d = t.m_20676_();
        return d == null ? String.valueOf(t) : d.getString();
    }
}

package morph;

import java.util.UUID;

/**
 * Gercek oyuncu morph scene/fake-player kurulumu icin saf factory core'u.
 *
 * Akisi acik, sirali bir pipeline olarak sunar:
 *
 *   1) profile  -> UUID/profile resolve
 *   2) skin     -> skin saglamayi kos
 *   3) player   -> fake player olustur (null ise dur)
 *   4) pose     -> pose reset
 *   5) metadata -> skin metadata'sini yakala
 *   6) model    -> render model registration
 *
 * Erken cikislar: profile bulunamazsa veya fake player null ise null doner.
 */
public final class MorphPlayerSceneFactory {

    /** Oyun tarafi (profile/skin/player/render) baglarini saran arayuz. */
    public interface Game {
        /** data icin UUID/profile objesi; bulunamazsa null. */
        Object resolveProfile(PlayerMorphData data);
        /** data icin skin'in hazir olmasini saglar. */
        void ensureSkin(PlayerMorphData data);
        /** fake player olusturur; null = basarisiz. */
        Object createPlayer(PlayerMorphData data, Object profile);
        /** pose reset. */
        void resetPose(Object livingPlayer);
        /** skin metadata capture. */
        void captureSkinMetadata(PlayerMorphData data, Object profile);
        /** render model register. */
        void registerModel(PlayerMorphData data, Object livingPlayer);
    }

    /** Mevcut sahne cache'ine okuma erisimi. */
    public interface Cache {
        Object get(PlayerMorphData data);
    }

    /** Tek bir data icin pipeline'i tetikleyen sarmalayici. */
    public interface Builder {
        Object build(PlayerMorphData data);
    }

    public enum Step {
        /**
         * Constant order matches the call order in build, and stepName relies on it. For example,
         * index 2 gives PLAYER and index 6 gives "?".
         */
        PROFILE, SKIN, PLAYER, POSE, METADATA, MODEL
    }

    /** step index'ini adla doner; gecersiz index icin "?". */
    static String stepName(int index) {
        Step[] all = Step.values();
        return index >= 0 && index < all.length ? all[index].name() : "?";
    }

    private MorphPlayerSceneFactory() {
    }

    /**
     * Tek bir oyuncu morph sahnesini sirali pipeline ile kurar. Profile veya
     * fake player bulunamazsa null doner ve sonraki adimlar kosmaz.
     */
    public static Object build(PlayerMorphData data, Game game) {
        if (data == null || game == null) return null;
        Object profile = game.resolveProfile(data);
        if (profile == null) return null;
        // The skin is ensured before the fake player is created. Its metadata is captured only
        // after a player exists. If createPlayer returns null, no pose, metadata or model step
        // runs.
        game.ensureSkin(data);
        Object player = game.createPlayer(data, profile);
        if (player == null) return null;
        game.resetPose(player);
        game.captureSkinMetadata(data, profile);
        game.registerModel(data, player);
        return player;
    }

    /**
     * Unlocked oyuncu scene'lerini onceden kurar; cache'te zaten olanlari
     * tekrar kurmaz.
     */
    public static void preload(Iterable<PlayerMorphData> unlocked, Cache cache, Builder builder) {
        if (unlocked == null || cache == null || builder == null) return;
        for (PlayerMorphData data : unlocked) {
            // Null entries and entries already in the cache are skipped. The value returned by
            // build is not used here.
            if (!needsBuild(data, cache)) continue;
            builder.build(data);
        }
    }

    /** Sahnede zaten varsa tekrar kurulmaz (cache korunur). */
    public static boolean needsBuild(PlayerMorphData data, Cache cache) {
        return data != null && cache != null && cache.get(data) == null;
    }

    /** Log satiri icin kisa (8-haneli) id. */
    public static String shortId(UUID id) {
        // Takes the first 8 characters of the canonical form, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 gives 123e4567.
        return id == null ? "-" : id.toString().substring(0, 8);
    }
}

package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * FNAF fork morph'larinin saf-karar mantigi.
 *
 * Namespace setini, nesil siniflandirmasini, scream adayi turetimini ve duran-poz
 * klip secimini saf fonksiyonlarda toplar; hicbir {@code EntityType<?>} constant'ini
 * referanslamaz.
 */
public final class FnafMorphPolicy {

    /** FNAF fork mod namespace'leri (hedef mod id'leri, lowercase). */
    public static final Set<String> NAMESPACES = Set.of(
            "fnaf_mod",
            "management_wanted",
            "ya_fnafmod"
    );

    /** Bekleme suresi (saniye). */
    public static final int COOLDOWN_SECONDS = 8;

    /** Animatronik saldiri menzili. */
    public static final double REACH = 3.6;

    /** Jumpscare'da 2 sn yavaslama. */
    public static final int SCARE_SLOW_TICKS = 40;

    /** Oyuncu saldirisina hafif hasar bonusu. */
    public static final double DAMAGE_MULT = 1.15;

    /** Animatronik hizi — 0.25'in dortte biri. */
    public static final double STATIC_SPEED = 0.25D / 4.0D;

    /**
     * Duran pozu icin gerekli sabit-tutma suresi (tick).
     * 100 tick = 5 sn. Hareket aninda sayac sifirlanir.
     */
    public static final int STILL_HOLD_TICKS = 100;

    /**
     * Families are guessed from substrings of the entity path; CLASSIC is the fallback when
     * nothing matches.
     */
    public enum Generation {
        CLASSIC,     // FNAF 1
        TOY,         // FNAF 2
        SPRINGTRAP,  // FNAF 3
        NIGHTMARE,   // FNAF 4
        FUNTIME      // Funtime/baby ailesi
    }

    private FnafMorphPolicy() {
    }

    /** {@code namespace} FNAF fork mod'larindan biri mi (lowercase karsilastirma). */
    public static boolean isFnaf(String namespace) {
        // A null namespace is never FNAF. Lowercasing with Locale.ROOT keeps the match the same
        // under any default locale.
        return namespace != null && NAMESPACES.contains(namespace.toLowerCase(Locale.ROOT));
    }

    /** Entity yolundan nesli tahmin eder; bilinmiyorsa CLASSIC. */
    public static Generation generationOf(String entityPath) {
        // A null or empty path classifies as CLASSIC without scanning.
        String p = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return Generation.CLASSIC;
        // Springtrap kontrolu digerlerinden once gelir.
        if (containsAny(p, "springtrap", "spring_bonnie", "springbonnie", "scraptrap")) return Generation.SPRINGTRAP;
        // The checks run in order and the first match wins. For example, "nightmare_ballora" is
        // NIGHTMARE, not FUNTIME, and "scraptrap" is SPRINGTRAP.
        if (containsAny(p, "nightmare", "fredbear", "golden", "nfredbear", "shadow")) return Generation.NIGHTMARE;
        if (containsAny(p, "funtime", "circus", "baby", "ballora", "ennard", "lolbit",
                "bonbon", "bidybab", "minireena", "molten", "scrapbaby", "glitchtrap")) return Generation.FUNTIME;
        // "toy_" and "jj_" keep their underscore, so only those prefixed forms match.
        if (containsAny(p, "toy_", "mangle", "balloon", "puppet", "marionette", "jj_", "withered", "endo")) return Generation.TOY;
        return Generation.CLASSIC;
    }

    /**
     * Jumpscare icin denenecek ses adaylarini oncelik sirasiyla uretir:
     * karaktere ozel ses > nesle gore ses > modun genel sesi.
     */
    public static List<String> screamCandidates(String namespace, String entityPath) {
        // A null namespace or path becomes empty. A namespace outside the three handled ones
        // yields an empty list.
        String ns = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT);
        String p = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);
        Generation gen = generationOf(p);
        List<String> out = new ArrayList<>();
        // List order is the try order. Entries can repeat: a CLASSIC path gets jumpscare_fnaf1
        // from the switch and again as the final fallback.
        if ("ya_fnafmod".equals(ns)) {
            // Once karaktere ozel sesler, sonra nesil sesi, en son genel ses.
            yaCharacterVoice(ns, p, out);
            switch (gen) {
                case SPRINGTRAP -> out.add(ns + ":jumpscare_fnaf3");
                case NIGHTMARE -> {
                    out.add(ns + ":jumpscare_fnaf4_nightmare");
                    out.add(ns + ":jumpscare_fnaf4");
                    out.add(ns + ":jumpscare_fnaf1_gfreddy");
                }
                case TOY -> out.add(ns + ":jumpscare_fnaf2");
                case FUNTIME -> out.add(ns + ":jumpscare_fnaf6");
                default -> out.add(ns + ":jumpscare_fnaf1");
            }
            // The generic sound is always last, so at least one candidate exists for this
            // namespace.
            out.add(ns + ":jumpscare_fnaf1");
        } else if ("management_wanted".equals(ns)) {
            // These checks are independent, so one path can add several character sounds, in this
            // order.
            if (p.contains("glamrock") || p.contains("story_mode") || p.contains("sb_")) out.add(ns + ":sb_jumpscare");
            if (p.contains("ignited")) out.add(ns + ":tjoc_jumpscare");
            if (p.contains("j_rs")) out.add(ns + ":jrs_jumpscare");
            if (p.contains("facility_")) out.add(ns + ":facility_jumpscare");
            if (p.contains("golden")) out.add(ns + ":golden_freddy_jumpscare");
            if (p.contains("phantom")) out.add(ns + ":phantom_jumpscare");
            if (p.contains("bag_")) out.add(ns + ":bag_jumpscare");
            switch (gen) {
                case SPRINGTRAP -> out.add(ns + ":fnaf3_jumpscare");
                case NIGHTMARE -> {
                    // A "golden" path classified as NIGHTMARE gets golden_freddy_jumpscare here as
                    // well as above.
                    out.add(ns + ":golden_freddy_jumpscare");
                    out.add(ns + ":fnaf4_jumpscare");
                }
                case TOY -> {
                    out.add(ns + ":fnaf2_jumpscare");
                    out.add(ns + ":balloon_pop");
                }
                case FUNTIME -> out.add(ns + ":fnaf6_jumpscare");
                default -> out.add(ns + ":jumpscare");
            }
            out.add(ns + ":jumpscare");
        } else if ("fnaf_mod".equals(ns)) {
            switch (gen) {
                case SPRINGTRAP -> out.add(ns + ":fnaf3scream");
                case NIGHTMARE -> out.add(ns + ":fnaf4scream");
                case TOY -> out.add(ns + ":fnaf2_scream");
                // FUNTIME shares the FNAF 2 scream in this namespace.
                case FUNTIME -> out.add(ns + ":fnaf2_scream");
                default -> out.add(ns + ":fnaf1_scream");
            }
            out.add(ns + ":fnaf1_scream");
        }
        return out;
    }

    /**
     * Oynanan karaktere gore ya_fnafmod'daki karaktere ozel korku seslerini ekler;
     * eslesmeyen karakter icin hicbir sey eklenmez.
     */
    private static void yaCharacterVoice(String ns, String p, List<String> out) {
        // Every matching substring adds its sound. "funtime_foxy" also contains "foxy", so it adds
        // jumpscare_fnafsl_ffoxy first and then anima_foxy_killvoice.
        if (p.contains("pitbonnie")) out.add(ns + ":anima_pitbonnie_scream");
        if (p.contains("glitchtrap")) out.add(ns + ":anima_glitchtrap_killvoice");
        if (p.contains("yellow_rabbit")) out.add(ns + ":anima_yellowrabbit_killvoice");
        if (p.contains("scraptrap")) out.add(ns + ":anima_scraptrap_killvoice");
        if (p.contains("scrap_baby") || p.contains("scrapbaby")) out.add(ns + ":anima_scrapbaby_killvoice");
        if (p.contains("lefty")) out.add(ns + ":anima_lefty_killvoice");
        if (p.contains("molten")) out.add(ns + ":anima_moltenfreddy_killvoice");
        if (p.contains("funtime_freddy")) out.add(ns + ":anima_ftfreddy_killvoice");
        if (p.contains("funtime_foxy")) out.add(ns + ":jumpscare_fnafsl_ffoxy");
        if (p.contains("funtime_chica") || p.contains("withered_chica")) out.add(ns + ":anim_wchica_killvoice");
        if (p.contains("ballora")) out.add(ns + ":anim_ballora_killvoice");
        if (p.contains("ennard")) out.add(ns + ":jumpscare_fnafsl_ennard");
        if (p.contains("minireena")) out.add(ns + ":jumpscare_fnafsl_mini");
        if (p.contains("toy_freddy")) out.add(ns + ":anim_toyfreddy_killvoice");
        if (p.contains("foxy")) out.add(ns + ":anima_foxy_killvoice");
        if (p.contains("fredbear") || p.contains("nightmare_freddy") || p.contains("golden"))
            out.add(ns + ":anima_nfredbear_killvoice");
        if (p.contains("plushbaby")) out.add(ns + ":anima_plushbaby_killvoice");
        if (p.contains("neddbear")) out.add(ns + ":anim_neddbear_killvoice");
        if (p.contains("rockstar_bonnie")) out.add(ns + ":anim_rockbonnie_killvoice");
        if (p.contains("barry_polar"))
            out.add(ns + (p.contains("withered") ? ":anim_wbpolar_killvoice" : ":anim_bpolar_killvoice"));
        if (p.contains("gus_the_pug")) out.add(ns + ":anim_guspug_killvoice");
        if (p.contains("springtrap") || p.contains("spring_bonnie") || p.contains("springbonnie"))
            out.add(ns + ":anima_springtrap_killvoice");
    }

    /** Jumpscare icin aranan animasyon klip adlari. */
    public static String[] clipNames() {
        // A new array is returned on each call, so a caller changing it does not affect later
        // calls.
        return new String[]{"jumpscare", "scare", "scream", "attack", "kill", "bite"};
    }

    /** Jumpscare sesi icin basit pitch secimi. */
    public static float screamPitch(String entityPath) {
        String p = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);
        // The first matching rule sets the pitch. "balloon" or any "bb" is checked before "baby",
        // and a path with both "baby" and "nightmare" gets 1.15.
        if (p.contains("balloon") || p.contains("bb")) return 1.25f; // bebek sesini yukselt
        if (p.contains("baby") || p.contains("ballora")) return 1.15f;
        if (p.contains("nightmare") || p.contains("springtrap")) return 0.85f; // agir/deep
        return 1.0f;
    }

    /**
     * Duran poz klip tokenlari (oncelik sirali; onde olan daha yuksek puan alir) ve
     * bu kelimelerden birini iceren klibi eleyen yasak listesi.
     */
    private static final String[] STILL_TOKENS = {
            "deactivated", "deactivate", "shutdown", "shut_down", "turnoff", "turn_off",
            "idle_off", "powered_off", "power_off",
            "asleep", "sleeping", "sleep", "sittingidle", "sitting", "sit"
    };
    /**
     * A clip containing any banned word scores 0 even if it also holds a pose token. For example,
     * "sit_open" is rejected by "open".
     */
    private static final String[] STILL_BAN = {
            "walk", "run", "jump", "attack", "jumpscare", "scare", "scream", "bite", "kill",
            "hurt", "death", "die", "spawn", "door", "open", "close", "crawl", "carry",
            "throw", "break", "perform"
    };

    /**
     * Sneak + yerde + hareketsiz + sabit-tutma &gt;= {@link #STILL_HOLD_TICKS} iken duran poz aktiftir.
     */
    public static boolean stillPoseActive(boolean sneaking, boolean onGround, boolean moving, int holdTicks) {
        // All four conditions must hold at once. A hold of exactly STILL_HOLD_TICKS already
        // counts.
        return sneaking && onGround && !moving && holdTicks >= STILL_HOLD_TICKS;
    }

    /** Duran poz klip adayini puanlar; 0 = aday degil. Kisa adlar biraz daha yuksek puan alir. */
    public static int stillClipScore(String clip) {
        if (clip == null || clip.isEmpty()) return 0;
        String c = clip.toLowerCase(java.util.Locale.ROOT);
        for (String bad : STILL_BAN) {
            if (c.contains(bad)) return 0;
        }
        int best = 0;
        for (int i = 0; i < STILL_TOKENS.length; i++) {
            if (c.contains(STILL_TOKENS[i])) {
                // Earlier tokens score higher: (15 - index) * 100, minus length/4 capped at 40.
                // For "sleeping" (length 8), "sleeping" at index 10 gives 500 - 2 = 498, which
                // beats "sleep" at index 11 with 400 - 2. Since the penalty is at most 40, a
                // matching token always scores 60 or more, and a token never falls below the next
                // one.
                int score = (STILL_TOKENS.length - i) * 100 - Math.min(40, c.length() / 4);
                if (score > best) best = score;
            }
        }
        // 0 means no token matched.
        return Math.max(best, 0);
    }

    /**
     * Returns the highest-scoring clip. On a tie the strict > keeps the earlier clip, and a list
     * with no positive score returns null.
     */
    public static String pickStillClip(List<String> clips) {
        if (clips == null || clips.isEmpty()) return null;
        String best = null;
        int bestScore = 0;
        for (String clip : clips) {
            int s = stillClipScore(clip);
            if (s > bestScore) {
                bestScore = s;
                best = clip;
            }
        }
        return best; // null => uygun duran poz klibi yok
    }

    /** SHIFT birakilinca donulecek idle klip: yasakli kelime icermeyen en kisa "idle" klibi. */
    public static String pickIdleClip(List<String> clips) {
        if (clips == null || clips.isEmpty()) return null;
        String best = null;
        for (String clip : clips) {
            String c = clip.toLowerCase(java.util.Locale.ROOT);
            // Only clips containing "idle" qualify. The pose ban list still applies, so
            // "idle_walk" is skipped.
            if (!c.contains("idle")) continue;
            boolean banned = false;
            for (String bad : STILL_BAN) {
                if (c.contains(bad)) {
                    banned = true;
                    break;
                }
            }
            if (banned) continue;
            // The shortest name wins, with ties going to the first in the list. The clip is
            // returned in its original case.
            if (best == null || c.length() < best.length()) best = clip;
        }
        return best;
    }

    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) {
            if (haystack.contains(n)) return true;
        }
        return false;
    }
}

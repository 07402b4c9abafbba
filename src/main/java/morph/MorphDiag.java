package morph;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yutulan hatalar (boş {@code catch(Throwable)}) için opt-in tanı günlüğü.
 * {@link Config#SWALLOWED_CATCH_DEBUG} kapalıyken bir boolean okuması dışında
 * hiçbir şey yapmaz.
 *
 * <p>Yalnızca metin (yer-etiketi + konu) tutulur; aynı (yer + konu) çifti bir kez yazılır.</p>
 */
public final class MorphDiag {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Yazılmış (yer + konu) anahtarları — aynısı bir daha yazılmaz. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private MorphDiag() {}

    /**
     * Yutulan bir hatayı, seçenek açıkken ve bu yer+konu çifti için ilk kezse
     * bir kez yazar. Asla fırlatmaz.
     */
    public static void swallow(String site, Object about, Throwable t) {
        try {
            // The option is read first, so with it off nothing is built or stored; this read is
            // the only cost.
            if (!Config.SWALLOWED_CATCH_DEBUG.get()) return;
            String siteKey = site == null ? "?" : site;
            String aboutKey = about == null ? "?" : String.valueOf(about);
            // The add is both the once-only check and the record. Two threads racing on the same
            // pair log it once. The set is only cleared by resetForTest, so a logged pair stays
            // quiet from then on.
            if (!LOGGED.add(siteKey + "|" + aboutKey)) return;
            LOGGER.warn("[MorphMenu:{}] {} -> {}", siteKey, aboutKey,
                    t == null ? "?" : t.toString());
        } catch (Throwable ignored) {
            // Tanı kancası asla çağırıcıyı bozmaz.
        }
    }

    /**
     * Ortak kodda yutulan hatalar için aynı opt-in, tekil, salt-metin günlüğü;
     * anahtarları {@link #swallow} anahtarlarından ayrı tutulur. Asla fırlatmaz.
     */
    public static void swallowCommon(String site, Object about, Throwable t) {
        try {
            if (!Config.SWALLOWED_CATCH_DEBUG.get()) return;
            String siteKey = site == null ? "?" : site;
            String aboutKey = about == null ? "?" : String.valueOf(about);
            // The "c|" prefix keeps these keys apart from swallow's keys, so the same site and
            // subject can be logged once by each method.
            if (!LOGGED.add("c|" + siteKey + "|" + aboutKey)) return;
            LOGGER.warn("[Morph:{}] {} -> {}", siteKey, aboutKey,
                    t == null ? "?" : t.toString());
        } catch (Throwable ignored) {
            // Tanı kancası asla çağırıcıyı bozmaz.
        }
    }

    /** Yazılmış anahtar sayısı (testler için). */
    static int loggedCount() {
        return LOGGED.size();
    }

    /** Testler arası sıfırlama. */
    static void resetForTest() {
        LOGGED.clear();
    }
}

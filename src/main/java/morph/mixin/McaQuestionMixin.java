/*
 * Filters the answer list after getValidAnswers has built it. Divorce-prefixed answers are dropped
 * when McaSupport reports the villager as bound, and procreate-prefixed ones are dropped for a
 * same-gender pair. Prefixes are matched on lower-cased text, so "Divorce_Now" counts as divorce.
 * A static logger and a concurrent key set are shared by every instance, and the set limits
 * per-pair logging to the first occurrence. Any failure returns the list the original method
 * produced.
 */
package morph.mixin;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA dialog cevap listesini filtreler.
 * <p>
 * Hook noktasi: {@code Question.getValidAnswers(ServerPlayer, VillagerLike)}.
 * Koylu parametresi {@code @Coerce Object} olarak alinir; {@code Entity}
 * degilse dokunulmaz.
 * <p>
 * Yalniz {@code procreate*} ve {@code divorce*} cevaplari kesilir:
 * <ul>
 *   <li>oyuncu ↔ koylu cinsiyeti ayni → {@code procreate} gizle.</li>
 *   <li>koylu bagli → {@code divorce} gizle.</li>
 * </ul>
 * Filtre listeyi tamamen bosaltirsa orijinal liste korunur; hata olursa da
 * orijinal liste korunur.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.resources.data.dialogue.Question",
    remap = false
)
public abstract class McaQuestionMixin {

  private static final Logger LOGGER = LogUtils.getLogger();

  /** Ayni oyuncu↔koylu cifti icin log mesajini yalniz bir kez yaz. */
  private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

  /**
   * Injecting at RETURN means the original list already exists. cancellable is required for
   * setReturnValue to swap in the filtered copy.
   */
  @Inject(method = "getValidAnswers", at = @At("RETURN"), require = 0, cancellable = true)
  private void morphsofpkg$filterDialogueAnswers(ServerPlayer player, @Coerce Object villager,
                                              CallbackInfoReturnable<List<String>> cir) {
    try {
      List<String> answers = cir.getReturnValue();
      if (answers == null || answers.isEmpty()) {
        return;
      }
      if (player == null) {
        return;
      }
      // The coerced argument is used only when it is an Entity; any other villager type passes
      // through unchanged.
      if (!(villager instanceof Entity mcaVillager)) {
        return;
      }

      boolean bound = McaSupport.isBound(mcaVillager);
      boolean sameGender = McaSupport.sameGenderPair(player, mcaVillager);

      // This only decides whether the unfiltered case gets logged, so it is computed before the
      // early exit.
      boolean relevant = containsMarriageAnswer(answers);

      if (!bound && !sameGender) {
        // Filtre uygulanmadi; listede evlilik cevabi varsa teshis icin logla.
        if (relevant) {
          logOnce(player, mcaVillager, bound, sameGender, answers, answers);
        }
        return;
      }

      // A new list is built, and the returned one is not edited. Null entries are skipped, so a
      // swapped-in list never contains nulls. Example with bound=true and sameGender=false:
      // ["Chat", "divorcePapers", "procreate"] becomes ["Chat", "procreate"].
      List<String> filtered = new ArrayList<>(answers.size());
      for (String answer : answers) {
        if (answer == null) {
          continue;
        }
        String key = answer.toLowerCase(Locale.ROOT);
        if (bound && key.startsWith("divorce")) {
          continue;
        }
        if (sameGender && key.startsWith("procreate")) {
          continue;
        }
        filtered.add(answer);
      }
      // Hicbir cevap kalmiyorsa orijinal listeyi birak.
      if (filtered.isEmpty()) {
        // Example: a bound villager whose only answer is "divorce" leaves the filtered list empty.
        // This line logs, and the original ["divorce"] is kept.
        LOGGER.info("[MorphMCA] cevap filtresi tum listeyi bosaltti (bagli={} ayniCinsiyet={} cinsiyetler={}) - orijinal korundu.",
            bound, sameGender, genderPair(player, mcaVillager));
        return;
      }
      // The before and after lists are logged ahead of the swap, but only the first time this pair
      // reaches either logOnce call.
      logOnce(player, mcaVillager, bound, sameGender, answers, filtered);
      cir.setReturnValue(filtered);
    } catch (Throwable t) {
      LOGGER.warn("[MorphMCA] cevap filtresi hata verdi; orijinal liste korundu: {}", t.toString());
    }
  }

  /**
   * Returns true as soon as any non-null answer starts, case-insensitively, with procreate or
   * divorce. It only gates the unfiltered log.
   */
  private static boolean containsMarriageAnswer(List<String> answers) {
    for (String answer : answers) {
      if (answer == null) continue;
      String key = answer.toLowerCase(Locale.ROOT);
      if (key.startsWith("procreate") || key.startsWith("divorce")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds "player/villager" gender names for log lines. If either lookup throws, the result is
   * "?/?", so logging cannot abort the filter.
   */
  private static String genderPair(ServerPlayer player, Entity villager) {
    try {
      return McaSupport.genderNameOfPlayer(player) + "/" + McaSupport.genderNameOfVillager(villager);
    } catch (Throwable t) {
      return "?/?";
    }
  }

  private static void logOnce(ServerPlayer player, Entity villager, boolean bound,
                              boolean sameGender, List<String> before, List<String> after) {
    try {
      // The key joins the two m_20148_ values with a pipe. Set.add returns false for a key already
      // present, and LOGGED is never cleared here, so each pair logs at most once.
      String key = player.m_20148_() + "|" + villager.m_20148_();
      if (!LOGGED.add(key)) return;
      LOGGER.info("[MorphMCA] cevap filtresi: oyuncu={} koylu={} bagli={} ayniCinsiyet={} cinsiyetler={} once={} sonra={}",
          player.m_36316_().getName(),
          villager.m_7755_().getString(),
          bound, sameGender,
          genderPair(player, villager),
          before, after);
    } catch (Throwable ignored) {
    }
  }
}

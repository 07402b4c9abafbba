/*
 * Forge event handlers decide whether a mob may pick a player as its target, or be turned onto
 * one, from the player's current morph in MorphCapabilityProvider.MORPH_CAP. onLivingSetTarget
 * cancels a target change toward a player in several cases: the mob is that player's ally
 * according to MutantMorphHandler.allyOwnerOf, it has the morph's type, MorphHostilePolicy rules
 * the targeting out under Config.HOSTILE_MODE, or the mob and the morph come from the same group
 * set. onLivingHurtDostDusman runs when a player hurts a Mob and makes the mob target that player
 * unless one of the same type, policy or group checks exempts it. Both handlers share the five
 * static type sets and the two hostility helpers. In each handler the first matching rule returns,
 * so the order of the checks decides the outcome.
 */
package morph;

import java.util.Set;

import morph.handler.MutantMorphHandler;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "morphsofpkg",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class MorphHostileHandler {

    /* ------------------------------------------------------------------ */
    /*  GRUPLAR                                                            */
    /* ------------------------------------------------------------------ */

    private static final Set<EntityType<?>> HOSTILE_GROUP = Set.of(
            EntityType.f_20501_,
            EntityType.f_20530_,
            EntityType.f_20458_,
            EntityType.f_20562_,
            EntityType.f_20531_,
            EntityType.f_20524_,
            EntityType.f_20481_,
            EntityType.f_20497_,
            EntityType.f_20558_,
            EntityType.f_20566_,
            EntityType.f_20551_,
            EntityType.f_20479_,
            EntityType.f_20554_,
            EntityType.f_20495_,
            EntityType.f_20511_,
            EntityType.f_20512_,
            EntityType.f_20456_,
            EntityType.f_20568_,
            EntityType.f_20493_,
            EntityType.f_20513_,
            EntityType.f_20509_,
            EntityType.f_20491_,
            EntityType.f_217015_,
            EntityType.f_20521_,
            EntityType.f_20453_,
            EntityType.f_20468_,
            EntityType.f_20526_,
            EntityType.f_20459_,
            EntityType.f_20518_,
            EntityType.f_20563_,
            EntityType.f_20455_,
            EntityType.f_20496_,
            EntityType.f_20565_,
            EntityType.f_20500_,
            EntityType.f_20523_,
            EntityType.f_20567_
    );

    /**
     * In onLivingSetTarget a morph from this set blocks HOSTILE_GROUP attackers, while a
     * HOSTILE_GROUP morph is left open to these types; in onLivingHurtDostDusman neither pairing
     * makes the hit mob retarget.
     */
    private static final Set<EntityType<?>> IRON_GOLEM_GROUP = Set.of(
            EntityType.f_20460_,
            EntityType.f_20528_
    );

    /**
     * The passive, neutral and fish sets each act only within themselves: a morph and a mob from
     * the same set leave each other alone, and a pair drawn from two different sets falls through
     * to vanilla.
     */
    private static final Set<EntityType<?>> PASSIVE_ANIMALS = Set.of(
            EntityType.f_20557_,
            EntityType.f_20504_,
            EntityType.f_20520_,
            EntityType.f_20510_,
            EntityType.f_20555_,
            EntityType.f_20517_,
            EntityType.f_20452_,
            EntityType.f_20553_,
            EntityType.f_20505_,
            EntityType.f_20457_,
            EntityType.f_20560_,
            EntityType.f_20503_,
            EntityType.f_20525_,
            EntityType.f_20502_,
            EntityType.f_20466_,
            EntityType.f_20488_,
            EntityType.f_20550_,
            EntityType.f_20508_,
            EntityType.f_20549_,
            EntityType.f_20490_,
            EntityType.f_20559_,
            EntityType.f_147039_,
            EntityType.f_217012_,
            EntityType.f_20482_,
            EntityType.f_271264_,
            EntityType.f_243976_,
            EntityType.f_20492_,
            EntityType.f_20494_,
            EntityType.f_217014_
    );

    /**
     * f_20531_ also sits in HOSTILE_GROUP, so a morph of that type meets both the hostile rules
     * and this neutral pairing.
     */
    private static final Set<EntityType<?>> NEUTRAL_ANIMALS = Set.of(
            EntityType.f_20499_,
            EntityType.f_20514_,
            EntityType.f_20507_,
            EntityType.f_147035_,
            EntityType.f_20531_
    );

    private static final Set<EntityType<?>> FISH_GROUP = Set.of(
            EntityType.f_20556_,
            EntityType.f_20519_,
            EntityType.f_20489_,
            EntityType.f_20516_,
            EntityType.f_20480_,
            EntityType.f_147034_
    );

    /* ------------------------------------------------------------------ */
    /*  YARDIMCI                                                           */
    /* ------------------------------------------------------------------ */

    /**
     * Morph edilen entity düşmanca mı?
     * Vanilla MONSTER kategorisi + grup mantığı.
     */
    private static boolean isHostileType(EntityType<?> type) {
        if (type == null) return false;
        // Vanilla kategori MONSTER mı? Hata olursa false sayılır.
        boolean vanillaMonster = false;
        // Any Throwable from m_20674_() leaves vanillaMonster false, so only the HOSTILE_GROUP
        // membership flag reaches the policy as true.
        try {
            vanillaMonster = type.m_20674_() == MobCategory.MONSTER;
        } catch (Throwable ignored) {}
        return MorphHostilePolicy.isHostileType(vanillaMonster, HOSTILE_GROUP.contains(type));
    }

    /** Somut varlık düşman mı? (instanceof Enemy + grup) */
    private static boolean isHostileEntity(LivingEntity e) {
        if (e == null) return false;
        // Here the entity side uses the Enemy marker interface instead of the category, so a mob
        // can count as hostile even when its type's category isn't MONSTER.
        return MorphHostilePolicy.isHostileEntity(e instanceof Enemy, HOSTILE_GROUP.contains(e.m_6095_()));
    }

    /* ------------------------------------------------------------------ */
    /*  OLAY 1: Düşman hedef seçtiğinde tip uyumu                         */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onLivingSetTarget(LivingChangeTargetEvent event) {
        // Allied mob, morph owner'ına yeniden hedef olmasın.
        LivingEntity possibleAlly = event.getEntity();
        // The ally check runs before any morph logic, so an ally never retargets its owner
        // whatever the owner is morphed as; the owner and target are matched by equal m_20148_()
        // values, not by object identity.
        if (possibleAlly != null
                && event.getNewTarget() instanceof Player allyTarget) {
            Player allyOwner = MutantMorphHandler.allyOwnerOf(possibleAlly);
            if (allyOwner != null && allyOwner.m_20148_().equals(allyTarget.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }


        // Everything below concerns targets that are players; a change to a non-player or null
        // target passes through untouched.
        if (!(event.getNewTarget() instanceof Player player)) return;
        LivingEntity attacker = event.getEntity();
        if (attacker == null) return;

        // With no capability present the lambda never runs and vanilla targeting goes ahead.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();

            if (morphType == null) return; // morph yok, Minecraft'a bırak

            // --- 1) SELF-MORPH KORUMASI ---
            if (attacker.m_6095_() == morphType) {
                // For example, a mob whose m_6095_() is f_20501_ never targets a player morphed as
                // f_20501_.
                event.setCanceled(true);
                return;
            }

            // --- 1b) Politika hedeflemeyi engelliyorsa iptal ---
            if (MorphHostilePolicy.shouldNotTarget(Config.HOSTILE_MODE.get(), isHostileType(morphType), isHostileEntity(attacker))) {
                // The policy check comes before the group rules, so once it vetoes a target no
                // group rule can allow it again.
                event.setCanceled(true);
                return;
            }

            // --- 2) GRUP MANTIĞI ---

            // Iron/Snow Golem vs Hostile
            if (IRON_GOLEM_GROUP.contains(morphType)) {
                if (HOSTILE_GROUP.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }

            // Hostile vs Iron/Snow Golem → izin var (no-op)
            if (HOSTILE_GROUP.contains(morphType)) {
                // Returning here ends the lambda without cancelling, so a golem-type attacker
                // keeps its new target and the later group and player-morph checks are skipped.
                if (IRON_GOLEM_GROUP.contains(attacker.m_6095_())) {
                    // izin ver — Golem kendisini savunabilsin
                    return;
                }
            }

            // Pasif hayvanlar birbirini hedeflemez
            if (PASSIVE_ANIMALS.contains(morphType)) {
                // Both the morph and the attacker must be in PASSIVE_ANIMALS; a passive morph
                // facing a NEUTRAL_ANIMALS attacker gets no protection from this rule.
                if (PASSIVE_ANIMALS.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }

            // Nötr hayvanlar birbirini hedeflemez
            if (NEUTRAL_ANIMALS.contains(morphType)) {
                if (NEUTRAL_ANIMALS.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }

            // Balıklar birbiriyle saldırışmaz
            if (FISH_GROUP.contains(morphType)) {
                // Same pairing rule for FISH_GROUP: a fish morph is shielded only from attackers
                // in that same set.
                if (FISH_GROUP.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }

            // --- 3) VARSAYILAN DAVRANIŞ ---

            // Oyuncu morfu varsa, oyuncu diğer oyunculara saldırmaz
            if (cap.getCurrentPlayerMorph() != null) {
                // This applies to any morph type once a player morph is also set: a Player
                // attacker can't target this player, while non-player attackers still reach
                // vanilla.
                if (attacker instanceof Player) {
                    event.setCanceled(true);
                    return;
                }
            }

            // Aksi halde vanilla devam etsin → saldırı izinli
        });
    }

    /* ------------------------------------------------------------------ */
    /*  OLAY 2: Hasar verildiğinde düşman tepkisi                         */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onLivingHurtDostDusman(LivingHurtEvent event) {

        // Saldıran oyuncu mu?
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        // Only Mob instances are retargeted, so hits on other living entities cause no reaction.
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Zero or negative damage, such as a fully blocked hit, triggers no retargeting.
        if (event.getAmount() <= 0) return; // hasar yoksa tepki yok

        // Without the capability, or with no current morph, the hit mob's targeting is left to
        // vanilla.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();

            if (morphType == null) return; // morph yok

            // Kendi morfuna vurman → hedefe dönme zorunlu değil
            if (mob.m_6095_() == morphType) return;

            // Zaten bu oyuncuyu hedefliyor → dokunma
            if (mob.m_5448_() == player) return;

            // Politika hedeflemeyi engelliyorsa vurulsa da hedef seçmez.
            if (MorphHostilePolicy.shouldNotTarget(Config.HOSTILE_MODE.get(), isHostileType(morphType), isHostileEntity(mob))) return;

            // --- GRUP KONTROLÜ ---

            // Iron/Snow Golem morfu düşman mobu kızdırmaz
            if (IRON_GOLEM_GROUP.contains(morphType)) {
                if (HOSTILE_GROUP.contains(mob.m_6095_())) return;
            }

            // Düşman morfu golemleri kızdırmaz
            if (HOSTILE_GROUP.contains(morphType)) {
                // The group exemptions mirror onLivingSetTarget, except that here a golem hit by a
                // HOSTILE_GROUP-morphed player is also exempt and does not turn on them.
                if (IRON_GOLEM_GROUP.contains(mob.m_6095_())) return;
            }

            // Pasif hayvanlar birbirine kızmaz
            if (PASSIVE_ANIMALS.contains(morphType)) {
                if (PASSIVE_ANIMALS.contains(mob.m_6095_())) return;
            }

            // Nötr hayvanlar birbirine kızmaz
            if (NEUTRAL_ANIMALS.contains(morphType)) {
                if (NEUTRAL_ANIMALS.contains(mob.m_6095_())) return;
            }

            // Balıklar birbirine kızmaz
            if (FISH_GROUP.contains(morphType)) {
                // A mob that passes every check, including the earlier test that its m_5448_()
                // isn't already this player, is handed the attacker through m_6710_.
                if (FISH_GROUP.contains(mob.m_6095_())) return;
            }

            // --- Yukarıdaki grupların hiçbirinde değil → mob oyuncuya dönsün ---
            mob.m_6710_(player);
        });
    }
}

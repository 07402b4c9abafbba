/*
 * Each boss form's fixed stats live in one enum value: health, hitbox size, boss bar colour, RGB
 * accent, translation keys, cinematic length in ticks and two particle types. Fight stages are
 * plain ints from 0 to MAX_STAGE. formForStage picks the form shown at a stage, triggerFor says
 * what advances that stage, and nextStage steps to the following one. Stages 2 and 4 are mid forms
 * that reuse BASE and advance with Trigger.AUTO. The per-form switches (moveSpeed, attackDamage,
 * fight, flying) are kept apart from the constructor data.
 */
package morph.boss;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public enum BossPhase {
    /**
     * The accent is a 0xRRGGBB value with no alpha; CinematicScreen masks it with 0xFFFFFF and
     * supplies its own alpha byte.
     */
    BASE(100.0F, 0.9F, 2.45F, 2.15F, BossEvent.BossBarColor.PURPLE, 0x9A6BFF,
            "morph.boss.phase.base", "morph.boss.cinematic.base",
            40, ParticleTypes.f_123810_, ParticleTypes.f_175830_),
    GOLEM(100.0F, 1.4F, 2.7F, 2.4F, BossEvent.BossBarColor.RED, 0xFF7A4D,
            "morph.boss.phase.golem", "morph.boss.cinematic.golem",
            40, ParticleTypes.f_123796_, ParticleTypes.f_175830_),
    WITHER(300.0F, 0.9F, 3.5F, 3.0F, BossEvent.BossBarColor.WHITE, 0xC9B6FF,
            "morph.boss.phase.wither", "morph.boss.cinematic.wither",
            40, ParticleTypes.f_123745_, ParticleTypes.f_123755_),
    WARDEN(500.0F, 0.9F, 2.9F, 2.6F, BossEvent.BossBarColor.BLUE, 0x37F0D0,
            "morph.boss.phase.warden", "morph.boss.cinematic.warden",
            80, ParticleTypes.f_235898_, ParticleTypes.f_235900_),
    FINAL(100.0F, 0.9F, 2.45F, 2.15F, BossEvent.BossBarColor.YELLOW, 0xFFC857,
            "morph.boss.phase.final", "morph.boss.cinematic.final",
            150, ParticleTypes.f_123810_, ParticleTypes.f_123767_);

    /**
     * Stage 6 is FINAL, and nextStage(6) returns -1 to signal that no stage follows.
     */
    public static final int MAX_STAGE = 6;
    public static final float FINAL_THRESHOLD = 0.1F;
    public static final int MID_FORM_TICKS = 30;
    public static final int BEAT_TICKS = 20;

    private final float maxHealth;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final BossEvent.BossBarColor color;
    private final int accent;
    private final String phaseKey;
    private final String cinematicKey;
    private final int cinematicTicks;
    private final SimpleParticleType primaryParticle;
    private final SimpleParticleType secondaryParticle;

    BossPhase(float maxHealth, float width, float height, float eyeHeight,
              BossEvent.BossBarColor color, int accent,
              String phaseKey, String cinematicKey, int cinematicTicks,
              SimpleParticleType primaryParticle, SimpleParticleType secondaryParticle) {
        this.maxHealth = maxHealth;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.color = color;
        this.accent = accent;
        this.phaseKey = phaseKey;
        this.cinematicKey = cinematicKey;
        this.cinematicTicks = cinematicTicks;
        this.primaryParticle = primaryParticle;
        this.secondaryParticle = secondaryParticle;
    }

    /**
     * Stages 0, 2 and 4, and any value outside 0 to 6, fall to BASE; for example, formForStage(4)
     * is BASE while isMidForm(4) is true.
     */
    public static BossPhase formForStage(int stage) {
        return switch (stage) {
            case 1 -> GOLEM;
            case 3 -> WITHER;
            case 5 -> WARDEN;
            case 6 -> FINAL;
            default -> BASE;
        };
    }

    public static boolean isMidForm(int stage) {
        return stage == 2 || stage == 4;
    }

    /**
     * Stage 6 and any unknown stage get NONE, so FINAL has no trigger that advances it; stage 5
     * (WARDEN) advances on THRESHOLD rather than on defeat.
     */
    public static Trigger triggerFor(int stage) {
        return switch (stage) {
            case 0 -> Trigger.FIRST_HIT;
            case 1, 3 -> Trigger.DEFEAT;
            case 2, 4 -> Trigger.AUTO;
            case 5 -> Trigger.THRESHOLD;
            default -> Trigger.NONE;
        };
    }

    /**
     * This only checks the upper bound: 5 gives 6, 6 or more gives -1, and a negative stage still
     * gets one added, so -1 gives 0.
     */
    public static int nextStage(int stage) {
        return stage >= MAX_STAGE ? -1 : stage + 1;
    }

    /**
     * BASE and FINAL return false here, so only the three monster forms are fighting forms.
     */
    public boolean fight() {
        return this == GOLEM || this == WITHER || this == WARDEN;
    }

    public boolean flying() {
        return this == BASE || this == WITHER;
    }

    public double moveSpeed() {
        return switch (this) {
            case GOLEM -> 0.25D;
            case WITHER -> 0.45D;
            case WARDEN -> 0.30D;
            default -> 0.32D;
        };
    }

    /**
     * FINAL deals 0 damage; BASE and any other unmatched form fall to 8.
     */
    public double attackDamage() {
        return switch (this) {
            case GOLEM -> 15.0D;
            case WITHER -> 20.0D;
            case WARDEN -> 30.0D;
            case FINAL -> 0.0D;
            default -> 8.0D;
        };
    }

    public float maxHealth() { return maxHealth; }
    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }
    public BossEvent.BossBarColor color() { return color; }
    public int accent() { return accent; }
    public String phaseKey() { return phaseKey; }
    public String cinematicKey() { return cinematicKey; }
    public int cinematicTicks() { return cinematicTicks; }
    public SimpleParticleType primaryParticle() { return primaryParticle; }
    public SimpleParticleType secondaryParticle() { return secondaryParticle; }

    public boolean isTerminal() { return this == FINAL; }

    public boolean usesVillagerModel() { return this == BASE || this == FINAL; }

    /**
     * Every form returns baseName unchanged.
     */
    public Component displayName(Component baseName) { return baseName; }

    public enum Trigger { FIRST_HIT, DEFEAT, AUTO, THRESHOLD, NONE }
}

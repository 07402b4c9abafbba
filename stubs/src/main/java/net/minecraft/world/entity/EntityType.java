// Stand-in for net.minecraft.world.entity.EntityType (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.GlowSquid;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Allay> f_217014_ = vanilla(Allay.class, "allay", Allay::new, MobCategory.CREATURE, 0.35F, 0.6F, false);
    public static final EntityType<Arrow> f_20548_ = vanilla(Arrow.class, "arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F, false);
    public static final EntityType<Axolotl> f_147039_ = vanilla(Axolotl.class, "axolotl", Axolotl::new, MobCategory.AXOLOTLS, 0.75F, 0.42F, false);
    public static final EntityType<Bat> f_20549_ = vanilla(Bat.class, "bat", Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F, false);
    public static final EntityType<Bee> f_20550_ = vanilla(Bee.class, "bee", Bee::new, MobCategory.CREATURE, 0.7F, 0.6F, false);
    public static final EntityType<Blaze> f_20551_ = vanilla(Blaze.class, "blaze", Blaze::new, MobCategory.MONSTER, 0.6F, 1.8F, true);
    public static final EntityType<Camel> f_243976_ = vanilla(Camel.class, "camel", Camel::new, MobCategory.CREATURE, 1.7F, 2.375F, false);
    public static final EntityType<Cat> f_20553_ = vanilla(Cat.class, "cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F, false);
    public static final EntityType<CaveSpider> f_20554_ = vanilla(CaveSpider.class, "cave_spider", CaveSpider::new, MobCategory.MONSTER, 0.7F, 0.5F, false);
    public static final EntityType<Chicken> f_20555_ = vanilla(Chicken.class, "chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F, false);
    public static final EntityType<Cod> f_20556_ = vanilla(Cod.class, "cod", Cod::new, MobCategory.WATER_AMBIENT, 0.5F, 0.3F, false);
    public static final EntityType<Cow> f_20557_ = vanilla(Cow.class, "cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F, false);
    public static final EntityType<Creeper> f_20558_ = vanilla(Creeper.class, "creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F, false);
    public static final EntityType<Dolphin> f_20559_ = vanilla(Dolphin.class, "dolphin", Dolphin::new, MobCategory.WATER_CREATURE, 0.9F, 0.6F, false);
    public static final EntityType<Donkey> f_20560_ = vanilla(Donkey.class, "donkey", Donkey::new, MobCategory.CREATURE, 1.3964844F, 1.5F, false);
    public static final EntityType<DragonFireball> f_20561_ = vanilla(DragonFireball.class, "dragon_fireball", DragonFireball::new, MobCategory.MISC, 1.0F, 1.0F, false);
    public static final EntityType<Drowned> f_20562_ = vanilla(Drowned.class, "drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<ElderGuardian> f_20563_ = vanilla(ElderGuardian.class, "elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F, false);
    public static final EntityType<EnderDragon> f_20565_ = vanilla(EnderDragon.class, "ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, true);
    public static final EntityType<EnderMan> f_20566_ = vanilla(EnderMan.class, "enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F, false);
    public static final EntityType<Endermite> f_20567_ = vanilla(Endermite.class, "endermite", Endermite::new, MobCategory.MONSTER, 0.4F, 0.3F, false);
    public static final EntityType<Evoker> f_20568_ = vanilla(Evoker.class, "evoker", Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<EvokerFangs> f_20569_ = vanilla(EvokerFangs.class, "evoker_fangs", EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F, false);
    public static final EntityType<LargeFireball> f_20463_ = vanilla(LargeFireball.class, "fireball", LargeFireball::new, MobCategory.MISC, 1.0F, 1.0F, false);
    public static final EntityType<Fox> f_20452_ = vanilla(Fox.class, "fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F, false);
    public static final EntityType<Frog> f_217012_ = vanilla(Frog.class, "frog", Frog::new, MobCategory.CREATURE, 0.5F, 0.5F, false);
    public static final EntityType<Ghast> f_20453_ = vanilla(Ghast.class, "ghast", Ghast::new, MobCategory.MONSTER, 4.0F, 4.0F, true);
    public static final EntityType<Giant> f_20454_ = vanilla(Giant.class, "giant", Giant::new, MobCategory.MONSTER, 3.6F, 12.0F, false);
    public static final EntityType<GlowSquid> f_147034_ = vanilla(GlowSquid.class, "glow_squid", GlowSquid::new, MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F, false);
    public static final EntityType<Goat> f_147035_ = vanilla(Goat.class, "goat", Goat::new, MobCategory.CREATURE, 0.9F, 1.3F, false);
    public static final EntityType<Guardian> f_20455_ = vanilla(Guardian.class, "guardian", Guardian::new, MobCategory.MONSTER, 0.85F, 0.85F, false);
    public static final EntityType<Hoglin> f_20456_ = vanilla(Hoglin.class, "hoglin", Hoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, false);
    public static final EntityType<Horse> f_20457_ = vanilla(Horse.class, "horse", Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false);
    public static final EntityType<Husk> f_20458_ = vanilla(Husk.class, "husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<Illusioner> f_20459_ = vanilla(Illusioner.class, "illusioner", Illusioner::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<ItemEntity> f_20461_ = vanilla(ItemEntity.class, "item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<IronGolem> f_20460_ = vanilla(IronGolem.class, "iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F, false);
    public static final EntityType<Llama> f_20466_ = vanilla(Llama.class, "llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F, false);
    public static final EntityType<LlamaSpit> f_20467_ = vanilla(LlamaSpit.class, "llama_spit", LlamaSpit::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<MagmaCube> f_20468_ = vanilla(MagmaCube.class, "magma_cube", MagmaCube::new, MobCategory.MONSTER, 2.04F, 2.04F, true);
    public static final EntityType<MushroomCow> f_20504_ = vanilla(MushroomCow.class, "mooshroom", MushroomCow::new, MobCategory.CREATURE, 0.9F, 1.4F, false);
    public static final EntityType<Mule> f_20503_ = vanilla(Mule.class, "mule", Mule::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false);
    public static final EntityType<Ocelot> f_20505_ = vanilla(Ocelot.class, "ocelot", Ocelot::new, MobCategory.CREATURE, 0.6F, 0.7F, false);
    public static final EntityType<Panda> f_20507_ = vanilla(Panda.class, "panda", Panda::new, MobCategory.CREATURE, 1.3F, 1.25F, false);
    public static final EntityType<Parrot> f_20508_ = vanilla(Parrot.class, "parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F, false);
    public static final EntityType<Phantom> f_20509_ = vanilla(Phantom.class, "phantom", Phantom::new, MobCategory.MONSTER, 0.9F, 0.5F, false);
    public static final EntityType<Pig> f_20510_ = vanilla(Pig.class, "pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F, false);
    public static final EntityType<Piglin> f_20511_ = vanilla(Piglin.class, "piglin", Piglin::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<PiglinBrute> f_20512_ = vanilla(PiglinBrute.class, "piglin_brute", PiglinBrute::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<Pillager> f_20513_ = vanilla(Pillager.class, "pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<PolarBear> f_20514_ = vanilla(PolarBear.class, "polar_bear", PolarBear::new, MobCategory.CREATURE, 1.4F, 1.4F, false);
    public static final EntityType<Pufferfish> f_20516_ = vanilla(Pufferfish.class, "pufferfish", Pufferfish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.7F, false);
    public static final EntityType<Rabbit> f_20517_ = vanilla(Rabbit.class, "rabbit", Rabbit::new, MobCategory.CREATURE, 0.4F, 0.5F, false);
    public static final EntityType<Ravager> f_20518_ = vanilla(Ravager.class, "ravager", Ravager::new, MobCategory.MONSTER, 1.95F, 2.2F, false);
    public static final EntityType<Salmon> f_20519_ = vanilla(Salmon.class, "salmon", Salmon::new, MobCategory.WATER_AMBIENT, 0.7F, 0.4F, false);
    public static final EntityType<Sheep> f_20520_ = vanilla(Sheep.class, "sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F, false);
    public static final EntityType<Shulker> f_20521_ = vanilla(Shulker.class, "shulker", Shulker::new, MobCategory.MONSTER, 1.0F, 1.0F, true);
    public static final EntityType<ShulkerBullet> f_20522_ = vanilla(ShulkerBullet.class, "shulker_bullet", ShulkerBullet::new, MobCategory.MISC, 0.3125F, 0.3125F, false);
    public static final EntityType<Silverfish> f_20523_ = vanilla(Silverfish.class, "silverfish", Silverfish::new, MobCategory.MONSTER, 0.4F, 0.3F, false);
    public static final EntityType<Skeleton> f_20524_ = vanilla(Skeleton.class, "skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, false);
    public static final EntityType<SkeletonHorse> f_20525_ = vanilla(SkeletonHorse.class, "skeleton_horse", SkeletonHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false);
    public static final EntityType<Slime> f_20526_ = vanilla(Slime.class, "slime", Slime::new, MobCategory.MONSTER, 2.04F, 2.04F, false);
    public static final EntityType<SmallFireball> f_20527_ = vanilla(SmallFireball.class, "small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F, false);
    public static final EntityType<Sniffer> f_271264_ = vanilla(Sniffer.class, "sniffer", Sniffer::new, MobCategory.CREATURE, 1.9F, 1.75F, false);
    public static final EntityType<SnowGolem> f_20528_ = vanilla(SnowGolem.class, "snow_golem", SnowGolem::new, MobCategory.MISC, 0.7F, 1.9F, false);
    public static final EntityType<Spider> f_20479_ = vanilla(Spider.class, "spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F, false);
    public static final EntityType<Squid> f_20480_ = vanilla(Squid.class, "squid", Squid::new, MobCategory.WATER_CREATURE, 0.8F, 0.8F, false);
    public static final EntityType<Stray> f_20481_ = vanilla(Stray.class, "stray", Stray::new, MobCategory.MONSTER, 0.6F, 1.99F, false);
    public static final EntityType<Strider> f_20482_ = vanilla(Strider.class, "strider", Strider::new, MobCategory.CREATURE, 0.9F, 1.7F, true);
    public static final EntityType<ThrownTrident> f_20487_ = vanilla(ThrownTrident.class, "trident", ThrownTrident::new, MobCategory.MISC, 0.5F, 0.5F, false);
    public static final EntityType<TraderLlama> f_20488_ = vanilla(TraderLlama.class, "trader_llama", TraderLlama::new, MobCategory.CREATURE, 0.9F, 1.87F, false);
    public static final EntityType<TropicalFish> f_20489_ = vanilla(TropicalFish.class, "tropical_fish", TropicalFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F, false);
    public static final EntityType<Turtle> f_20490_ = vanilla(Turtle.class, "turtle", Turtle::new, MobCategory.CREATURE, 1.2F, 0.4F, false);
    public static final EntityType<Vex> f_20491_ = vanilla(Vex.class, "vex", Vex::new, MobCategory.MONSTER, 0.4F, 0.8F, true);
    public static final EntityType<Villager> f_20492_ = vanilla(Villager.class, "villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F, false);
    public static final EntityType<Vindicator> f_20493_ = vanilla(Vindicator.class, "vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<WanderingTrader> f_20494_ = vanilla(WanderingTrader.class, "wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F, false);
    public static final EntityType<Warden> f_217015_ = vanilla(Warden.class, "warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F, true);
    public static final EntityType<Witch> f_20495_ = vanilla(Witch.class, "witch", Witch::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<WitherBoss> f_20496_ = vanilla(WitherBoss.class, "wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F, true);
    public static final EntityType<WitherSkeleton> f_20497_ = vanilla(WitherSkeleton.class, "wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F, true);
    public static final EntityType<WitherSkull> f_20498_ = vanilla(WitherSkull.class, "wither_skull", WitherSkull::new, MobCategory.MISC, 0.3125F, 0.3125F, false);
    public static final EntityType<Wolf> f_20499_ = vanilla(Wolf.class, "wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F, false);
    public static final EntityType<Zoglin> f_20500_ = vanilla(Zoglin.class, "zoglin", Zoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, true);
    public static final EntityType<Zombie> f_20501_ = vanilla(Zombie.class, "zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<ZombieHorse> f_20502_ = vanilla(ZombieHorse.class, "zombie_horse", ZombieHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false);
    public static final EntityType<ZombieVillager> f_20530_ = vanilla(ZombieVillager.class, "zombie_villager", ZombieVillager::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<ZombifiedPiglin> f_20531_ = vanilla(ZombifiedPiglin.class, "zombified_piglin", ZombifiedPiglin::new, MobCategory.MONSTER, 0.6F, 1.95F, true);
    public static final EntityType<Snowball> f_20477_ = vanilla(Snowball.class, "snowball", Snowball::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<SpectralArrow> f_20478_ = vanilla(SpectralArrow.class, "spectral_arrow", SpectralArrow::new, MobCategory.MISC, 0.5F, 0.5F, false);
    public static final EntityType<ThrownEnderpearl> f_20484_ = vanilla(ThrownEnderpearl.class, "ender_pearl", ThrownEnderpearl::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<ThrownPotion> f_20486_ = vanilla(ThrownPotion.class, "potion", ThrownPotion::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<PrimedTnt> f_20515_ = vanilla(PrimedTnt.class, "tnt", PrimedTnt::new, MobCategory.MISC, 0.98F, 0.98F, true);
    public static final EntityType<Player> f_20532_ = vanilla(Player.class, "player", null, MobCategory.MISC, 0.6F, 1.8F, false);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    /** Set for the vanilla types; a registered type's id comes from the registry. */
    private ResourceLocation id;
    private String descriptionId;
    /** The class of the entities the type makes (Entity when not known). */
    private Class<? extends Entity> baseClass = Entity.class;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> vanilla(Class<T> baseClass, String name, EntityFactory<T> factory,
                                                            MobCategory category, float width, float height,
                                                            boolean fireImmune) {
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), fireImmune);
        type.baseClass = baseClass;
        type.id = new ResourceLocation("minecraft", name);
        ForgeRegistries.ENTITY_TYPES.register(name, type);
        return type;
    }

    /** Registry id of the type: the vanilla id, else the one it was registered under. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        if (type.id != null) return type.id;
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** Type by its id ("minecraft:zombie" or "zombie"), vanilla or registered; empty for an unknown or bad id. */
    public static Optional<EntityType<?>> m_20632_(String key) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        return id == null ? Optional.empty() : Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(id));
    }

    /** Creates an entity of the type from saved data ("id" plus the saved fields). */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        // When no entity results, this stub just returns empty, whereas Minecraft's method also
        // logs a warning naming the id it skipped.
        return m_20632_(tag.m_128461_("id")).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /** A new entity of this type, or null when the type cannot be created (the player). */
    public T m_20615_(Level level) {
        // Only a missing factory gives null here; Minecraft's method first returns null when the
        // type's required features are not enabled in the level, and calls the factory only after
        // that check.
        if (factory == null) return null;
        return factory.m_20721_(this, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity entity) {
        return entity.m_6095_() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> m_142225_() {
        // Each vanilla type here reports its own entity class and a type made by the constructor
        // or the Builder reports Entity, whereas Minecraft's method returns Entity.class for every
        // type.
        return baseClass;
    }

    /** The id's path ("zombie"). */
    public String m_147048_() {
        ResourceLocation key = m_20613_(this);
        // The "unregistered" fallback exists only in this stub; Minecraft's method takes the path
        // of the registry key directly, with no null check.
        return key == null ? "unregistered" : key.m_135815_();
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            // A type with no key gets "entity.unregistered" here and that answer is not cached, so
            // a later registration changes it; Minecraft builds the string with
            // Util.makeDescriptionId, which gives "entity.unregistered_sadface" for a null id.
            if (key == null) return "entity.unregistered";
            descriptionId = "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() {
        // A new Component is built on every call here, whereas Minecraft's method builds it once
        // and keeps it on the type.
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        return "EntityType[" + m_20613_(this) + "]";
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /**
         * The range is ignored and nothing is stored, whereas Minecraft's builder keeps this value
         * for the type it builds.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /**
         * The interval is ignored and nothing is stored, whereas Minecraft's builder keeps this
         * value for the type it builds.
         */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        /**
         * Returns the builder unchanged, whereas the matching Minecraft builder method sets a flag
         * that the built type keeps.
         */
        public Builder<T> m_20698_() {
            return this;
        }

        /**
         * Returns the builder unchanged, whereas the matching Minecraft builder method sets a flag
         * that the built type keeps.
         */
        public Builder<T> m_20716_() {
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            // The name is ignored and only the factory, category, size and fire immunity reach the
            // type, which therefore has no id until m_20613_ finds one in the registry;
            // Minecraft's build uses the name to look up the saved-data schema for a type that is
            // saved, and passes every builder setting to the type.
            return new EntityType<>(factory, category, dimensions, fireImmune);
        }
    }
}

// Stand-in for the other mods whose mobs the mod supports (Ice and Fire, Alex's Mobs, Alex's Caves, Mowzie's Mobs,
// Twilight Forest, Mutant Monsters, Dragons of Berk, the dragon "book", Deeper Darker, Naturalist, Aquamirae, Born in
// Chaos, Untamed Wilds, MCA): none of them is rebuilt; only their mobs' ids are registered, each as a plain mob, and
// the eel items the dragons fear, as plain items.
package othermods;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The entity ids of other mods that the mod's code names (as "modid:path" or as a path under a mod id it checks),
 * registered with the entity types when the registry is first read. Their entities are plain mobs: none of those
 * mods' classes is here, so the mod's reflection on them finds nothing and takes its own fallback. The eel items
 * (the code names their paths in any namespace) are registered with the items.
 */
public final class OtherMods {
    /** Mod id, then the paths of its mobs. */
    private static final String[][] MOBS = {
            {"alexsmobs", "alligator", "anaconda", "bald_eagle", "bison", "blobfish", "bunfungus", "cachalot_whale",
                    "caiman", "capuchin_monkey", "capybara", "catfish", "centipede", "comb_jelly", "cosmaw",
                    "crimson_mosquito", "crocodile", "death_worm", "devils_hole_pupfish", "dropbear", "elephant",
                    "endergrade", "enderiophage", "flying_fish", "frilled_shark", "froststalker", "gazelle",
                    "gelada_monkey", "giant_squid", "gorilla", "great_white_shark", "grizzly_bear", "guster",
                    "hammerhead_shark", "hummingbird", "jellyfish", "jerboa", "kangaroo", "komodo_dragon",
                    "laviathan", "lobster", "maned_wolf", "mantis_shrimp", "mapinguari", "marmoset", "mimic_octopus",
                    "mimicube", "mole", "moose", "mudskipper", "mungus", "murmur", "orca", "platypus", "potoo",
                    "rattlesnake", "rhinoceros", "riverwolf", "roadrunner", "rocky_roller", "sand_owl", "scorpion",
                    "sea_bear", "seal", "skreecher", "skunk", "snow_leopard", "soul_vulture", "spectre", "straddler",
                    "sugar_glider", "tarantula_hawk", "tasmanian_devil", "terrapin", "tiger", "toucan", "tusklin",
                    "underminer", "void_worm", "warped_mosco", "warped_toad"},
            {"alexscaves", "corrodent", "deep_one", "deep_one_knight", "deep_one_mage", "gammaroach", "hullbreaker",
                    "luxtructosaurus", "magnetron", "subterranodon", "tremorsaurus", "tremorzilla", "vallumraptor",
                    "vesper"},
            {"iceandfire", "amphithere", "cockatrice", "cyclops", "deathworm", "dread_beast", "dread_ghoul",
                    "dread_horse", "dread_lich", "dread_queen", "dread_thrall", "fire_dragon", "ghost", "gorgon",
                    "hippocampus", "hippogryph", "hydra", "ice_dragon", "lightning_dragon", "myrmex_queen",
                    "myrmex_soldier", "myrmex_worker", "sea_serpent", "siren", "stymphalian_bird", "troll"},
            {"mowziesmobs", "ferrous_wroughtnaut", "frostmaw", "sculptor", "umvuthi"},
            {"twilightforest", "adherent", "alpha_yeti", "armored_giant", "blockchain_goblin", "boar", "boggard",
                    "carminite_broodling", "carminite_ghastguard", "carminite_golem", "death_tome", "fire_beetle",
                    "giant_miner", "harbinger_cube", "hedge_spider", "helmet_crab", "hostile_wolf", "hydra",
                    "king_spider", "knight_phantom", "kobold", "lich", "lich_minion", "lower_goblin_knight",
                    "maze_slime", "minoshroom", "minotaur", "mist_wolf", "mosquito_swarm", "naga", "pinch_beetle",
                    "quest_ram", "redcap", "redcap_sapper", "roving_cube", "skeleton_druid", "slider", "slime_beetle",
                    "snow_guardian", "snow_queen", "stable_ice_core", "swarm_spider", "towerwood_borer", "troll",
                    "unstable_ice_core", "upper_goblin_knight", "ur_ghast", "winter_wolf", "wraith", "yeti"},
            {"mutantmonsters", "creeper_minion", "endersoul_clone", "mutant_creeper", "mutant_enderman",
                    "mutant_skeleton", "mutant_snow_golem", "mutant_zombie", "spider_pig"},
            {"dragonsofberk", "deadly_nadder", "deathgripper", "flightmare", "gronckle", "light_fury",
                    "monstrous_nightmare", "night_fury", "night_light", "skrill", "speed_stinger",
                    "speed_stinger_leader", "stinger", "stormcutter", "terrible_terror", "triple_stryke",
                    "zippleback"},
            {"bookofdragons", "deadlynadder", "gronckle", "hiddeous_zippleback", "monstrousnightmare", "nightfury",
                    "skrill", "whispering_death"},
            {"deeperdarker", "angler_fish", "sculk_leech", "sculk_snapper", "shattered", "shriek_worm", "sludge",
                    "stalker"},
            {"naturalist", "alligator", "bear", "boar", "coral_snake", "elephant", "giraffe", "hippo", "lion", "moose",
                    "rattlesnake", "rhino", "snake", "vulture"},
            {"aquamirae", "abyssal_scyphoid", "anglerfish", "captain_cornelia", "eel", "golden_moth", "maw",
                    "maze_mother", "spinefish", "tortured_soul"},
            {"born_in_chaos_v1", "baby_spider", "barrel_zombie", "bloody_gadfly", "corpse_fly", "dire_hound_leader",
                    "door_knight", "dread_hound", "fallen_chaos_knight", "firelight", "glutton_fish",
                    "infernal_spirit", "krampus", "lord_pumpkinhead", "maggot", "mother_spider", "nightmare_stalker",
                    "pumpkin_spirit", "restless_spirit", "seared_spirit", "skeleton_thrasher", "spirit_guide",
                    "swarmer", "thornshell_crab", "zombie_bruiser"},
            {"untamedwilds", "bear", "big_cat", "bison", "boar", "camel", "hippo", "hyena", "king_crab", "rhino",
                    "shark", "snake", "softshell_turtle", "tarantula", "tortoise"},
            {"mca", "female_villager", "female_zombie_villager", "male_villager", "male_zombie_villager"},
    };

    /** Mod id, then the paths of its items. */
    private static final String[][] ITEMS = {
            {"dragonsofberk", "raw_eel", "cooked_eel", "eel_bucket"},
    };

    static {
        for (String[] mod : ITEMS) {
            for (int i = 1; i < mod.length; i++) {
                ForgeRegistries.ITEMS.register(new ResourceLocation(mod[0], mod[i]), new Item(new Item.Properties()));
            }
        }
        for (String[] mod : MOBS) {
            for (int i = 1; i < mod.length; i++) {
                ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(mod[0], mod[i]), new EntityType<>(
                        PlainMob::new, MobCategory.CREATURE, EntityDimensions.m_20395_(0.6F, 1.8F), false));
            }
        }
    }

    private OtherMods() {
    }

    /** A mob of another mod: a plain pathfinding mob with the default mob attributes. */
    public static class PlainMob extends PathfinderMob {
        public PlainMob(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }
}

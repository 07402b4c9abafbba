/*
 * A server tick handler tries now and then to spawn the transforming villager boss near groups of
 * villagers around players. Every 200th counted tick it looks at each player in the level whose
 * dimension key equals Level.f_46428_. A spawn needs at least three matching villagers within 40
 * blocks and no boss within 160 blocks. The villagers' average position gives a village cell key,
 * and VillageData keeps the last spawn game time per key in the level's saved data to enforce a
 * cooldown. After a capped random roll, the handler tries up to ten ring positions around the
 * village for a spot with room.
 */
package morph.boss;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import morph.Config;
import morph.MorphEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class BossVillageSpawner {
    /**
     * However high the configured chance is, each check succeeds with a probability of at most
     * 0.002.
     */
    private static final double CHANCE_CAP = 0.002;
    /**
     * 144000 game ticks must pass between spawns in the same village cell.
     */
    private static final long COOLDOWN_TICKS = 72000L * 2L;
    /**
     * The side length, in blocks, of the square cells that group village centres into cooldown
     * keys.
     */
    private static final int VILLAGE_CELL = 128;

    /**
     * This counter is static and lives outside VillageData, so it is shared by every level and is
     * not saved with the world. It only advances while the boss is enabled.
     */
    private static long ticks;

    private BossVillageSpawner() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!Config.BOSS_ENABLED.get()) {
            return;
        }
        ticks++;
        // Work runs only when the counter is a multiple of 200.
        if (ticks % 200L != 0L) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_() != Level.f_46428_) {
                continue;
            }
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_()) {
                    continue;
                }
                trySpawnNear(level, player);
            }
        }
    }

    private static void trySpawnNear(ServerLevel level, ServerPlayer player) {
        List<Villager> villagers = level.m_6443_(Villager.class, player.m_20191_().m_82400_(40.0D),
                villager -> villager.m_6084_() && !villager.m_6162_());
        // Fewer than three matching villagers around the player is not treated as a village.
        if (villagers.size() < 3) {
            return;
        }
        // Any matching boss within 160 blocks of this player blocks a new spawn.
        List<TransformingVillagerEntity> existing = level.m_6443_(TransformingVillagerEntity.class,
                player.m_20191_().m_82400_(160.0D), Entity::m_6084_);
        if (!existing.isEmpty()) {
            return;
        }

        // The village centre is the mean of the villagers' coordinates; it is used both for the
        // cooldown key and as the boss's home.
        double averageX = 0.0D;
        double averageY = 0.0D;
        double averageZ = 0.0D;
        for (Villager villager : villagers) {
            averageX += villager.m_20185_();
            averageY += villager.m_20186_();
            averageZ += villager.m_20189_();
        }
        averageX /= villagers.size();
        averageY /= villagers.size();
        averageZ /= villagers.size();
        BlockPos center = BlockPos.m_274561_(averageX, averageY, averageZ);

        String key = villageKey(center);
        VillageData data = VillageData.get(level);
        long now = level.m_46467_();
        long last = data.lastSpawn(key);
        // A stored value of 0 means no spawn was ever recorded. For example, with last = 1000 and
        // now = 100000 the gap is 99000, which is below 144000, so nothing spawns.
        if (last > 0L && (now - last) < COOLDOWN_TICKS) {
            return;
        }

        double chance = Math.min(Config.BOSS_SPAWN_CHANCE.get(), CHANCE_CAP);
        // A chance of zero or less disables spawning; otherwise the random double must fall below
        // the chance.
        if (chance <= 0.0D || level.f_46441_.m_188500_() >= chance) {
            return;
        }

        // Each attempt picks a random angle and a distance from 12 to 24 blocks from the average x
        // and z. If all ten attempts fail, no cooldown is recorded, so the next check can try
        // again.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = 12.0D + level.f_46441_.m_188500_() * 12.0D;
            int x = Mth.m_14107_(averageX + Math.cos(angle) * distance);
            int z = Mth.m_14107_(averageZ + Math.sin(angle) * distance);
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // The spawn position is the block above the column's top surface.
            BlockPos spawnPos = surface.m_7494_();
            // Needs three free blocks above a solid floor.
            if (!level.m_46859_(spawnPos)
                    || !level.m_46859_(spawnPos.m_7494_())
                    || !level.m_46859_(spawnPos.m_6630_(2))
                    || !level.m_8055_(surface.m_7495_()).m_280296_()) {
                continue;
            }

            TransformingVillagerEntity boss = MorphEntities.TRANSFORMING_VILLAGER.get().m_20615_(level);
            // A null entity from the type ends the whole spawn attempt instead of moving on to the
            // next position.
            if (boss == null) {
                return;
            }
            // The boss is centred in the block and given a random yaw between 0 and 360 degrees.
            boss.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            // The boss's home is the village centre, which BossVillageWanderGoal circles around.
            boss.setHome(center);
            boss.m_21530_();
            // The cooldown is stamped only when the level accepts the entity; a rejected add falls
            // through to the next attempt.
            if (level.m_7967_(boss)) {
                data.markSpawn(key, now);
                return;
            }
        }
    }

    /**
     * The cell key uses floor division, so negative coordinates get their own cells. For example,
     * x = 300 gives 2, but x = -5 gives floor(-0.039) = -1, not 0.
     */
    private static String villageKey(BlockPos center) {
        int cellX = Mth.m_14107_(center.m_123341_() / (double) VILLAGE_CELL);
        int cellZ = Mth.m_14107_(center.m_123343_() / (double) VILLAGE_CELL);
        return cellX + "," + cellZ;
    }

    /**
     * Saved per level: maps a "cellX,cellZ" key to the game time of that cell's last boss spawn.
     */
    public static final class VillageData extends SavedData {
        private static final String DATA_NAME = "morphsofpkg_boss_villages";

        private final Map<String, Long> lastSpawn = new HashMap<>();

        private VillageData() {
        }

        /**
         * Rebuilds the map from the "Last" compound, one long per cell key; the save method below
         * writes the same layout.
         */
        static VillageData load(CompoundTag tag) {
            VillageData data = new VillageData();
            CompoundTag map = tag.m_128469_("Last");
            for (String key : map.m_128431_()) {
                data.lastSpawn.put(key, map.m_128454_(key));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag map = new CompoundTag();
            for (Map.Entry<String, Long> entry : lastSpawn.entrySet()) {
                map.m_128356_(entry.getKey(), entry.getValue());
            }
            tag.m_128365_("Last", map);
            return tag;
        }

        /**
         * Loads the saved data under DATA_NAME through load, or creates an empty instance when
         * none exists.
         */
        static VillageData get(ServerLevel level) {
            return level.m_8895_().m_164861_(VillageData::load, VillageData::new, DATA_NAME);
        }

        long lastSpawn(String key) {
            Long value = lastSpawn.get(key);
            return value == null ? 0L : value;
        }

        /**
         * Overwrites any earlier time for the cell, then calls m_77762_ on this data.
         */
        void markSpawn(String key, long gameTime) {
            lastSpawn.put(key, gameTime);
            m_77762_();
        }
    }
}

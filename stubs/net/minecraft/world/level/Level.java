// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A level: its entities (by id and UUID), game and day time, random, a block map (air unless
 * set, from y -64 to 319) with block entities, and the sounds it played.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", "overworld")); // OVERWORLD

    public final RandomSource f_46441_; // random
    public final boolean f_46443_; // isClientSide

    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    // The heights of the set blocks in each x/z column, for sky and heightmap checks.
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    // host: a level for a dimension, on the client or server side, with a seeded random.
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public boolean m_5776_() { return f_46443_; } // isClientSide
    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public long m_46467_() { return gameTime; } // getGameTime
    public RandomSource m_213780_() { return f_46441_; } // getRandom

    /** isDay: the sun is up (day time within the daylight part of the 24000-tick day). */
    public boolean m_46461_() {
        // Reads day time alone, unlike Minecraft, which reads sky darkness, so rain and thunder
        // never end the day here.
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12542L || t >= 23460L;
    }

    @Nullable public abstract MinecraftServer m_7654_(); // getServer
    public abstract RegistryAccess m_9598_(); // registryAccess
    public abstract List<? extends Player> m_6907_(); // players
    public abstract Scoreboard m_6188_(); // getScoreboard

    /** holderLookup: the registry under a key. */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return m_9598_().m_175515_(key);
    }

    // ---- entities ----

    /**
     * addFreshEntity: posts EntityJoinLevelEvent and, unless it was cancelled, adds the entity.
     * Returns whether it was added.
     */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_19879_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
        if (!f_46443_) startTracking(entity);
        return true;
    }

    /** Every player in the level sees every other entity (the server's tracking has no range here). */
    private void startTracking(Entity entity) {
        for (Entity other : entities()) {
            if (other == entity) continue;
            if (other instanceof Player player) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            if (entity instanceof Player player) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
        }
    }

    // host: drops an entity from the lists and posts EntityLeaveLevelEvent (the level tick does it for removed entities).
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_(), entity)) {
            byUuid.remove(entity.m_20148_(), entity);
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    // host: every entity in the level, in the order they were added.
    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    /** getEntity by id, or null. */
    @Nullable
    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    // Used by ServerLevel.m_8791_: the entity with a UUID, or null.
    @Nullable
    protected Entity byUuid(UUID id) {
        return byUuid.get(id);
    }

    /** getPlayerByUUID, or null. */
    @Nullable
    public Player m_46003_(UUID id) {
        Object e = byUuid.get(id);
        return e instanceof Player p ? p : null;
    }

    // host: the entities the AABB queries search (a client level may point them elsewhere).
    protected Iterable<Entity> entitiesForQueries() {
        return entities.values();
    }

    /** getEntitiesOfClass: the live entities of a class whose boxes touch the box and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesForQueries()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** getEntitiesOfClass without a filter. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** broadcastEntityEvent: the status byte goes to the entity (clients mirror it). */
    public void m_7605_(Entity entity, byte event) {
    }

    /** broadcastDamageEvent: tells clients an entity was hurt (no clients to tell on this side). */
    public void m_269196_(Entity entity, DamageSource source) {
    }

    /** Game time and day time pass by one tick. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** Ticks every live entity once, then drops the removed ones. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_()) e.m_8119_();
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.m_213877_()) removeEntity(e);
        }
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) { // getBlockState
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /** setBlock: sets the state (air clears the position); the flags are ignored. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        long column = column(key);
        if (state.m_60795_()) {
            blocks.remove(key);
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(key.m_123342_());
                if (ys.isEmpty()) columns.remove(column);
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, c -> new TreeSet<>()).add(key.m_123342_());
        }
        return true;
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); } // getBlockEntity

    public void m_46747_(BlockPos pos) { blockEntities.remove(pos); } // removeBlockEntity

    public void m_151523_(BlockEntity be) { blockEntities.put(be.m_58899_(), be); } // setBlockEntity

    /**
     * Fixed for every dimension, unlike Minecraft, which reads it from the dimension type (0 in
     * the Nether).
     */
    public int m_141937_() { return -64; } // getMinBuildHeight

    public boolean m_46805_(BlockPos pos) { return true; } // isLoaded: the whole map is loaded

    private static long column(BlockPos pos) {
        return ((long) pos.m_123341_() << 32) | (pos.m_123343_() & 0xFFFFFFFFL);
    }

    /** canSeeSky: no block above the position. */
    public boolean m_45527_(BlockPos pos) {
        TreeSet<Integer> ys = columns.get(column(pos));
        // Any set block hides the sky, glass included, unlike Minecraft, which checks for full sky
        // light.
        return ys == null || ys.higher(pos.m_123342_()) == null;
    }

    /** getMaxLocalRawBrightness: sky light at the position (15 by day, 4 by night, 0 under a block). */
    public int m_46803_(BlockPos pos) {
        return !m_45527_(pos) ? 0 : m_46461_() ? 15 : 4;
    }

    /** getHeightmapPos: the position just above the highest block in the column (the floor when empty). */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        // The heightmap type is ignored, unlike Minecraft, where each type skips different blocks.
        TreeSet<Integer> ys = columns.get(column(pos));
        int top = ys == null ? m_141937_() : Math.max(m_141937_(), ys.last() + 1);
        return new BlockPos(pos.m_123341_(), top, pos.m_123343_());
    }

    /** getBiome: plains everywhere. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return m_9598_().<Biome>m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_);
    }

    /** noCollision: no block inside the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Every non-air block is a full cube, and entities and the world border never collide,
        // unlike Minecraft.
        double cells = (box.f_82291_ - box.f_82288_ + 1) * (box.f_82292_ - box.f_82289_ + 1) * (box.f_82293_ - box.f_82290_ + 1);
        if (cells > blocks.size()) {
            // Fewer set blocks than cells: test each block's cube against the box.
            for (BlockPos p : blocks.keySet()) {
                if (box.m_82381_(new AABB(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1))) return false;
            }
            return true;
        }
        for (int x = Mth.m_14107_(box.f_82288_); x < Mth.m_14165_(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_); y < Mth.m_14165_(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z < Mth.m_14165_(box.f_82293_); z++) {
                    if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /** clip: the first block cell the ray enters (stepped in 1/20 block steps), or a miss at the end. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.from, to = ctx.to;
        double len = from.m_82554_(to);
        int steps = Math.max(1, (int) Math.ceil(len * 20));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_165921_(to, (double) i / steps);
            BlockPos bp = BlockPos.m_274446_(p);
            // The face is always UP, unlike Minecraft, which reports the face the ray entered.
            if (!m_8055_(bp).m_60795_()) return new BlockHitResult(p, Direction.UP, bp, false);
        }
        return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
    }

    // ---- effects ----

    /** playSound at a block position. */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** playSound at a point: recorded. */
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch));
    }

    /** playLocalSound: only a client plays it. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** addParticle: only a client shows it. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // host: the sounds played so far.
    public List<PlayedSound> sounds() {
        return sounds;
    }

    /** A sound the level played. */
    public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 pos, float volume, float pitch) {
    }
}

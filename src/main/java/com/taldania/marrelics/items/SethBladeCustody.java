package com.taldania.marrelics.items;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.entity.SethBladeStuckEntity;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * The brain of the Blade of Seth. It has three jobs: {@linkplain #verifyCarried verifying} that the
 * blade in a hand is still the current one (every forgery crumbles to dust), {@linkplain #guard
 * guarding} the world against losing it (it always resurrects somewhere), and {@linkplain #tickRitual
 * running} the 90-tick procession of sounds that follows its first discovery.
 *
 * <p>The katana, once found, is never lost irreversibly. If its whereabouts become unknown it
 * reforms in the sands. If it lies loose in the world, it returns to the sands. Only an unloaded
 * pocket defers it: the world knows where it is and waits for that place to be visited.
 */
public final class SethBladeCustody {

    /** How far out from a wanderer the sands search for a home for the stuck blade. */
    private static final int SEARCH_RADIUS = 180;
    /** Candidate columns examined before giving up on finding sand. */
    private static final int SEARCH_ATTEMPTS = 512;

    /** Duration of the eyes effect, in ticks. */
    public static final int EYE_TICKS = 100;

    /**
     * Whether a ritual is currently running; holds the world tick it began on, or -1 when idle.
     */
    private static long ritualStart = -1L;

    /** Ticks the blade must be unseen — 5 seconds — before the world decides it is truly lost. */
    private static final long GRACE_TICKS = 100L;

    /** The guard runs every 40 ticks (2 seconds). */
    private static final int GUARD_INTERVAL = 40;

    /**
     * One beat of the ritual: the tick it sounds on, counted from the ritual's start, and how it
     * sounds. The whole ceremony runs 90 ticks (4.5 s).
     */
    private record Ritual(int tick, SoundEvent sound, float volume, float pitch) {}

    private static final Ritual[] RITUAL = {
            new Ritual(0,  SoundEvents.f_12563_, 0.90f, 0.35f),
            new Ritual(2,  SoundEvents.f_11894_, 1.00f, 0.45f),
            new Ritual(16, SoundEvents.f_11880_, 0.80f, 0.50f),
            new Ritual(30, SoundEvents.f_12554_, 0.85f, 0.45f),
            new Ritual(37, SoundEvents.f_12554_, 0.80f, 0.52f),
            new Ritual(43, SoundEvents.f_12554_, 0.85f, 0.42f),
            new Ritual(50, SoundEvents.f_12554_, 0.75f, 0.58f),
            new Ritual(62, SoundEvents.f_12556_, 0.70f, 0.40f)
    };
    private static final int RITUAL_LENGTH = 90;

    /** Halts any running ritual. */
    public static void clearServerState() {
        ritualStart = -1L;
    }

    private SethBladeCustody() {}

    /**
     * Checks a sword found in someone's hands against the world's record, on the holder's tick.
     *
     * @return {@code true} if the blade is genuine and may do its work, {@code false} if it is a
     *         forgery that has just crumbled to dust (so callers can bail out early).
     */
    public static boolean verifyCarried(ServerPlayer player, ItemStack blade) {
        if (blade.m_41619_()) return false;
        // Off a server level nothing can be checked against the world record, so the blade is let
        // through as genuine rather than crumbled.
        if (!(player.m_9236_() instanceof ServerLevel level)) return true;
        SethBladeWorldData data = SethBladeWorldData.get(level);

        // A found blade must match the world's id and generation; anything else is a forgery.
        UUID id = SethBladeItem.getBladeId(blade);
        if (data.isFound()) {
            // A generation at or above the recorded one passes, so a stack stamped before the last
            // resurrection fails while the reborn one passes.
            boolean genuine = id != null && id.equals(data.bladeId())
                    && SethBladeItem.getGeneration(blade) >= data.generation();
            if (genuine) {
                long now = level.m_46467_();
                // The record is rewritten at most once a second for the same holder, but at once
                // when the holder changes, so a hand-off is never missed by the guard.
                if (now - data.lastSeenTick() >= 20L || !player.m_20148_().equals(data.carrier())) {
                    data.noteCarried(player.m_20148_(), blade, now);
                }
                return true;
            }
            crumble(level, player, blade);
            return false;
        }

        // First ever sighting in this world: the blade is genuine, and it has been found. Note and
        // snapshot it so a later resurrection can rebuild it.
        if (id == null) {
            id = UUID.randomUUID();
            SethBladeItem.setBladeId(blade, id);
        }
        // Claiming marks the world as found, so every later check takes the branch above.
        data.claim(id);
        // The new blade is stamped with the current generation so it passes its own next check.
        SethBladeItem.setGeneration(blade, data.generation());
        data.noteCarried(player.m_20148_(), blade, level.m_46467_());
        awaken(player);
        return true;
    }

    /** Turns a forged blade to powder in the holder's hand and tells that player so. */
    private static void crumble(ServerLevel level, ServerPlayer holder, ItemStack blade) {
        // Shrinking to zero empties the stack in place, in whichever slot holds it.
        blade.m_41764_(0);
        holder.m_150109_().m_6596_();
        // Changes are pushed to the client at once so the crumbled blade disappears from view.
        holder.f_36095_.m_38946_();
        holder.m_5661_(Component.m_237115_("message.marrelics.seth_blade.forgery"), false);
        level.m_5594_(null, holder.m_20183_(), SoundEvents.f_12555_,
                SoundSource.PLAYERS, 0.8f, 0.5f);
    }

    /** Whether this physical blade is the very blade the world awaits — id and generation match. */
    public static boolean isCurrent(SethBladeWorldData data, ItemStack blade) {
        UUID id = SethBladeItem.getBladeId(blade);
        return id != null && id.equals(data.bladeId())
                && SethBladeItem.getGeneration(blade) >= data.generation();
    }

    /** First discovery: announce it to everyone and start the ritual. */
    private static void awaken(ServerPlayer finder) {
        MARRelicsMod.LOGGER.info("The Blade of Seth has been claimed by {}", finder.m_36316_().getName());
        MinecraftServer server = finder.m_20194_();
        if (server == null) return;
        // Start the ritual: sounds for everyone.
        ritualStart = server.m_129783_().m_46467_();
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            online.m_213846_(Component.m_237115_("message.marrelics.seth_blade.awakened"));
        }
        finder.m_213846_(Component.m_237115_("message.marrelics.seth_blade.eyes"));
    }

    /**
     * Advances the ritual on the world clock, firing each beat's sound at its tick.
     * Cheap until a ritual is actually running.
     */
    public static void tickRitual(MinecraftServer server) {
        if (ritualStart < 0) return;
        // Keyed to the overworld clock — the same clock that started it — so it can't be skewed by
        // paused player ticking or a particular player's state.
        long elapsed = server.m_129783_().m_46467_() - ritualStart;
        // Elapsed above 90 ticks or below zero (a clock set backwards) ends the ritual; beats fire
        // only on an exact tick match, so a skipped tick silently drops that beat.
        if (elapsed < 0 || elapsed > RITUAL_LENGTH) {
            ritualStart = -1L;
            return;
        }
        for (Ritual beat : RITUAL) {
            if (beat.tick() == elapsed) {
                SoundEvent sound = beat.sound();
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    player.m_6330_(sound, SoundSource.MASTER, beat.volume(), beat.pitch());
                }
            }
        }
    }

    /**
     * The lifetime of the katana: checks carried items on a slow cadence and, when a found blade
     * goes missing for real, reforges it in the sands. Guarantees the sword is never permanently
     * lost through ordinary play.
     */
    public static void guard(MinecraftServer server) {
        // The server tick counter is used here, not the overworld clock, so a time change by
        // command does not shift the guard cadence.
        if (server.m_129921_() % GUARD_INTERVAL != 0) return;
        ServerLevel overworld = server.m_129783_();
        SethBladeWorldData data = SethBladeWorldData.get(overworld);
        if (!data.isFound()) return;

        // Refresh the record to wherever the current carrier actually is, and catch forgeries on
        // everyone carrying one even without touching it.
        long now = overworld.m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ItemStack held = findOn(player);
            if (held.m_41619_()) continue;
            if (isCurrent(data, held)) {
                data.noteCarried(player.m_20148_(), held, now);
            } else if (player.m_9236_() instanceof ServerLevel where) {
                crumble(where, player, held);
            }
        }

        // A blade freshly held is safe — everything below exists only for a blade that is GONE.
        if (now - data.lastSeenTick() < GRACE_TICKS) return;

        // A carrier who is merely logged off isn't a loss — unless they have abandoned the blade
        // for so long the world counts it as lost, in which case it is reclaimed as below.
        UUID carrier = data.carrier();
        // Only an offline carrier gets the abandonment test; an online carrier without the blade
        // falls straight through to the stuck check or resurrection.
        if (carrier != null && server.m_6846_().m_11259_(carrier) == null) {
            if (!isAbandoned(data, now)) return;
            MARRelicsMod.LOGGER.info("The Blade of Seth was abandoned by {} for over {} days — reclaiming it",
                    carrier, ModConfig.SETH_BLADE_ABANDON_DAYS.get());
        }
        // If the blade is stuck somewhere the server hasn't loaded, wait for that place to be
        // visited. In every other case reforge it.
        if (data.isStuck() && !isStuckChunkLoaded(server, data)) return;

        resurrect(server, data, now);
    }

    /** Whether a blade a carrier has abandoned for longer than the configured span counts as lost. */
    private static boolean isAbandoned(SethBladeWorldData data, long now) {
        int days = ModConfig.SETH_BLADE_ABANDON_DAYS.get();
        // A setting of 0 or below means an offline carrier keeps the blade indefinitely.
        if (days <= 0) return false; // 0 disables the rule entirely
        // For example, 3 days is 72000 ticks; the product is taken in long so a large day count
        // cannot overflow int.
        return now - data.lastSeenTick() >= days * 24000L; // 24000 game ticks per in-game day
    }

    /** Whether the last-known stuck-in-the-ground position is in a region the server has loaded. */
    private static boolean isStuckChunkLoaded(MinecraftServer server, SethBladeWorldData data) {
        BlockPos pos = data.lastKnownPos();
        if (pos == null) return false;
        for (ServerLevel level : server.m_129785_()) {
            // Dimensions are matched by the string form of their key, which must equal the form
            // stored in lastKnownDimension.
            if (!level.m_46472_().m_135782_().toString().equals(data.lastKnownDimension())) continue;
            return level.m_46805_(pos);
        }
        // An unknown dimension counts as unloaded, so the guard keeps waiting rather than
        // reforging.
        return false;
    }

    /** Reforge the katana from the last snapshot and set it stuck in fresh sand. */
    private static void resurrect(MinecraftServer server, SethBladeWorldData data, long now) {
        ServerLevel overworld = server.m_129783_();
        ItemStack blade = data.snapshot() != null
                ? ItemStack.m_41712_(data.snapshot())
                : new ItemStack(ModItems.SETH_BLADE.get());
        // A snapshot that fails to load, or holds some other item, is replaced by a fresh blade so
        // resurrection never yields a wrong item.
        if (blade.m_41619_() || !blade.m_150930_(ModItems.SETH_BLADE.get())) blade = new ItemStack(ModItems.SETH_BLADE.get());
        blade.m_41764_(1);
        if (data.bladeId() != null) SethBladeItem.setBladeId(blade, data.bladeId());
        // Bump the generation: the reborn blade supersedes anything that still remembers the old one.
        SethBladeItem.setGeneration(blade, data.nextGeneration());
        MARRelicsMod.LOGGER.warn("The Blade of Seth went missing (last seen {} ticks ago, carrier {}) — rebuilding it from the world's snapshot and returning it to the sands",
                now - data.lastSeenTick(), data.carrier());
        returnToSands(overworld, blade, null);
        // Touching the record restarts the grace period so the next guard run does not resurrect
        // again before the planted blade is noted.
        data.touch(now);
    }

    /** The player's carried Seth blade, or empty — searches the main inventory, then Curios. */
    public static ItemStack findOn(Player player) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(ModItems.SETH_BLADE.get())) return stack;
        }
        // A one-element array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        final ItemStack[] fromCurio = {ItemStack.f_41583_};
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            for (SlotResult result : inventory.findCurios(ModItems.SETH_BLADE.get())) {
                fromCurio[0] = result.stack();
                // Only the first matching curio is taken; any further ones are left untouched.
                break;
            }
        });
        return fromCurio[0];
    }

    /**
     * Item-entity backstop: loose drops of a found Seth blade never persist. A stale blade is
     * dropped outright, the current one goes back to the sands. Returns {@code true} when the
     * caller should discard the entity.
     */
    public static boolean interceptLooseItem(ServerLevel level, ItemStack stack) {
        SethBladeWorldData data = SethBladeWorldData.get(level);
        // Before the first find no record exists, so loose blades are left alone; returning false
        // keeps the entity.
        if (!data.isFound()) return false; // never touch a sword before it has been found
        if (!isCurrent(data, stack)) {
            MARRelicsMod.LOGGER.info("Discarded a stale Blade of Seth that turned up loose in the world");
            // A stale loose blade is discarded with no replacement planted.
            return true;
        }
        // A copy is planted because the caller discards the entity that owns the original stack.
        returnToSands(level, stack.m_41777_(), null);
        return true;
    }

    /**
     * Plants the Blade of Seth standing up in the sands at a random spot near the wanderers — the
     * common ending for a lost or loose blade. Falls back to the former owner's position, or the
     * world spawn, if no resting place is found.
     */
    public static void returnToSands(ServerLevel level, ItemStack blade, Player formerOwner) {
        BlockPos spot = findRestingPlace(level);
        if (spot == null) {
            // The fallback is lifted to the surface so the blade is not placed inside the ground.
            spot = formerOwner != null ? formerOwner.m_20183_() : level.m_220360_();
            spot = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
        }
        RandomSource random = level.m_213780_();
        ItemStack planted = blade.m_41777_();
        // The planted stack is always a single blade, whatever count the given stack had.
        planted.m_41764_(1);
        SethBladeStuckEntity sword = new SethBladeStuckEntity(level,
                spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                planted, random.m_188501_() * 360.0f);
        level.m_7967_(sword);
        // Record where it rests.
        SethBladeWorldData.get(level).noteStuck(level, spot, planted, level.m_46467_());

        // Particles and a sound mark where the sword appears.
        level.m_8767_(ParticleTypes.f_123755_,
                spot.m_123341_() + 0.5, spot.m_123342_() + 0.6, spot.m_123343_() + 0.5,
                60, 0.6, 0.8, 0.6, 0.02);
        level.m_5594_(null, spot, SoundEvents.f_12563_,
                SoundSource.HOSTILE, 1.2f, 0.5f);
        MARRelicsMod.LOGGER.info("The Blade of Seth left {} on death and landed at {} in {}",
                formerOwner != null ? formerOwner.m_36316_().getName() : "nobody",
                spot, level.m_46472_().m_135782_());
        // Tell every online player that the blade has returned.
        MinecraftServer server = level.m_7654_();
        if (server != null) {
            Component notice = Component.m_237115_("message.marrelics.seth_blade.returned");
            for (ServerPlayer online : server.m_6846_().m_11314_()) {
                online.m_213846_(notice);
            }
        }
    }

    /**
     * A resting place for the stuck katana: a loaded, sky-lit column on open ground near the
     * wanderers, preferring sand. Null when no attempt finds open ground, in which case the caller
     * falls back to its own position.
     */
    private static BlockPos findRestingPlace(ServerLevel level) {
        List<ServerPlayer> players = level.m_6907_();
        RandomSource random = level.m_213780_();
        BlockPos fallback = null;
        for (int i = 0; i < SEARCH_ATTEMPTS; i++) {
            // With nobody in the level, every attempt is centred on world spawn.
            BlockPos anchor = players.isEmpty()
                    ? level.m_220360_()
                    : players.get(random.m_188503_(players.size())).m_20183_();
            // The offset spans -180 to +180 on each axis; nextInt takes 361 to include both ends.
            BlockPos column = anchor.m_7918_(random.m_188503_(SEARCH_RADIUS * 2 + 1) - SEARCH_RADIUS, 0,
                    random.m_188503_(SEARCH_RADIUS * 2 + 1) - SEARCH_RADIUS);
            // Unloaded columns are skipped so the search never forces chunk generation.
            if (!level.m_46805_(column)) continue; // skip unloaded chunks
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (!isOpenGround(level, top)) continue;
            // The first sandy spot wins at once; otherwise the first open spot is kept as
            // fallback.
            if (isSand(level, top)) return top; // prefer sand — take the first one found
            if (fallback == null) fallback = top;
        }
        // Null only when none of the 512 attempts found open ground.
        return fallback;
    }

    /** Dry, sky-lit spot a few blocks above the world's floor, free of blocks, on solid footing. */
    private static boolean isOpenGround(ServerLevel level, BlockPos pos) {
        // Spots within four blocks of the world floor are refused.
        if (pos.m_123342_() <= level.m_141937_() + 4) return false;
        if (!level.m_45527_(pos)) return false;
        BlockState at = level.m_8055_(pos);
        // The spot must be air or replaceable so the stuck entity does not stand inside a block.
        if (!(at.m_60795_() || at.m_247087_())) return false;
        if (!at.m_60819_().m_76178_()) return false;
        BlockState below = level.m_8055_(pos.m_7495_());
        // Fluid below is refused too, so the blade never rests on water or lava.
        if (!below.m_60819_().m_76178_()) return false;
        return below.m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /** Whether the spot counts as sand, by its biome or by the block beneath it. */
    private static boolean isSand(ServerLevel level, BlockPos pos) {
        // The biome alone can qualify a spot, whatever block lies beneath.
        if (level.m_204166_(pos).m_203565_(Biomes.f_48203_)) return true;
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_60713_(Blocks.f_49992_) || below.m_60713_(Blocks.f_49993_)
                || below.m_60713_(Blocks.f_50062_) || below.m_60713_(Blocks.f_50394_)
                || below.m_60713_(Blocks.f_50471_) || below.m_60713_(Blocks.f_50064_);
    }

    /**
     * Removes the Seth blade from the player's inventory or Curios slot, returning the removed
     * copy (or EMPTY).
     */
    public static ItemStack takeFrom(Player player) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(ModItems.SETH_BLADE.get())) {
                ItemStack moved = stack.m_41777_();
                // The slot is emptied before returning, so the copy is the only remaining
                // instance.
                inv.m_6836_(i, ItemStack.f_41583_);
                if (player instanceof ServerPlayer sp) {
                    // The menu is re-synced so the client stops showing the removed blade.
                    sp.f_36095_.m_38946_();
                }
                return moved;
            }
        }
        final ItemStack[] fromCurio = {ItemStack.f_41583_};
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            for (SlotResult result : inventory.findCurios(ModItems.SETH_BLADE.get())) {
                // The curio is copied before its slot is cleared, so the returned stack survives
                // the clear.
                fromCurio[0] = result.stack().m_41777_();
                inventory.setEquippedCurio(result.slotContext().identifier(),
                        result.slotContext().index(), ItemStack.f_41583_);
                break;
            }
        });
        return fromCurio[0];
    }
}

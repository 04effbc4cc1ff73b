package com.taldania.marrelics.client;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.render.frost.FrostMaps;
import com.taldania.marrelics.network.packet.TimeDilationS2CPacket;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.registry.ModSounds;
import com.taldania.marrelics.util.SlowClock;
import com.taldania.marrelics.util.TimeDilation;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TimeDilationClient {

	private TimeDilationClient() {
	}

	/**
	 * Applies a slow sent by the server: records the clock, updates the frost state and, for a
	 * fresh slow, plays the freeze sound and the burst of rime.
	 */
	public static void accept(TimeDilationS2CPacket msg) {
		// The clock is recorded even for a zero or negative tick count, so a stop message still
		// reaches the client state before the early return.
		TimeDilation.acceptOnClient(msg.entityId(), msg.rate(), msg.ticks());
		if (msg.ticks() <= 0) return;

		// Frost state is updated before the level and entity checks, so it changes even when the
		// creature is not loaded on this client.
		FrostClientState.onSlowed(msg.entityId(), msg.fresh(), TimeDilation.clientTicks());

		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return;
		Entity entity = level.m_6815_(msg.entityId());
		if (entity == null) return;
		if (!msg.fresh()) return; // only a fresh slow gets the sound and the burst
		frostSound(level, entity, ModSounds.RIME_FREEZE.get(), 0.9F, 1.0F);
		// Seen from inside the body, the burst would cover the view.
		if (seenFromInside(entity)) return;
		RandomSource rng = level.f_46441_;
		float size = sizeOf(entity);
		// Bigger creatures get more shards and flakes, up to a cap.
		int shards = Math.min(24, 6 + Mth.m_14167_(size * 4.0F));
		for (int i = 0; i < shards; i++) {
			burstOffBody(level, entity, ModParticles.RIME_SHARD.get(), rng);
		}
		// Flakes are capped at 16; the same 1.08 size gives 5 + ceil(2.16) = 8.
		int flakes = Math.min(16, 5 + Mth.m_14167_(size * 2.0F));
		for (int i = 0; i < flakes; i++) {
			spawnOnBody(level, entity, ModParticles.RIME_FLAKE.get(), rng, 0.08F);
		}
		for (int i = 0; i < 3; i++) {
			spawnOnBody(level, entity, ModParticles.RIME_GLINT.get(), rng, 0F);
		}
	}

	/** Drops all client-side clocks and puts back any swapped frame time. */
	public static void clearAll() {
		TimeDilation.clearClient();
		restorePending();
	}

	/**
	 * Drips rime over slowed creatures in proportion to their size, forgets entries whose creature
	 * is gone or whose clock has run out, and ticks the frost.
	 */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// Nothing is counted or spawned while there is no level or the game is paused, so client
		// ticks stall during a pause.
		if (level == null || mc.m_91104_()) return;
		if (event.phase == TickEvent.Phase.START) {
			// Counted once per tick, before any of the early returns below.
			TimeDilation.countClientTick();
			return;
		}
		FrostMaps.tick();
		Int2ObjectMap<SlowClock> slows = TimeDilation.clientSlows();
		long now = TimeDilation.clientTicks();
		if (slows.isEmpty()) {
			// No slowed creatures: only the frost needs its tick.
			tickFrost(level, slows, now);
			return;
		}
		// Only called while something is slowed, so the grace period starts with the first slowed
		// tick.
		checkRenderHook(now);
		RandomSource rng = level.f_46441_;
		ObjectIterator<Int2ObjectMap.Entry<SlowClock>> it = slows.int2ObjectEntrySet().iterator();
		while (it.hasNext()) {
			Int2ObjectMap.Entry<SlowClock> e = it.next();
			Entity entity = level.m_6815_(e.getIntKey());
			// Removal goes through the iterator so the map is changed safely while it is being
			// walked.
			if (entity == null || entity.m_213877_() || e.getValue().expired(now)) {
				// Gone, removed or expired: drop the entry.
				it.remove();
				continue;
			}
			if (seenFromInside(entity)) continue; // nothing drawn from inside the body
			// Flakes per tick grow with the clamped size; the fractional part is rolled.
			float per = 0.22F * (float) Math.pow(Mth.m_14036_(sizeOf(entity), 0.6F, 8.0F), 0.6);
			// Example: per = 0.76 gives 0 whole flakes plus one more with chance 0.76.
			int flakes = (int) per + (rng.m_188501_() < per - (int) per ? 1 : 0);
			for (int i = 0; i < flakes; i++) {
				spawnOnBody(level, entity, ModParticles.RIME_FLAKE.get(), rng, 0.02F);
			}
			if (rng.m_188501_() < per * 0.25F) {
				spawnOnBody(level, entity, ModParticles.RIME_GLINT.get(), rng, 0F);
			}
		}
		// Run after the loop so that entries dropped above already count as no longer slowed.
		tickFrost(level, slows, now);
	}

	/**
	 * Advances the frost: a creature counts as still slowed while it has an entry and is present;
	 * when the rime shatters, the sound plays and shards fly off.
	 */
	private static void tickFrost(ClientLevel level, Int2ObjectMap<SlowClock> slows, long now) {
		FrostClientState.tick(now, id -> {
			// Presence is checked against the slow map as pruned this tick, not only the level.
			Entity entity = slows.containsKey(id) ? level.m_6815_(id) : null;
			return entity != null && !entity.m_213877_();
		}, id -> {
			Entity entity = level.m_6815_(id);
			if (entity == null || entity.m_213877_()) return;
			frostSound(level, entity, ModSounds.RIME_SHATTER.get(), 0.7F, 1.0F);
			if (seenFromInside(entity)) return;
			RandomSource rng = level.f_46441_;
			int shards = Math.min(14, 4 + Mth.m_14167_(sizeOf(entity) * 2.5F));
			for (int i = 0; i < shards; i++) {
				burstOffBody(level, entity, ModParticles.RIME_SHARD.get(), rng);
			}
		});
	}

	/** Client ticks a slow may last before a missing render hook is reported. */
	private static final long RENDER_HOOK_GRACE_TICKS = 100L;

	private static long slowedSince = -1L;
	private static boolean hookReported;

	/**
	 * Warns once if the render hook has not run while creatures have been slowed for longer than
	 * the grace period: the slow still works, but the models are drawn without smoothing.
	 */
	private static void checkRenderHook(long now) {
		if (hookSeen || hookReported) return;
		// A negative value means no start yet; the first slowed tick sets it and the next ticks
		// measure from it.
		if (slowedSince < 0L) {
			slowedSince = now;
		} else if (now - slowedSince > RENDER_HOOK_GRACE_TICKS) {
			hookReported = true;
			MARRelicsMod.LOGGER.warn("LevelRenderer.renderEntity hook of the Rime Giant's Bracer never ran: slowed creatures will be drawn without smoothing");
		}
	}

	/** Set the first time the render hook fires. */
	private static boolean hookSeen;

	// ------------------------------------------------------------------
	// Frame time for slowed creatures: while one is rendered, the renderer sees its local partial
	// tick; afterwards the original values are put back.
	// ------------------------------------------------------------------

	public static float beginEntityFrame(Entity entity, float partialTick) {
		hookSeen = true;
		// Putting back any earlier swap first keeps the saved values the real ones, not a local
		// partial tick left over from another creature.
		restorePending(); // in case the previous frame did not end through endEntityFrame
		float local = TimeDilation.localPartial(entity, partialTick);
		// A swap is made only when the local value differs, so unslowed creatures leave the timer
		// untouched.
		if (local != partialTick) swapFrameTime(local);
		return local;
	}

	public static void endEntityFrame() {
		restorePending();
	}

	@SubscribeEvent
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		// Puts the frame time back if a render of a slowed creature did not end cleanly.
		restorePending();
	}

	private static Timer timer;
	private static Field realPartialTick;
	private static boolean lookedUp;
	private static boolean pending;
	private static float savedTimer;
	private static float savedReal;

	/**
	 * Writes the given partial tick into the timer and into Minecraft's real partial tick, saving
	 * both so they can be put back.
	 */
	private static void swapFrameTime(float local) {
		Minecraft mc = Minecraft.m_91087_();
		// The reflection lookup is tried only once; after a failure every swap is skipped and the
		// local value is just returned.
		if (!lookUp(mc)) return;
		try {
			savedTimer = timer.f_92518_;
			savedReal = realPartialTick.getFloat(mc);
			timer.f_92518_ = local;
			realPartialTick.setFloat(mc, local);
			// Set only after both writes succeed, so restorePending never writes back values that
			// were not saved.
			pending = true;
		} catch (IllegalAccessException | RuntimeException e) {
			// If the reflective read or write fails after the timer was changed, the timer alone
			// is put back and nothing is marked pending.
			timer.f_92518_ = savedTimer;
			MARRelicsMod.LOGGER.debug("Could not set the frame time for a slowed creature", e);
		}
	}

	private static void restorePending() {
		if (!pending) return;
		// Cleared before the writes, so a failing reflective write is not retried on every call.
		pending = false;
		timer.f_92518_ = savedTimer;
		try {
			realPartialTick.setFloat(Minecraft.m_91087_(), savedReal);
		} catch (IllegalAccessException | RuntimeException e) {
			MARRelicsMod.LOGGER.debug("Could not put back the frame time", e);
		}
	}

	private static boolean lookUp(Minecraft mc) {
		if (!lookedUp) {
			// Set before the attempt so a failure is logged once and not tried again.
			lookedUp = true;
			try {
				timer = ObfuscationReflectionHelper.getPrivateValue(Minecraft.class, mc, "f_90991_");
				realPartialTick = ObfuscationReflectionHelper.findField(Minecraft.class, "realPartialTick");
			} catch (RuntimeException e) {
				timer = null;
				realPartialTick = null;
				MARRelicsMod.LOGGER.error("Could not reach the frame time: slowed creatures drawn by GeckoLib or Citadel will stutter", e);
			}
		}
		return timer != null && realPartialTick != null;
	}

	// ------------------------------------------------------------------
	// Rime: sound and particles around slowed creatures.
	// ------------------------------------------------------------------

	/**
	 * Plays a frost sound at the creature: louder and lower for bigger creatures, growing with the
	 * logarithm of its size.
	 */
	private static void frostSound(ClientLevel level, Entity entity, SoundEvent sound, float baseVolume, float basePitch) {
		// Bias is log2 of the size divided by 5, clamped to 0..1; size 1 gives 0, size 32 or more
		// gives 1, and sizes below 0.5 count as 0.5.
		float bias = Mth.m_14036_((float) (Math.log(Math.max(0.5F, sizeOf(entity))) / Math.log(2.0)) / 5.0F, 0F, 1F);
		// At full bias the volume is 1.6 times the base and the pitch 0.78 times it, before a
		// random 0.94..1.06 factor.
		level.m_7785_(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), sound,
				SoundSource.PLAYERS, baseVolume * (1.0F + 0.6F * bias),
				basePitch * (1.0F - 0.22F * bias) * (0.94F + level.f_46441_.m_188501_() * 0.12F), false);
	}

	/** Width times height of the bounding box. */
	private static float sizeOf(Entity entity) {
		return entity.m_20205_() * entity.m_20206_();
	}

	/** Whether the creature is the camera entity viewed in first person. */
	private static boolean seenFromInside(Entity entity) {
		Minecraft mc = Minecraft.m_91087_();
		// Only the camera entity in first person counts; third-person views still get particles.
		return entity == mc.m_91288_()
				&& mc.f_91066_.m_92176_().m_90612_();
	}

	/** A shard thrown outward from around the body. */
	private static void burstOffBody(ClientLevel level, Entity entity, ParticleOptions particle, RandomSource rng) {
		double half = entity.m_20205_() * 0.5;
		double angle = rng.m_188500_() * Math.PI * 2.0;
		double out = 0.08 + rng.m_188500_() * 0.1;
		// Shards start on a ring at 60-100% of the half width and move outward along the same
		// angle, rising between 0.06 and 0.18.
		level.m_7106_(particle,
				entity.m_20185_() + Math.cos(angle) * half * (0.6 + rng.m_188500_() * 0.4),
				entity.m_20186_() + entity.m_20206_() * (0.25 + rng.m_188500_() * 0.7),
				entity.m_20189_() + Math.sin(angle) * half * (0.6 + rng.m_188500_() * 0.4),
				Math.cos(angle) * out, 0.06 + rng.m_188500_() * 0.12, Math.sin(angle) * out);
	}

	/** A flake or glint spawned on the body with a small random drift. */
	private static void spawnOnBody(ClientLevel level, Entity entity, ParticleOptions particle,
									RandomSource rng, float drift) {
		double half = entity.m_20205_() * 0.5;
		double x = entity.m_20185_() + (rng.m_188500_() * 2.0 - 1.0) * half;
		double y = entity.m_20186_() + entity.m_20206_() * (0.3 + rng.m_188500_() * 0.7);
		double z = entity.m_20189_() + (rng.m_188500_() * 2.0 - 1.0) * half;
		// Sideways drift is centred on zero while the vertical drift is only upward, from 0 up to
		// drift.
		level.m_7106_(particle, x, y, z, (rng.m_188500_() - 0.5) * drift, rng.m_188500_() * drift,
				(rng.m_188500_() - 0.5) * drift);
	}
}

package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A small droplet that circles a player while their immune bar is active -
 * a flipbook sprite (textures/misc/immune_droplet.png) drawn as a camera-facing
 * billboard, leaving a fading tail of copies behind it.
 *
 * The bar's growth/shrink factors come from ImmuneBarStateS2CPacket. The head's
 * path is recorded in a small ring buffer per player, and the tail re-samples
 * that buffer a few ticks back in time.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ImmuneDropletRenderer {

	private static final ResourceLocation TEXTURE =
			new ResourceLocation("marrelics", "textures/misc/immune_droplet.png");
	/** Sheet layer for the droplet (see {@link ImmuneDropletRenderType}). */
	private static final RenderType LAYER = ImmuneDropletRenderType.droplet(TEXTURE);

	// --- flipbook layout: strip is DROP_FRAMES head frames on top, MOTE_FRAMES tail frames below ---
	private static final int DROP_FRAMES = 16;
	private static final int MOTE_FRAMES = 8;
	private static final int SHEET_FRAMES = DROP_FRAMES + MOTE_FRAMES; // 24
	/** game ticks per head flipbook frame (16 frames * 2 = a 32-tick loop) */
	private static final double FRAME_TICKS = 2.0;

	// --- orbit: one droplet circling the player ---
	private static final double TAU = Math.PI * 2;
	/** average orbit radius around the player's anchor point, in blocks */
	private static final double ORBIT_RADIUS = 0.9;
	/** average height above the player's anchor point, in blocks */
	private static final double ORBIT_HEIGHT = 1.0;
	/** how far the orbit dips and rises, in blocks */
	private static final double ORBIT_TILT = 0.35;
	/** average angular speed, radians per tick (one lap per 46 ticks) */
	private static final double ORBIT_SPEED = 0.13659098493868665;
	/** amplitudes of the slow wander of radius, height and angle */
	private static final double WANDER_RADIUS = 0.18;
	private static final double WANDER_HEIGHT = 0.26;
	private static final double WANDER_SPEED = 0.24;
	// deliberately non-round rates so the layers never line up into one period
	private static final double RADIUS_RATE = 0.031;
	private static final double HEIGHT_RATE = 0.043;
	private static final double SPEED_RATE = 0.037;
	/** the tilt slowly precesses, so the path doesn't read as one flat loop */
	private static final double TILT_PRECESSION = 0.019;
	/** ticks of back-sample spacing used for the orbit's instantaneous heading */
	private static final double VELOCITY_SAMPLE = 0.6;

	/** head quad half-size, in blocks - scaled by the bar's presence when drawn */
	private static final float HALF_SIZE = 0.36f;

	private static final int TRAIL_MOTES = 18;
	/** ticks of history the tail spans */
	private static final double TRAIL_SPAN = 7.0;
	/** tail alpha scale vs head */
	private static final float TRAIL_ALPHA = 0.9f;
	/** how far the end of the tail is lifted, in blocks */
	private static final double TRAIL_RISE = 0.16;
	/** alpha floor - motes fainter than this are skipped */
	private static final float MIN_ALPHA = 0.1f;
	/** quads closer than this to the camera (squared distance) are not drawn */
	private static final double NEAR_CULL_SQR = 0.4 * 0.4;

	// --- billboard quad: corners in camera-space right/up, with matching UVs ---
	private static final float[][] CORNERS = {{-1, -1}, {+1, -1}, {+1, +1}, {-1, +1}};
	private static final float[][] CORNER_UV = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

	/** per-player short position history - re-sampled for the tail, never drawn directly */
	private static final Map<UUID, Wake> WAKES = new HashMap<>();

	private ImmuneDropletRenderer() {
	}

	/** drops every recorded history */
	public static void clearAll() {
		// Only the histories are cleared. The bar state kept by ImmuneBarStateS2CPacket is left as
		// it is.
		WAKES.clear();
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) return;

		float pt = event.getPartialTick();
		// world time, not per-player tick count: every player circles against
		// the same clock
		double t = level.m_46467_() + pt;

		// --- resolve who's visible, advance their wake history ---
		List<Drop> drops = new ArrayList<>();
		for (Player player : level.m_6907_()) {
			UUID uuid = player.m_20148_();
			float presence = ImmuneBarStateS2CPacket.isActive(uuid)
					? ImmuneBarStateS2CPacket.getGrowth(uuid)
					: ImmuneBarStateS2CPacket.getShrink(uuid);
			// A presence of 0.01 or less counts as gone. Spectators and invisible players get no
			// droplet and lose their wake.
			if (presence <= 0.01f || player.m_5833_() || player.m_20145_()) {
				// no live orbit, no use for the old one's buffer
				WAKES.remove(uuid);
				continue;
			}
			// per-player phase from the UUID hash
			float phase = ((uuid.hashCode() & 0x3ff) / 1023f) * (float) TAU;
			Vec3 anchor = player.m_20318_(pt);
			Vec3 raw = orbitPoint(anchor, t, phase);

			Wake wake = WAKES.computeIfAbsent(uuid, id -> new Wake());
			// The push comes before the frustum check, so an off-screen player's history stays
			// current and the trail is whole when they come back into view.
			wake.push(t, raw);

			// Frustum check uses a loose box around the orbit path, so the
			// droplet doesn't pop in/out at the screen edge
			AABB box = player.m_20191_().m_82400_(3.0);
			if (!event.getFrustum().m_113029_(box)) continue;

			// heading: difference to the position a short time back, from the
			// history if available, otherwise from the orbit formula
			Vec3 prev = wake.at(t - VELOCITY_SAMPLE);
			// Without 0.6 ticks of history, as on the first frame, the heading comes from the
			// orbit formula so the first drawn frame still has a roll.
			Vec3 velocity = prev == null ? raw.m_82546_(orbitPoint(anchor, t - VELOCITY_SAMPLE, phase))
					: raw.m_82546_(prev);
			drops.add(new Drop(raw, velocity, wake, presence));
		}
		// This runs after the loop, so a player pushed this frame is never stale. Only players
		// gone from the level for more than 40 ticks have their history dropped here.
		WAKES.values().removeIf(wake -> wake.isStale(t));
		if (drops.isEmpty()) return;

		Vec3 camPos = event.getCamera().m_90583_();
		Vector3f left = event.getCamera().m_252775_();
		Vector3f up = event.getCamera().m_253028_();
		// The camera gives a left vector, so it is negated to get the billboard's right axis.
		Vec3 right = new Vec3(-left.x(), -left.y(), -left.z());
		Vec3 upVec = new Vec3(up.x(), up.y(), up.z());
		Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();

		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		VertexConsumer vc = buffers.m_6299_(LAYER);
		for (Drop d : drops) {
			// The tail goes into the buffer before the head, in the same layer.
			renderTrail(vc, pose, d, t, camPos, right, upVec);

			// presence scales size and alpha so a fresh activation eases in
			emit(vc, pose, d.head, camPos, right, upVec,
					HALF_SIZE * d.presence, tipSpin(d.velocity, right, upVec),
					dropFrame(t), d.presence);
		}
		// The layer is flushed here so the droplets draw during this AFTER_ENTITIES stage and do
		// not wait for the end-of-frame batch.
		buffers.m_109912_(LAYER);
	}

	/** one frame's droplet draw list entry - wake carries the trail positions */
	private record Drop(Vec3 head, Vec3 velocity, Wake wake, float presence) {
	}

	/** droplet flight path - an orbit around the anchor whose radius, height
	 *  and angular speed wander slowly at different rates */
	private static Vec3 orbitPoint(Vec3 anchor, double t, float phase) {
		double angle = phase + ORBIT_SPEED * t + WANDER_SPEED * Math.sin(t * SPEED_RATE + phase);
		double radius = ORBIT_RADIUS + WANDER_RADIUS * Math.sin(t * RADIUS_RATE + phase * 1.7);
		double height = ORBIT_HEIGHT + WANDER_HEIGHT * Math.sin(t * HEIGHT_RATE + phase * 2.3);
		// slowly precessing vertical tilt
		double tilt = ORBIT_TILT * Math.sin(angle + t * TILT_PRECESSION);
		return new Vec3(
				anchor.f_82479_ + Math.cos(angle) * radius,
				anchor.f_82480_ + height + tilt,
				anchor.f_82481_ + Math.sin(angle) * radius);
	}

	/**
	 * Roll of the head sprite: upright while the motion is mostly along the
	 * view direction, blending toward the on-screen heading as more of the
	 * motion becomes visible on screen.
	 */
	private static float tipSpin(Vec3 velocity, Vec3 right, Vec3 up) {
		double speed = velocity.m_82553_();
		if (speed < 1e-6) return 0f;
		// The screen components are negated, so the roll points the sprite's tip against its
		// motion.
		double scrollX = -velocity.m_82526_(right);
		double scrollY = -velocity.m_82526_(up);
		double mag = Math.sqrt(scrollX * scrollX + scrollY * scrollY);
		if (mag < 1e-6) return 0f;
		// 0 below 12% of the speed on screen, 1 from 40% upward
		float aligned = (float) Mth.m_14008_((mag / speed - 0.12) / 0.28, 0.0, 1.0);
		double tipX = aligned * scrollX / mag;
		// When aligned is 0 the tip is (0, 1), so the sprite stays upright and the roll is 0.
		double tipY = Mth.m_14139_(aligned, 1.0, scrollY / mag);
		return (float) Math.atan2(-tipX, tipY);
	}

	private static void renderTrail(VertexConsumer vc, Matrix4f pose, Drop drop, double t,
			Vec3 camPos, Vec3 right, Vec3 up) {
		Wake wake = drop.wake;
		for (int i = 1; i <= TRAIL_MOTES; i++) {
			float age = i / (float) TRAIL_MOTES;
			Vec3 point = wake.at(t - TRAIL_SPAN * age);
			// Returning instead of skipping is safe because ages only grow, so later motes reach
			// even further back. A fresh wake shows a short tail that grows longer.
			if (point == null) return; // no history that far back yet
			// quadratic lift, zero at the head
			point = point.m_82520_(0, TRAIL_RISE * age * age, 0);
			float alpha = TRAIL_ALPHA * (float) Math.pow(1f - age, 0.75) * drop.presence;
			// Alpha only falls as age rises, but the loop keeps going with continue, so the tail
			// just thins out. At presence 1 the last mote, age 1, has alpha 0 and is skipped.
			if (alpha < MIN_ALPHA) continue;
			// step through the tail frames of the flipbook toward the tail's end
			int tailIndex = Mth.m_14045_((int) (age * MOTE_FRAMES), 0, MOTE_FRAMES - 1);
			emit(vc, pose, point, camPos, right, up,
					HALF_SIZE * drop.presence, 0f, DROP_FRAMES + tailIndex, alpha);
		}
	}

	/** head frame for time t, advancing every FRAME_TICKS ticks */
	private static int dropFrame(double t) {
		// floorMod keeps the frame within 0..15 even if t were negative.
		return Math.floorMod((long) Math.floor(t / FRAME_TICKS), DROP_FRAMES);
	}

	private static void emit(VertexConsumer vc, Matrix4f pose, Vec3 center, Vec3 camPos,
			Vec3 right, Vec3 up, float half, float spin, int frame, float alpha) {
		double dx = center.f_82479_ - camPos.f_82479_;
		double dy = center.f_82480_ - camPos.f_82480_;
		double dz = center.f_82481_ - camPos.f_82481_;
		// Offsets are taken relative to the camera because the pose matrix is camera-relative. A
		// quad almost on top of the camera would fill the view.
		if (dx * dx + dy * dy + dz * dz < NEAR_CULL_SQR) return;
		// The sheet is a vertical strip of 24 equal rows, so frame f covers v from f/24 to
		// (f+1)/24. Tail frames start at row 16.
		float v0 = frame / (float) SHEET_FRAMES;
		float v1 = (frame + 1) / (float) SHEET_FRAMES;
		float cos = Mth.m_14089_(spin), sin = Mth.m_14031_(spin);
		for (int i = 0; i < 4; i++) {
			// corner in sprite space ((+-1,+-1) scale), rolled, then placed
			// along the camera's right/up axes
			float sx = CORNERS[i][0], sy = CORNERS[i][1];
			float rx = (sx * cos - sy * sin) * half;
			float ry = (sx * sin + sy * cos) * half;
			float wx = (float) (dx + right.f_82479_ * rx + up.f_82479_ * ry);
			float wy = (float) (dy + right.f_82480_ * rx + up.f_82480_ * ry);
			float wz = (float) (dz + right.f_82481_ * rx + up.f_82481_ * ry);
			vc.m_252986_(pose, wx, wy, wz)
					.m_7421_(CORNER_UV[i][0], Mth.m_14179_(CORNER_UV[i][1], v0, v1))
					// full-bright light
					.m_85950_(1f, 1f, 1f, alpha).m_85969_(15728880).m_5752_();
		}
	}

	/** per-player ring buffer of the head's recorded positions, with linear
	 *  interpolation between samples. A jump back in time wipes the history. */
	private static final class Wake {
		/**
		 * 64 samples at no less than 0.2 ticks apart cover at least 12.8 ticks, which is more than
		 * the 7-tick TRAIL_SPAN plus the 0.6-tick velocity back-sample.
		 */
		private static final int CAPACITY = 64;
		/** samples closer together than this overwrite the newest one */
		private static final double SAMPLE_INTERVAL = 0.2;
		private static final double STALE_TICKS = 40;

		private final double[] times = new double[CAPACITY];
		private final Vec3[] points = new Vec3[CAPACITY];
		private int count;
		private int next;
		private double latest = Double.NEGATIVE_INFINITY;

		void push(double t, Vec3 point) {
			// A backward step, such as a world time reset, would leave the buffer out of order.
			// The wipe lets at() rely on times rising from oldest to newest.
			if (t < latest) { // backward jump (non-monotonic) - drop the history
				count = 0;
				next = 0;
			} else if (count > 1 && times[(next - 1 + CAPACITY) % CAPACITY]
					- times[(next - 2 + CAPACITY) % CAPACITY] < SAMPLE_INTERVAL) {
				// newest sample still too close to the one before it - overwrite it in place
				int last = (next - 1 + CAPACITY) % CAPACITY;
				times[last] = t;
				points[last] = point;
				latest = t;
				return;
			}
			times[next] = t;
			points[next] = point;
			next = (next + 1) % CAPACITY;
			if (count < CAPACITY) count++;
			latest = t;
		}

		boolean isStale(double t) {
			return t - latest > STALE_TICKS;
		}

		/** linear sample at game-time t from recorded positions; the newest
		 *  point for times at or after it, null if t is older than the oldest
		 *  sample */
		Vec3 at(double t) {
			if (count == 0) return null;
			int last = (next - 1 + CAPACITY) % CAPACITY;
			if (t >= times[last]) return points[last];
			for (int i = 1; i < count; i++) {
				int a = (last - i + CAPACITY) % CAPACITY;
				// Walking back from the newest sample, the first one at or before t is the lower
				// bound of its bracket, and the sample after it is always newer, so k falls in [0,
				// 1).
				if (times[a] <= t) {
					int b = (a + 1) % CAPACITY;
					double span = times[b] - times[a];
					// Two samples with the same time would divide by zero, so such a pair resolves
					// to the older point.
					double k = span <= 1e-6 ? 0 : (t - times[a]) / span;
					return points[a].m_82549_(points[b].m_82546_(points[a]).m_82490_(k));
				}
			}
			return null;
		}
	}
}

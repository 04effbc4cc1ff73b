package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.IllusionCapeClientState;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.QuaternionUtils;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.compat.CuriosCompat;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The Illusion Cape under Epic Fight: the simulated cloth and the clasp, placed by the animated pose.
 */
public final class IllusionCapeEpicFight {
	private IllusionCapeEpicFight() {}

	private static final String[] CLOTHS = {
			"illusion_cape_left", "illusion_cape_right",
			"illusion_cape_left_bare", "illusion_cape_right_bare"};

	private static int variant(boolean left, boolean bare) {
		return (left ? 0 : 1) + (bare ? 2 : 0);
	}

	/**
	 * The colliders of the cloth over armour, one per joint of {@link #CLOTH_JOINTS}, in the joints' local space.
	 */
	private static final IllusionCapeClothSolver.Collider[] COLLIDERS = {
			new IllusionCapeClothSolver.Collider(1, 0.16, 0.25, 0.16, 0.22),
			new IllusionCapeClothSolver.Collider(2, 0.19, 0.2, 0.19, 0.1875),
			new IllusionCapeClothSolver.Collider(4, 0.16, 0.25, 0.16, 0.22),
			new IllusionCapeClothSolver.Collider(5, 0.19, 0.2, 0.19, 0.1875),
			new IllusionCapeClothSolver.Collider(7, 0.3125, 0.26, 0.19, 0.125),
			new IllusionCapeClothSolver.Collider(8, 0.3125, 0.26, 0.19, 0.3),
			new IllusionCapeClothSolver.Collider(9, 0.25, 0.25, 0.25, 0.2),
			new IllusionCapeClothSolver.Collider(11, 0.13, 0.24, 0.13, 0.14),
			new IllusionCapeClothSolver.Collider(12, 0.13, 0.1875, 0.13, 0.14),
			new IllusionCapeClothSolver.Collider(16, 0.13, 0.24, 0.13, 0.14),
			new IllusionCapeClothSolver.Collider(17, 0.13, 0.1875, 0.13, 0.14)
	};

	/**
	 * The colliders of a player without armour: slimmer twins of {@link #COLLIDERS}.
	 */
	private static final IllusionCapeClothSolver.Collider[] BARE_COLLIDERS = {
			new IllusionCapeClothSolver.Collider(1, 0.125, 0.25, 0.125, 0.22),
			new IllusionCapeClothSolver.Collider(2, 0.16, 0.2, 0.16, 0.1875),
			new IllusionCapeClothSolver.Collider(4, 0.125, 0.25, 0.125, 0.22),
			new IllusionCapeClothSolver.Collider(5, 0.16, 0.2, 0.16, 0.1875),
			new IllusionCapeClothSolver.Collider(7, 0.25, 0.25, 0.13, 0.125),
			new IllusionCapeClothSolver.Collider(8, 0.25, 0.25, 0.13, 0.3),
			new IllusionCapeClothSolver.Collider(9, 0.25, 0.25, 0.25, 0.2),
			new IllusionCapeClothSolver.Collider(11, 0.09, 0.24, 0.09, 0.14),
			new IllusionCapeClothSolver.Collider(12, 0.09, 0.1875, 0.09, 0.14),
			new IllusionCapeClothSolver.Collider(16, 0.09, 0.24, 0.09, 0.14),
			new IllusionCapeClothSolver.Collider(17, 0.09, 0.1875, 0.09, 0.14)
	};

	/** The joints the colliders follow; a pose missing any of them is not used. */
	private static final int[] CLOTH_JOINTS = {1, 2, 4, 5, 7, 8, 9, 11, 12, 16, 17};

	/** Frames without a step after which the cloth restarts at rest. */
	private static final long STALE_FRAMES = 20;
	/** How far, squared, a point of the cloth may be from the player before the cloth is dropped. */
	private static final double FLUNG_SQR = 16.0 * 16.0;

	/** The worn cloth of each player. Weak, so players that left are dropped. */
	private static final Map<AbstractClientPlayer, Cloth> WORN = new WeakHashMap<>();

	private static Meshes.MeshAccessor<SkinnedMesh>[] meshes;
	private static final IllusionCapeClothSolver.Model[] MODELS = new IllusionCapeClothSolver.Model[CLOTHS.length];
	private static final boolean[] READ = new boolean[CLOTHS.length];

	/** The render frame count; a cloth is stepped at most once per frame. */
	private static long frame;

	/** The Epic Fight item renderer of the cape, registered by {@link #registerCurioRenderer}. */
	public static final class Renderer extends IllusionCapeRenderer implements CuriosCompat.EpicFightCurioRenderer {
		@Override
		public void draw(ItemStack stack, SlotContext slotContext, LivingEntityPatch<LivingEntity> patch,
				LivingEntity entity, CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer, PoseStack pose,
				MultiBufferSource buffers, int light, OpenMatrix4f[] poseMatrices, float bob, float yaw,
				float pitch, float partialTicks) {
			IllusionCapeEpicFight.draw(patch, entity, pose, buffers, light, poseMatrices, partialTicks);
		}
	}

	public static void registerCurioRenderer() {
		CuriosRendererRegistry.register(ModItems.ILLUSION_CAPE.get(), Renderer::new);
	}

	/**
	 * Forget the read clothes and the worn copies, so both are built again from the reloaded resources.
	 */
	public static void reload() {
		Arrays.fill(MODELS, null);
		Arrays.fill(READ, false);
		WORN.clear();
	}

	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			frame++;
		}
	}

	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// With no level loaded, every worn cloth is dropped so none outlives the world it was
		// simulated in.
		if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91073_ == null) {
			WORN.clear();
		}
	}

	private static IllusionCapeClothSolver.Model model(int variant) {
		// READ is set before reading, so a missing or broken cloth is tried only once until the
		// next reload.
		if (!READ[variant]) {
			READ[variant] = true;

			// The one asset whose absence must not cost the worn item: without it the cape is simply worn
			// without drapery.
			ResourceLocation location = new ResourceLocation("marrelics", "animmodels/layer/" + CLOTHS[variant] + ".json");
			ResourceManager resources = Minecraft.m_91087_().m_91098_();

			if (resources.m_213713_(location).isEmpty()) {
				MARRelicsMod.LOGGER.warn("The Illusion Cape's cloth {} is missing; it is drawn without it", location);
			} else {
				// Both runtime exceptions and linkage errors are caught, so a failure in the mesh
				// loader leaves the model null instead of stopping the render.
				try {
					MODELS[variant] = IllusionCapeClothSolver.build(mesh(variant).get());
				} catch (RuntimeException | LinkageError exception) {
					// A broken file must not take the look of a worn item down with it.
					MARRelicsMod.LOGGER.warn("Could not read the Illusion Cape's cloth {}; it is drawn without it",
							location, exception);
				}
			}
		}

		return MODELS[variant];
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Meshes.MeshAccessor<SkinnedMesh> mesh(int variant) {
		// The accessors are created once, on first use
		if (meshes == null) {
			meshes = new Meshes.MeshAccessor[CLOTHS.length];

			for (int v = 0; v < CLOTHS.length; v++) {
				meshes[v] = Meshes.MeshAccessor.create("marrelics", "layer/" + CLOTHS[v],
						loader -> loader.loadSkinnedMesh((vertices, indices, parent, format) ->
								new SkinnedMesh(vertices, indices, (SkinnedMesh)parent, format)));
			}
		}

		return meshes[variant];
	}

	/** One worn cloth: the simulation of the current variant and when it was last stepped. */
	private static final class Cloth {
		final int variant;
		final IllusionCapeClothSolver.State state;
		boolean fresh = true;
		long stepped = Long.MIN_VALUE;
		/** Each collider's joint pose at the last step; the sub-steps of the next one blend out of it. */
		final OpenMatrix4f[] lastJoints = OpenMatrix4f.allocateMatrixArray(COLLIDERS.length);

		/** The shading of the current pose, computed once per frame. */
		long shaded = Long.MIN_VALUE;
		boolean lit;
		final float[] normals;
		final float[] sums;
		final float[] means;

		Cloth(int variant, IllusionCapeClothSolver.Model model, IllusionCapeCloth.Shape shape) {
			this.variant = variant;
			this.state = new IllusionCapeClothSolver.State(model);
			this.normals = new float[shape.slots * 3];
			this.sums = new float[shape.slots * 3];
			this.means = new float[shape.parts.length * 3];
		}
	}

	/**
	 * Draw the Illusion Cape on an Epic Fight player: the cloth, then the clasp on the chest joint of the
	 * animated pose. Invisible players are skipped.
	 */
	static void draw(LivingEntityPatch<?> patch, LivingEntity entity, PoseStack poseStack, MultiBufferSource buffer,
			int light, OpenMatrix4f[] poses, float partialTicks) {
		if (!(entity instanceof AbstractClientPlayer player) || player.m_20145_()) {
			return;
		}

		Armature armature = patch.getArmature();

		if (armature == null) {
			// no joints to place by
			return;
		}

		boolean left = IllusionCapeVisuals.onLeftShoulder(player);
		float shake = IllusionCapeClientState.tear(player, partialTicks);
		float glow = IllusionCapeVisuals.light(player, partialTicks);
		boolean shadow = ShaderPass.shadow();

		// The effects inventory screen draws the local player at a partial tick of 1; the cloth is left out there.
		Minecraft minecraft = Minecraft.m_91087_();
		// Only the local player, inside that screen and at a partial tick of exactly 1, is left
		// without cloth.
		boolean inventory = minecraft.f_91080_ instanceof EffectRenderingInventoryScreen && player == minecraft.f_91074_
				&& partialTicks == 1.0F;

		if (!inventory && patch instanceof AbstractClientPlayerPatch<?> playerPatch) {
			if (IllusionCapeVisuals.clothFits(player)) {
				drawCloth(playerPatch, player, armature, poseStack, buffer, light, poses, partialTicks, left,
						!IllusionCapeVisuals.armoured(player), shake, glow, shadow);
			} else {
				// No cloth is drawn on a pose that cannot wear one, so none is kept either: the cloth he puts
				// back on restarts at rest.
				WORN.remove(player);
			}
		}

		// The clasp is skipped in a shadow pass unless relic shadows are enabled; the cloth above
		// is drawn either way.
		if (shadow && !ClientConfig.relicShadows()) {
			return;
		}

		Joint chest = armature.searchJointByName("Chest");
		int jointId = chest == null ? -1 : chest.getId();

		// A missing chest joint gives -1 and is caught here together with a pose array too short
		// for the joint.
		if (jointId < 0 || jointId >= poses.length) {
			return;
		}

		poseStack.m_85836_();
		MathUtils.mulStack(poseStack, new OpenMatrix4f(poses[jointId]).mulBack(chest.getToOrigin()));
		// From the chest joint into the space the clasp is modelled in
		poseStack.m_85837_(0.0, 1.5, 0.0);
		poseStack.m_85841_(-1.0F, -1.0F, 1.0F);

		Vector3f brooch = IllusionCapeVisuals.drawClasp(player, left, poseStack, buffer, light, glow, shake, partialTicks);
		poseStack.m_85849_();

		if (brooch == null) {
			return;
		}

		Vec3 world = IllusionCapeVisuals.toWorld(player, brooch);

		if (world != null) {
			IllusionCapeClientState.note(player, world, null);
			IllusionCapeVisuals.shine(buffer, brooch, shake);
		}
	}

	/**
	 * Draw the simulated cloth, its glow, sparks and torn ghosts, and note where its hem hangs.
	 */
	private static void drawCloth(AbstractClientPlayerPatch<?> patch, AbstractClientPlayer player,
			Armature armature, PoseStack poseStack, MultiBufferSource buffer, int light, OpenMatrix4f[] poses, float partialTicks,
			boolean left, boolean bare, float shake, float glow, boolean shadow) {

		int variant = variant(left, bare);
		IllusionCapeClothSolver.Model model = model(variant);
		IllusionCapeCloth.Shape shape = IllusionCapeCloth.shape(left, bare);

		// The shape and the model must agree on the point count, since the shape's triangles index
		// into the solver's output.
		if (model == null || shape == null || shape.positions.length / 3 != model.positions) {
			return;
		}

		if (!poseUsable(poses)) {
			// A broken pose is not drawn on
			return;
		}

		// The worn cloth is kept per player and rebuilt when the variant or the model changes
		Cloth cloth = WORN.get(player);

		// The model is compared by identity, so a reload that builds a new model also rebuilds the
		// worn cloth.
		if (cloth == null || cloth.variant != variant || cloth.state.model != model) {
			cloth = new Cloth(variant, model, shape);
			WORN.put(player, cloth);
		}

		// Stepped at most once per frame
		step(cloth, patch, player, armature, poses, partialTicks, bare);

		// Checked after stepping so a cloth that blew up this frame is never shaded or drawn.
		if (!intact(cloth, player)) {
			// A broken or flung cloth is dropped and restarts at rest next time
			WORN.remove(player);
			return;
		}

		// Shaded once per frame
		if (cloth.shaded != frame) {
			cloth.shaded = frame;
			cloth.lit = IllusionCapeCloth.shade(shape, cloth.state.out, cloth.normals, cloth.sums, cloth.means);
		}

		// The simulation lives in world space; this is the matrix Epic Fight's renderer places the player by
		Matrix4f local = renderLocal(patch, player, armature, partialTicks);

		if (!cloth.lit || local == null) {
			return;
		}

		float[] positions = cloth.state.out;

		// The position is interpolated here but read unblended in intact, so the flung check is
		// measured from the current position.
		double x = Mth.m_14139_(partialTicks, player.f_19790_, player.m_20185_());
		double y = Mth.m_14139_(partialTicks, player.f_19791_, player.m_20186_());
		double z = Mth.m_14139_(partialTicks, player.f_19792_, player.m_20189_());
		float yBodyRot = Mth.m_14189_(partialTicks, patch.getYRotO(), patch.getYRot());
		float scale = patch.getScale();

		OpenMatrix4f torso = poses[((HumanoidArmature)Armatures.BIPED.get()).torso.getId()];

		poseStack.m_85836_();
		into(poseStack, local, torso, scale, 0.0F, x, y, z, yBodyRot);
		project(shape, positions, cloth.normals, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_());
		// Culling is decided once, on the first projection; the ghosts below are shifted copies
		// and are drawn without their own test.
		boolean inView = inView(shape, shadow);

		if (inView) {
			emit(buffer.m_6299_(EpicFightRenderTypes.getTriangulated(IllusionCapeVisuals.clothType())), shape, null,
					light, 1.0F, 1.0F, 1.0F, 1.0F);
		}

		// The shadow pass takes only the opaque cloth
		if (shadow) {
			// The pose pushed for the cloth must be popped on this early return too, or the stack
			// is left unbalanced.
			poseStack.m_85849_();
			return;
		}

		if (inView && glow > 0.01F) {
			emit(buffer.m_6299_(EpicFightRenderTypes.getTriangulated(IllusionCapeVisuals.clothGlowType())), shape,
					shape.glowTriangles(), 0xF000F0, glow, glow, glow, 1.0F);
		}

		RenderType sparks = inView ? IllusionCapeSparks.renderType(player) : null;

		if (sparks != null) {
			emit(buffer.m_6299_(EpicFightRenderTypes.getTriangulated(sparks)), shape, shape.sparkTriangles(),
					0xF000F0, 1.0F, 1.0F, 1.0F, 1.0F);
		}

		poseStack.m_85849_();

		// While torn, two shifted ghosts of the cloth are drawn
		if (shake > 0.01F) {
			float alpha = IllusionCapeVisuals.ghostAlpha(shake);

			for (int ghost = 0; ghost < 2; ghost++) {
				float[] colour = IllusionCapeVisuals.ghostColour(ghost);

				poseStack.m_85836_();
				into(poseStack, local, torso, scale,
						-IllusionCapeVisuals.ghostShift(player, shake, ghost, partialTicks), x, y, z, yBodyRot);
				project(shape, positions, cloth.normals, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_());
				emit(buffer.m_6299_(EpicFightRenderTypes.getTriangulated(IllusionCapeVisuals.clothGhostType())), shape,
						null, 0xF000F0, colour[0], colour[1], colour[2], alpha);
				poseStack.m_85849_();
			}
		}

		// The hem points in the world, scaled about the player
		List<Vec3> hem = new ArrayList<>(shape.hem.length);

		for (int tip : shape.hem) {
			int p = tip * 3;
			// Each hem point is scaled about the player position, the same scale the cloth is
			// drawn with.
			hem.add(new Vec3(x + (positions[p] - x) * scale, y + (positions[p + 1] - y) * scale,
					z + (positions[p + 2] - z) * scale));
		}

		IllusionCapeClientState.note(player, null, hem);
	}

	/**
	 * Set up the pose stack so that world-space cloth points are drawn in Epic Fight's render space, shifted
	 * right by {@code rightShift}.
	 */
	private static void into(PoseStack poseStack, Matrix4f local, OpenMatrix4f torso, float scale, float rightShift,
			double x, double y, double z, float yBodyRot) {
		poseStack.m_252880_(rightShift, 0.0F, 0.0F);
		// Scaled by the entity, then by the torso joint's scale about the torso joint
		poseStack.m_85841_(scale, scale, scale);
		// The torso's scale is applied about the torso's own position: translate there, scale,
		// translate back.
		torso.toScaleVector(JOINT_SCALE);
		poseStack.m_252880_(torso.m30, torso.m31, torso.m32);
		poseStack.m_85841_(JOINT_SCALE.x, JOINT_SCALE.y, JOINT_SCALE.z);
		poseStack.m_252880_(-torso.m30, -torso.m31, -torso.m32);
		// Back out of the renderer's local transform and the player's position
		LOCAL_INVERSE.set(local).invert();
		poseStack.m_252931_(LOCAL_INVERSE);
		poseStack.m_85837_(-LOCAL_INVERSE.m30() - x, -LOCAL_INVERSE.m31() - y, -LOCAL_INVERSE.m32() - z);
		// Only the normals are turned by the body
		poseStack.m_85850_().m_252943_().rotate(QuaternionUtils.YP.rotationDegrees(yBodyRot));
	}

	private static final Vec3f JOINT_SCALE = new Vec3f();
	private static final org.joml.Matrix4f LOCAL_INVERSE = new org.joml.Matrix4f();

	/**
	 * Whether every joint of {@link #CLOTH_JOINTS} has a finite, non-degenerate matrix.
	 */
	private static boolean poseUsable(OpenMatrix4f[] poses) {
		for (int joint : CLOTH_JOINTS) {
			// A pose array shorter than the highest cloth joint, 17, or with a null at one of
			// those joints is refused.
			if (joint >= poses.length || poses[joint] == null) {
				return false;
			}

			OpenMatrix4f m = poses[joint];

			// Every row and column of the basis must be finite and non-zero, and the position finite.
			if (!sound(m.m00, m.m01, m.m02) || !sound(m.m10, m.m11, m.m12) || !sound(m.m20, m.m21, m.m22)
					|| !sound(m.m00, m.m10, m.m20) || !sound(m.m01, m.m11, m.m21) || !sound(m.m02, m.m12, m.m22)
					|| !Float.isFinite(m.m30 + m.m31 + m.m32)) {
				return false;
			}
		}

		return true;
	}

	private static boolean sound(float a, float b, float c) {
		float length = a * a + b * b + c * c;
		// A squared length of 1.0e-6 is a length of 0.001; anything shorter counts as degenerate.
		return Float.isFinite(length) && length > 1.0e-6F;
	}

	/**
	 * Whether every point of the cloth is finite and within {@link #FLUNG_SQR} of the player.
	 */
	private static boolean intact(Cloth cloth, AbstractClientPlayer player) {
		double x = player.m_20185_();
		double y = player.m_20186_();
		double z = player.m_20189_();
		float[] out = cloth.state.out;

		// The p + 2 bound skips a trailing partial point if the array length is not a multiple of
		// three.
		for (int p = 0; p + 2 < out.length; p += 3) {
			if (!Float.isFinite(out[p]) || !Float.isFinite(out[p + 1]) || !Float.isFinite(out[p + 2])) {
				return false;
			}

			double dx = out[p] - x;
			double dy = out[p + 1] - y;
			double dz = out[p + 2] - z;

			// FLUNG_SQR is 256, so any point more than 16 blocks from the player drops the cloth.
			if (dx * dx + dy * dy + dz * dz > FLUNG_SQR) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The matrix the Epic Fight player renderer places the model by, or null without such a renderer.
	 */
	private static Matrix4f renderLocal(AbstractClientPlayerPatch<?> patch, AbstractClientPlayer player,
			Armature armature, float partialTicks) {
		PatchedEntityRenderer renderer = ClientEngine.getInstance().renderEngine
				.getEntityRenderer(EntityType.f_20532_);

		if (renderer == null) {
			return null;
		}

		// A new pose stack starts from the identity, so the result is just the renderer's own
		// placement of the model.
		PoseStack local = new PoseStack();
		renderer.mulPoseStack(local, armature, player, patch, partialTicks);
		return local.m_85850_().m_252922_();
	}

	/**
	 * The poses multiplied by each joint's to-origin matrix; grown when an armature has more joints.
	 */
	private static OpenMatrix4f[] bound = OpenMatrix4f.allocateMatrixArray(64);

	private static final OpenMatrix4f TO_CENTRIFUGAL = new OpenMatrix4f();
	private static final Quaternionf ROTATOR = new Quaternionf();
	private static final Vec3f CENTRIFUGAL = new Vec3f();
	private static final Vec3f CIRCULAR = new Vec3f();
	private static final Vec3f EXTERNAL_FORCE = new Vec3f();
	private static final OpenMatrix4f OBJECT_TRANSFORM = new OpenMatrix4f();
	private static final OpenMatrix4f INVERTED = new OpenMatrix4f();
	private static final Placer PLACER = new Placer();

	/**
	 * Move the cloth one frame further: at most once per frame, put at rest when fresh or stale, and held
	 * still while the game is paused.
	 */
	private static void step(Cloth cloth, AbstractClientPlayerPatch<?> patch, AbstractClientPlayer player,
			Armature armature, OpenMatrix4f[] poses, float partialTick, boolean bare) {
		// The same cloth can be drawn more than once per frame, as in a shadow pass, and must move
		// only once.
		if (cloth.stepped == frame) {
			// Already stepped in this frame
			return;
		}

		// The MIN_VALUE check keeps the subtraction from overflowing on a cloth that was never
		// stepped.
		if (cloth.stepped != Long.MIN_VALUE && frame - cloth.stepped > STALE_FRAMES) {
			// Not stepped for a while: restart at rest rather than jump to the new pose
			cloth.fresh = true;
		}

		// Only a step right after the previous frame's blends the colliders between the two poses
		boolean sweep = !cloth.fresh && cloth.stepped == frame - 1;
		cloth.stepped = frame;

		IllusionCapeClothSolver.Collider[] colliders = bare ? BARE_COLLIDERS : COLLIDERS;
		IllusionCapeClothSolver.State state = cloth.state;
		Minecraft minecraft = Minecraft.m_91087_();

		int joints = armature.getJointNumber();

		// Grown only, never shrunk, so the array is reused across players and frames.
		if (bound.length < joints) {
			bound = OpenMatrix4f.allocateMatrixArray(joints);
		}

		// Every joint is bound, not only the collider joints, because the solver is given the
		// whole array; poses must hold at least as many matrices as the armature has joints.
		for (int j = 0; j < joints; j++) {
			bound[j].load(poses[j]);
			bound[j].mulBack(armature.searchJointById(j).getToOrigin());
		}

		float deltaFrameTime = minecraft.m_91297_();
		// One sixth of the frame time, matching the six sub-steps the placer blends over; a frame
		// of 0.6 ticks gives sub-steps of 0.1 ticks.
		float subSteppingDeltaTime = deltaFrameTime * 0.16666667F;
		float gravity = patch.getGravity() * subSteppingDeltaTime * 0.05F;

		float yRot = Mth.m_14177_(Mth.m_14189_(partialTick, Mth.m_14177_(patch.getYRotO()),
				Mth.m_14177_(patch.getYRot())));
		TO_CENTRIFUGAL.load(bound[((HumanoidArmature)Armatures.BIPED.get()).torso.getId()]);
		TO_CENTRIFUGAL.mulFront(OpenMatrix4f.createRotatorDeg(-yRot + 180F, Vec3f.Y_AXIS));
		TO_CENTRIFUGAL.toQuaternion(ROTATOR);
		Vec3 at = patch.getAccuratePartialLocation(partialTick);
		float yRotLerp = patch.getAccurateYRot(partialTick);
		OpenMatrix4f objectTransform = OpenMatrix4f.ofTranslation((float)at.f_82479_, (float)at.f_82480_, (float)at.f_82481_, OBJECT_TRANSFORM)
				.rotateDeg(180F - yRotLerp, Vec3f.Y_AXIS);
		OpenMatrix4f.invert(objectTransform, INVERTED);

		// A fresh cloth is laid at rest by the current pose and its rotation and centrifugal
		// direction are seeded, so the next step sees no turn.
		if (cloth.fresh) {
			cloth.fresh = false;
			state.atRest(objectTransform, INVERTED, bound);
			state.rotationO.set(ROTATOR);
			OpenMatrix4f.transform3v(TO_CENTRIFUGAL, Vec3f.Z_AXIS, state.centrifugalO);
			remember(cloth, colliders, poses);
			return;
		}

		// Paused or with no time passed, the cloth holds still, but the joints are still
		// remembered so the next step does not blend from an old pose.
		if (minecraft.m_91104_() || !(deltaFrameTime > 0.0F)) {
			remember(cloth, colliders, poses);
			return;
		}

		Vec3 velocity = patch.getObjectVelocity();
		// The body's turn since the last step, wrapped to radians; its size drives both the
		// centrifugal and the circular push.
		float delta = MathUtils.wrapRadian(MathUtils.getAngleBetween(state.rotationO, ROTATOR));
		// The movement per frame is capped at 0.2, so the force multiplier 1 + speed * 50 is at
		// most 11.
		float speed = Math.min((float)velocity.m_82553_() * deltaFrameTime, 0.2F);
		float rotationForce = Math.abs(delta);

		state.rotationO.set(ROTATOR);
		OpenMatrix4f.transform3v(TO_CENTRIFUGAL, Vec3f.Z_AXIS, CENTRIFUGAL);

		// Turns under 0.02 radians count as none, so the circular push is zero rather than a
		// normalised difference of two nearly equal vectors.
		int deltaSign = Math.abs(delta) < 0.02 ? 0 : MathUtils.getSign(delta);

		if (deltaSign == 0) {
			CIRCULAR.set(Vec3f.ZERO);
		} else {
			Vec3f.sub(CENTRIFUGAL, state.centrifugalO, CIRCULAR);
			CIRCULAR.normalize();
		}

		state.centrifugalO.set(CENTRIFUGAL);

		// The same factor scales both pushes: a turn of 0.1 radians at a speed of 0.1 gives 0.1 *
		// (1 + 5) = 0.6.
		CENTRIFUGAL.scale(rotationForce * (1.0F + (speed * 50.0F)));
		CIRCULAR.scale(rotationForce * (1.0F + (speed * 50.0F)));
		velocity = velocity.m_82490_(rotationForce);

		Vec3f.add(CIRCULAR, CENTRIFUGAL, EXTERNAL_FORCE);
		EXTERNAL_FORCE.add(velocity);

		PLACER.set(cloth, colliders, patch, player, poses, partialTick, deltaFrameTime, subSteppingDeltaTime, sweep);
		IllusionCapeClothSolver.step(state, objectTransform, INVERTED, EXTERNAL_FORCE, bound, gravity, subSteppingDeltaTime, colliders, PLACER);
		PLACER.clear();

		remember(cloth, colliders, poses);
	}

	/** Keep the colliders' joint poses for the next step to blend from. */
	private static void remember(Cloth cloth, IllusionCapeClothSolver.Collider[] colliders, OpenMatrix4f[] poses) {
		// lastJoints is indexed like the collider arrays, which both hold eleven entries in the
		// same joint order.
		for (int c = 0; c < colliders.length; c++) {
			cloth.lastJoints[c].load(poses[colliders[c].joint]);
		}
	}

	/**
	 * Places the colliders for each sub-step, by the player's position and body turn at that sub-step.
	 */
	private static final class Placer implements IllusionCapeClothSolver.Substeps {
		/** The world transform of the player body at the sub-step. */
		private final OpenMatrix4f base = new OpenMatrix4f();
		/** Scratch for the blended joint pose. */
		private final OpenMatrix4f joint = new OpenMatrix4f();
		/** The world pose of the current collider, reused for each collider. */
		private final OpenMatrix4f placed = new OpenMatrix4f();
		private Cloth cloth;
		private IllusionCapeClothSolver.Collider[] colliders;
		private AbstractClientPlayerPatch<?> patch;
		private AbstractClientPlayer player;
		private OpenMatrix4f[] poses;
		private float partialTick;
		private float deltaFrameTime;
		private float subSteppingDeltaTime;
		private boolean sweep;

		void set(Cloth cloth, IllusionCapeClothSolver.Collider[] colliders, AbstractClientPlayerPatch<?> patch, AbstractClientPlayer player,
				OpenMatrix4f[] poses, float partialTick, float deltaFrameTime, float subSteppingDeltaTime, boolean sweep) {
			this.cloth = cloth;
			this.colliders = colliders;
			this.patch = patch;
			this.player = player;
			this.poses = poses;
			this.partialTick = partialTick;
			this.deltaFrameTime = deltaFrameTime;
			this.subSteppingDeltaTime = subSteppingDeltaTime;
			this.sweep = sweep;
		}

		/** Drop the references to the player once the step is done. */
		void clear() {
			cloth = null;
			patch = null;
			player = null;
			poses = null;
		}

		@Override
		public void place(int substep) {
			// The sub-step's partial tick runs from one frame back up to the current one: with a
			// frame of 0.6 ticks and a partial tick of 0.9, each sub-step adds 0.1, so sub-step 0
			// is at 0.4 and sub-step 5 at 0.9.
			float substepPartialTick = partialTick - deltaFrameTime + (subSteppingDeltaTime * (substep + 1));
			Vec3 at = player.m_20318_(substepPartialTick);
			float yRot = Mth.m_14189_(substepPartialTick, patch.getYRotO(), patch.getYRot());
			OpenMatrix4f.ofTranslation((float)at.f_82479_, (float)at.f_82480_, (float)at.f_82481_, base).rotateDeg(180F - yRot, Vec3f.Y_AXIS);

			// On a sweep the colliders are blended from the last step's pose to this one over the six
			// sub-steps; the last sub-step uses the current pose.
			boolean between = sweep && substep + 1 < 6;
			float t = (substep + 1) / 6.0F;

			for (int c = 0; c < colliders.length; c++) {
				OpenMatrix4f now = poses[colliders[c].joint];
				OpenMatrix4f pose = between ? lerp(cloth.lastJoints[c], now, t, joint) : now;
				colliders[c].transform(OpenMatrix4f.mul(base, pose, placed));
			}
		}

		/** A component-wise blend of two matrices. */
		private static OpenMatrix4f lerp(OpenMatrix4f from, OpenMatrix4f to, float t, OpenMatrix4f dest) {
			dest.m00 = from.m00 + (to.m00 - from.m00) * t;
			dest.m01 = from.m01 + (to.m01 - from.m01) * t;
			dest.m02 = from.m02 + (to.m02 - from.m02) * t;
			dest.m03 = from.m03 + (to.m03 - from.m03) * t;
			dest.m10 = from.m10 + (to.m10 - from.m10) * t;
			dest.m11 = from.m11 + (to.m11 - from.m11) * t;
			dest.m12 = from.m12 + (to.m12 - from.m12) * t;
			dest.m13 = from.m13 + (to.m13 - from.m13) * t;
			dest.m20 = from.m20 + (to.m20 - from.m20) * t;
			dest.m21 = from.m21 + (to.m21 - from.m21) * t;
			dest.m22 = from.m22 + (to.m22 - from.m22) * t;
			dest.m23 = from.m23 + (to.m23 - from.m23) * t;
			dest.m30 = from.m30 + (to.m30 - from.m30) * t;
			dest.m31 = from.m31 + (to.m31 - from.m31) * t;
			dest.m32 = from.m32 + (to.m32 - from.m32) * t;
			dest.m33 = from.m33 + (to.m33 - from.m33) * t;
			return dest;
		}
	}

	/** The points of the last projection, transformed by the pose. */
	private static float[] view = new float[0];
	/** The normals of the last projection, transformed by the normal matrix. */
	private static float[] turned = new float[0];
	private static final Matrix4f CLIP = new Matrix4f();

	/** The shape {@link #view} and {@link #turned} were projected for, or null. */
	private static IllusionCapeCloth.Shape projected;

	/**
	 * Transform the points and the normals of the cloth by the current pose into {@link #view} and
	 * {@link #turned}.
	 */
	private static void project(IllusionCapeCloth.Shape shape, float[] positions, float[] normals, Matrix4f m, Matrix3f n) {
		int count = positions.length / 3;

		// The scratch arrays only grow and are shared by every cloth, so emit must use them before
		// another project call.
		if (view.length < count * 3) {
			view = new float[count * 3];
		}

		if (turned.length < shape.slots * 3) {
			turned = new float[shape.slots * 3];
		}

		for (int p = 0; p < count; p++) {
			float x = positions[p * 3];
			float y = positions[p * 3 + 1];
			float z = positions[p * 3 + 2];
			view[p * 3] = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
			view[p * 3 + 1] = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
			view[p * 3 + 2] = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
		}

		for (int s = 0; s < shape.slots; s++) {
			float x = normals[s * 3];
			float y = normals[s * 3 + 1];
			float z = normals[s * 3 + 2];
			turned[s * 3] = n.m00() * x + n.m10() * y + n.m20() * z;
			turned[s * 3 + 1] = n.m01() * x + n.m11() * y + n.m21() * z;
			turned[s * 3 + 2] = n.m02() * x + n.m12() * y + n.m22() * z;
		}

		projected = shape;
	}

	/**
	 * Whether any point of the cloth lies within the view frustum. Always true in a shadow pass or without a
	 * perspective projection; the cloth is culled only when every point is outside the same plane.
	 */
	private static boolean inView(IllusionCapeCloth.Shape shape, boolean shadow) {
		org.joml.Matrix4f projection = RenderSystem.getProjectionMatrix();

		// An m23 of zero marks a projection without perspective, such as an orthographic one, and
		// culling is skipped there.
		if (shadow || projection.m23() == 0.0F) {
			return true;
		}

		CLIP.set(projection).mul(RenderSystem.getModelViewMatrix());
		// Five bits, one per plane tested; the far plane is not tested.
		int left = 0x1F;
		int positions = shape.positions.length / 3;

		for (int p = 0; p < positions && left != 0; p++) {
			float x = view[p * 3];
			float y = view[p * 3 + 1];
			float z = view[p * 3 + 2];
			float cx = CLIP.m00() * x + CLIP.m10() * y + CLIP.m20() * z + CLIP.m30();
			float cy = CLIP.m01() * x + CLIP.m11() * y + CLIP.m21() * z + CLIP.m31();
			float cz = CLIP.m02() * x + CLIP.m12() * y + CLIP.m22() * z + CLIP.m32();
			float cw = CLIP.m03() * x + CLIP.m13() * y + CLIP.m23() * z + CLIP.m33();
			int out = 0;

			if (cx < -cw) out |= 1;
			if (cx > cw) out |= 2;
			if (cy < -cw) out |= 4;
			if (cy > cw) out |= 8;
			if (cz < -cw) out |= 16;

			// A bit survives only if every point so far is outside that plane; the loop stops as
			// soon as no bit is left.
			left &= out;
		}

		return left == 0;
	}

	private static void emit(VertexConsumer consumer, IllusionCapeCloth.Shape shape, int[] only, int light,
			float r, float g, float b, float a) {
		// The shared buffers belong to whichever shape was projected last; any other shape is not
		// drawn from them.
		if (projected != shape) {
			return;
		}

		// Triangles are written corner by corner; with {@code only}, just the triangles at those offsets.
		int[] corners = shape.triangles;
		float[] uvs = shape.uvs;
		int[] slots = shape.cornerSlot;

		if (only == null) {
			// Each triangle takes nine ints: three corners of a point index, a uv index and one
			// more value.
			int count = corners.length / (3 * 3);

			for (int t = 0; t < count; t++) {
				triangle(consumer, corners, uvs, slots, t, light, r, g, b, a);
			}
		} else {
			for (int offset : only) {
				// The offsets in only are positions in the triangle array, so dividing by nine
				// gives the triangle number.
				triangle(consumer, corners, uvs, slots, offset / (3 * 3), light, r, g, b, a);
			}
		}
	}

	private static void triangle(VertexConsumer consumer, int[] corners, float[] uvs, int[] slots, int t, int light,
			float r, float g, float b, float a) {
		for (int k = 0; k < 3; k++) {
			int corner = t * 3 + k;
			// The point index is multiplied by three for the view array and the uv index by two
			// for the uv array.
			int p = corners[corner * 3] * 3;
			int uv = corners[corner * 3 + 1] * 2;
			int n = slots[corner] * 3;
			consumer.m_5954_(view[p], view[p + 1], view[p + 2], r, g, b, a, uvs[uv], uvs[uv + 1],
					OverlayTexture.f_118083_, light, turned[n], turned[n + 1], turned[n + 2]);
		}
	}
}

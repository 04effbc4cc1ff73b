package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.RimeGiantBracerClientState;
import com.taldania.marrelics.client.model.RimeGiantBracerModel;
import com.taldania.marrelics.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * The Rime Giant Bracer's on-arm presentation.
 *
 * <p>Each arm draws the bracer model, then its glowing cracks and its frost as further passes
 * over the same faces.
 *
 * <p>Glowing cracks pulse slowly and flare on every arrival. While a strike runs, stars light
 * at the spike tips, and the tips of each arm are remembered for a couple of ticks.
 */
public final class RimeGiantBracerVisuals {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/rime_giant_bracer.png");

    public static final ResourceLocation GLOW_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/rime_giant_bracer_glow.png");

    /** Baseline light of the cracks. */
    private static final float REST = 0.42f;
    /** How far the pulse swings around that baseline. */
    private static final float BREATH = 0.08f;
    /** Length of one pulse, in ticks. */
    private static final int BREATH_TICKS = 90;
    /** Peak opacity of the orb that flares over the bracer as a strike arrives. */
    private static final float FLASH = 0.32f;

    /** Where an arm's tips were last drawn, and when. */
    private record Sighting(Vec3[] tips, long gameTime) {}

    /**
     * This map is keyed by entity and holds one slot per arm, indexed 0 for left and 1 for right.
     * Entries are removed only by clear().
     */
    private static final Map<UUID, Sighting[]> LAST_SEEN = new HashMap<>();

    /** Shared by both arms; refitted to the wearer before each draw. */
    private static RimeGiantBracerModel model;
    /** Each arm's face plan, built once from the baked model. */
    private static final FacingModel[] FACES = new FacingModel[2];
    /** The glowing faces of each arm, as a mask. */
    private static final BitSet[] GLOW = new BitSet[2];

    private RimeGiantBracerVisuals() {}

    /** Hands the bracer's renderer to Curios, or to the Epic Fight bridge when that mod is loaded. */
    public static void registerRenderer() {
        // When the item is not registered, there is nothing to render.
        if (!ModItems.RIME_GIANT_BRACER.isPresent()) {
            return;
        }
        if (ModList.get().isLoaded("epicfight")) {
            RimeGiantBracerEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(
                    ModItems.RIME_GIANT_BRACER.get(), RimeGiantBracerRenderer::new);
        }
    }

    /** The bracer's model, baked lazily from the entity model set. */
    public static RimeGiantBracerModel model() {
        if (model == null) {
            model = new RimeGiantBracerModel(
                    Minecraft.m_91087_().m_167973_().m_171103_(RimeGiantBracerModel.LAYER));
        }
        return model;
    }

    /** Drops every arm-shaped cache; the next frame rebuilds each against the new models. */
    public static void reload() {
        model = null;
        Arrays.fill(FACES, null);
        Arrays.fill(GLOW, null);
    }

    /** The model part of the given arm. */
    static ModelPart arm(boolean left) {
        // Always goes through model() so that the lazily baked model exists.
        return left ? model().f_102812_ : model().f_102811_;
    }

    /** Whether the bracer in the given curio slot is drawn on the left arm. */
    public static boolean onLeftArm(LivingEntity entity, int slot) {
        // Non-players are treated as right-handed, which puts their off hand on the left.
        boolean offHandLeft = !(entity instanceof Player player)
                || player.m_5737_() == HumanoidArm.RIGHT;
        return (slot % 2 == 0) == offHandLeft;   // Even slots sit on the off-hand arm, odd ones on the main arm.
    }

    /** The curio slot indices of the bracers the player shows. */
    public static int[] shownSlots(Player player) {
        if (!ModItems.RIME_GIANT_BRACER.isPresent()) {
            return NO_SLOTS;
        }
        // If the wearer has no curios inventory, the result falls back to no slots.
        return CuriosApi.getCuriosInventory(player).resolve()
                .map(inventory -> inventory.findCurios(ModItems.RIME_GIANT_BRACER.get()).stream()
                        .filter(result -> result.slotContext().visible())
                        .mapToInt(result -> result.slotContext().index())
                        .toArray())
                .orElse(NO_SLOTS);
    }

    /**
     * A shared empty result, so callers never receive null.
     */
    private static final int[] NO_SLOTS = new int[0];

    /**
     * Draws one arm: the bracer, its glowing cracks and its frost, then, while a strike runs
     * or the flare lasts, the stars at its tips and the flare orb.
     *
     * @param entity      The wearer, so its sleeves and frost are fitted to it.
     * @param left        Which arm.
     * @param shadow      Whether this is a shadow pass, which draws only the plain model.
     */
    static void draw(LivingEntity entity, boolean left, PoseStack pose, MultiBufferSource buffers,
                     int light, float partialTicks, float starScale, boolean shadow) {
        ModelPart arm = arm(left);
        int side = left ? 0 : 1;
        boolean bare = !ArmSleeves.coversForearm(entity);
        boolean slim = ArmSleeves.slim(entity);
        model().fit(left, bare, slim);
        // The face plan and glow mask are built from whatever arm fitting is applied on the first
        // draw. They persist until reload().
        if (FACES[side] == null) {
            FACES[side] = FacingModel.of(arm, TEXTURE);
            GLOW[side] = FACES[side].lit(LitModel.Texels.opaque(GLOW_TEXTURE));
        }
        FacingModel faces = FACES[side];
        // The base model is drawn first, because the crack and frost passes are overlays on the
        // same faces.
        faces.render(arm, pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light,
                OverlayTexture.f_118083_, shadow);
        if (shadow) {
            return;
        }

        UUID id = entity.m_20148_();
        long now = entity.m_9236_().m_46467_();
        boolean running = RimeGiantBracerClientState.running(id, now);
        float flare = RimeGiantBracerClientState.flare(id, now, partialTicks);

        // The cracks pulse, and flare as a strike arrives. Drawn whether frost rides the wearer or not.
        float cracks = Math.min(1.0f, crackLight(now, partialTicks) + 0.58000004f * flare);
        light(faces, arm, pose, buffers, RenderType.m_110488_(GLOW_TEXTURE), cracks, GLOW[side]);

        RimeGiantBracerFrost.Frame frost = RimeGiantBracerFrost.frame(entity);
        if (frost != null) {
            // Spike frost shows only while a strike is running. Rime frost shows whenever frost is
            // present.
            if (running) {
                light(faces, arm, pose, buffers, frost.type(), 1.0f, frost.spikes(side, faces));
            }
            light(faces, arm, pose, buffers, frost.type(), 1.0f, frost.rime(side, faces));
        }
        // A flare at or below 0.02 counts as over. The orb below uses the same threshold.
        if (!running && flare <= 0.02f) {
            return;
        }

        // Carry the tip positions through the arm's pose.
        pose.m_85836_();
        arm.m_104299_(pose);
        // The tip table is written for the left arm and mirrored in x for the right.
        float sign = left ? 1.0f : -1.0f;
        float across = slim ? -0.5f : 0.0f;             // Slim arms sit half a pixel inboard.
        float[][] tipsInArm = RimeGiantBracerModel.TIPS;
        float[][] steps = RimeGiantBracerModel.TIP_STEPS;
        Vector3f[] tips = new Vector3f[tipsInArm.length];
        for (int i = 0; i < tips.length; i++) {
            // A bare forearm moves each tip by its step offset in x and z.
            float x = tipsInArm[i][0] + across + (bare ? steps[i][0] : 0.0f);
            float z = tipsInArm[i][2] + (bare ? steps[i][1] : 0.0f);
            tips[i] = view(pose, sign * x, tipsInArm[i][1], z);
        }
        // Where the flare orb sits on the bracer.
        Vector3f centre =
                view(pose, sign * (4.75f + across + (bare ? -1.0f : 0.0f)), 6.8f, 0.0f + (bare ? 0.0f : 0.0f));
        pose.m_85849_();

        // Skip the effects when the arm is drawn more than two blocks from the wearer.
        Vec3 centreInWorld = world(centre);
        // The check compares squared distance, so 4.0 means 2 blocks from the wearer's mid-height.
        // This drops copies of the arm rendered elsewhere, such as in inventory screens.
        if (centreInWorld == null
                || centreInWorld.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 4.0) {
            return;
        }

        Vec3[] tipsInWorld = new Vec3[tips.length];
        for (int i = 0; i < tips.length; i++) {
            tipsInWorld[i] = world(tips[i]);
        }
        // Only sightings that pass the distance check are recorded for lastTips.
        LAST_SEEN.computeIfAbsent(id, key -> new Sighting[2])[side] =
                new Sighting(tipsInWorld, now);

        long[] strikes = RimeGiantBracerClientState.strikes(id);
        RimeGiantBracerStars.draw(buffers, tips, RimeGiantBracerModel.TIP_SPIKES, strikes, now,
                partialTicks, starScale);

        if (flare > 0.02f) {
            VertexConsumer glow = buffers.m_6299_(ArcaneGlowRenderType.ORB);
            ArcaneBillboard.draw(glow, new PoseStack().m_85850_(),
                    new Vec3(centre.x(), centre.y(), centre.z()), 0.2 * starScale, Vec3.f_82478_,
                    0.55f, 0.80f, 1.00f, FLASH * flare);
        }
    }

    /** The cracks' pulsing light for this tick. */
    private static float crackLight(long now, float partialTicks) {
        // Phase through a 90-tick cycle. Taking the game time modulo the cycle first keeps the
        // double small. For example, tick 45 gives t = 0.5.
        double t = ((now % BREATH_TICKS) + partialTicks) / BREATH_TICKS;
        return REST + BREATH * (float) Math.sin(t * Math.PI * 2.0);
    }

    /**
     * Draws a masked set of faces at full brightness, tinted by the strength, into a buffer of
     * the given type. A mask with nothing in it draws nothing and opens no buffer.
     */
    private static void light(FacingModel faces, ModelPart arm, PoseStack pose,
                              MultiBufferSource buffers, RenderType type, float strength,
                              BitSet only) {
        // A null mask means all faces. An empty mask returns before a buffer is requested.
        if (only != null && only.isEmpty()) return;
        faces.render(arm, pose, buffers.m_6299_(type), 15728880,
                OverlayTexture.f_118083_, strength, strength, strength, 1.0f, only);
    }

    /** A point in the arm's model space, in pixels, carried through the pose into view space. */
    private static Vector3f view(PoseStack pose, float x, float y, float z) {
        // Model units are pixels, and 16 pixels make one block.
        Vector4f point = new Vector4f(x / 16.0f, y / 16.0f, z / 16.0f, 1.0f);
        pose.m_85850_().m_252922_().transform(point);
        return new Vector3f(point.x(), point.y(), point.z());
    }

    /**
     * The same point in world space, through the inverse view rotation and the camera's
     * position. Null while no level is loaded.
     */
    private static Vec3 world(Vector3f view) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return null;
        // Undoes the view rotation, then offsets from the camera position to reach world
        // coordinates.
        Vector3f offset = new Vector3f(view).mul(RenderSystem.getInverseViewRotationMatrix());
        return minecraft.f_91063_.m_109153_().m_90583_()
                .m_82520_(offset.x(), offset.y(), offset.z());
    }

    /**
     * The tips of each of the wearer's arms that were drawn within the last two ticks, or
     * nothing.
     *
     * @param gameTime The current game time.
     */
    public static List<Vec3[]> lastTips(UUID id, long gameTime) {
        Sighting[] sightings = LAST_SEEN.get(id);
        if (sightings == null) return List.of();
        List<Vec3[]> seen = new ArrayList<>(2);
        for (Sighting sighting : sightings) {
            // A sighting counts for 2 ticks, inclusive, after it was recorded.
            if (sighting != null && gameTime - sighting.gameTime() <= 2) {
                seen.add(sighting.tips());
            }
        }
        return seen;
    }

    public static void clear() {
        LAST_SEEN.clear();
    }
}

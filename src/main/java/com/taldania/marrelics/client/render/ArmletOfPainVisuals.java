package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ArmletClientState;
import com.taldania.marrelics.client.model.ArmletOfPainModel;
import com.taldania.marrelics.registry.ModItems;

import java.util.Arrays;
import java.util.HashMap;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Client-side visuals of the Armlet of Pain: the curio model on either arm,
 * its glow and spark layers, and the shining orb drawn at the armlet.
 */
public final class ArmletOfPainVisuals {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/armlet_of_pain.png");
    public static final ResourceLocation GLOW_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/armlet_of_pain_glow.png");

    // colour of the outer orb halo
    private static final float RED = 1.0F;
    /**
     * The halo is a pink-magenta with its red channel at full.
     */
    private static final float GREEN = 0.30F;
    private static final float BLUE = 0.66F;

    /** Length of one heartbeat cycle of the glow, in ticks. */
    private static final int BEAT_TICKS = 24;

    /**
     * Keyed by entity UUID and only emptied by clear(); the spark bursts read it through lastSeen.
     */
    private static final Map<UUID, Sighting> LAST_SEEN = new HashMap<>();
    private static final String[] LEFT_ARM = {"left_arm"};
    private static final String[] RIGHT_ARM = {"right_arm"};

    private static ArmletOfPainModel model;
    /**
     * Index 0 is the left arm and 1 the right, as in every side lookup below.
     */
    private static final LitModel[] GLOW = new LitModel[2];
    private static final LitModel[] SPARKS = new LitModel[2];
    private static final FacingModel[] FACES = new FacingModel[2];

    private ArmletOfPainVisuals() {
    }

    public static void registerRenderer() {
        // Nothing is registered when the item is not registered.
        if (!ModItems.ARMLET_OF_PAIN.isPresent()) return;
        // With Epic Fight loaded the renderer is registered through ArmletOfPainEpicFight, not
        // directly with Curios.
        if (ModList.get().isLoaded("epicfight")) {
            ArmletOfPainEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.ARMLET_OF_PAIN.get(), ArmletOfPainRenderer::new);
        }
    }

    public static ArmletOfPainModel model() {
        if (model == null) {
            model = new ArmletOfPainModel(
                    Minecraft.m_91087_().m_167973_().m_171103_(ArmletOfPainModel.LAYER));
        }
        return model;
    }

    /** Drops the cached models so they are built again from the current resources. */
    public static void reload() {
        // Any layer built on the old model has to be dropped with it.
        model = null;
        Arrays.fill(GLOW, null);
        Arrays.fill(SPARKS, null);
        Arrays.fill(FACES, null);
    }

    /** The facing model of each arm is built once, on first use. */
    static void drawBase(boolean left, PoseStack pose, VertexConsumer consumer, int light, boolean shadow) {
        int side = left ? 0 : 1;
        if (FACES[side] == null) FACES[side] = FacingModel.of(arm(left), TEXTURE);
        FACES[side].render(arm(left), pose, consumer, light, OverlayTexture.f_118083_, shadow);
    }

    static LitModel glowModel(boolean left) {
        int side = left ? 0 : 1;
        if (GLOW[side] == null) {
            GLOW[side] = LitModel.of(
                    ArmletOfPainModel.createBodyLayer(), arm(left), left ? LEFT_ARM : RIGHT_ARM,
                    LitModel.Texels.opaque(GLOW_TEXTURE));
        }
        return GLOW[side];
    }

    /** The arm model built from the texels of the spark map. */
    static LitModel sparksModel(boolean left) {
        int side = left ? 0 : 1;
        if (SPARKS[side] == null) {
            SPARKS[side] = LitModel.of(
                    ArmletOfPainModel.createBodyLayer(), arm(left), left ? LEFT_ARM : RIGHT_ARM,
                    ArmletSparks.texels());
        }
        return SPARKS[side];
    }

    private static ModelPart arm(boolean left) {
        return left ? model().f_102812_ : model().f_102811_;
    }

    /**
     * Fits the model to the wearer's arm (slim or not, sleeve or bare forearm)
     * and returns the armlet's centre in model units.
     */
    static Vector3f fit(LivingEntity entity, boolean left) {
        boolean bareWrist = !ArmSleeves.coversForearm(entity);
        boolean slim = ArmSleeves.slim(entity);
        // The offset below must match this fitting: the cuff sits 5 units out, minus 0.5 for slim
        // arms and 1 for a bare forearm, so a slim bare arm gives 3.5.
        model().fit(left, bareWrist, slim);
        // pulled in towards the arm for slim arms and bare forearms
        float cuff = 5F + (slim ? -0.5F : 0F) + (bareWrist ? -1F : 0F);
        float alongArm = 0F + (bareWrist ? 0F : 0F);
        // The X sign follows the side: positive on the left arm, negative on the right.
        return new Vector3f(left ? cuff : -cuff, 6.9F, alongArm);
    }

    public static RenderType base() {
        return RenderType.m_110458_(TEXTURE);
    }

    public static RenderType glow() {
        return RenderType.m_110488_(GLOW_TEXTURE);
    }

    /** Whether the armlet in this slot sits on the left arm. */
    public static boolean onLeftArm(LivingEntity entity, int slot) {
        // Any non-player counts as right-handed; with a right main hand the off hand is the left
        // arm.
        boolean offHand = !(entity instanceof Player player) || player.m_5737_() == HumanoidArm.RIGHT;
        // Even slots go on the off-hand arm and odd ones on the main arm, so for a right-handed
        // player slot 0 is left and slot 1 right.
        return (slot % 2 == 0) == offHand;
    }

    public static int[] shownSlots(Player player) {
        // Empty when the item is missing or the player has no Curios inventory; only visible slots
        // are listed.
        if (!ModItems.ARMLET_OF_PAIN.isPresent()) return NO_SLOTS;
        return CuriosApi.getCuriosInventory(player).resolve()
                .map(handler -> handler.findCurios(ModItems.ARMLET_OF_PAIN.get()).stream()
                        .filter(result -> result.slotContext().visible())
                        .mapToInt(result -> result.slotContext().index())
                        .toArray())
                .orElse(NO_SLOTS);
    }

    private static final int[] NO_SLOTS = new int[0];

    // --- the heart --------------------------------------------------------

    /**
     * The brightness of the armlet: the player's glow level times a heartbeat
     * modulation that stays between 0.72 and 1.0.
     */
    public static float intensity(LivingEntity entity, float partialTick) {
        if (!(entity instanceof Player player)) return 0F;
        float base = ArmletClientState.glow(player, partialTick);
        // no glow, no light
        if (base <= 0F) return 0F;
        // The phase follows game time, so every wearer beats in step. For example, with game time
        // 50 and partial tick 0.5, t is 2.5.
        double t = entity.m_9236_().m_46467_() % BEAT_TICKS + partialTick;
        // two beats per cycle, the second one 5 ticks later and weaker
        double wave = Math.min(1.0, beat(t) + 0.6 * beat(t - 5.0));
        // Wave 0 gives 72% of the base and wave 1 the full base.
        return base * (float) (0.72 + 0.28 * wave);
    }

    /** Maxes 1 at t ≈ 0 and goes out by t ≈ 10 ticks; t < 0 (the beat has not come) — 0. */
    private static double beat(double t) {
        // It drops by a factor of e every 2.5 ticks, so at t = 10 it is about 0.018.
        return t < 0 ? 0 : Math.exp(-t / 2.5);
    }

    /**
     * Draws the shining orb at the armlet and remembers where it was seen,
     * which the spark bursts use as their origin.
     */
    public static void shine(LivingEntity entity, MultiBufferSource buffer, Vector3f local,
                             float intensity, float breath) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        // The local point is in view-rotated space; undoing the view rotation and adding the
        // camera position turns it into a world position.
        Vector3f offset = new Vector3f(local).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 point = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82520_(offset.x(), offset.y(), offset.z());
        // only a point close to the wearer is remembered
        if (point.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 4.0) return;
        // The sighting is stored even when the orb is too faint to draw, so bursts still have an
        // origin.
        LAST_SEEN.put(entity.m_20148_(), new Sighting(point, minecraft.f_91073_.m_46467_()));

        if (intensity <= 0.01F) return;

        // The point is already in camera space, so an identity pose is used.
        var pose = new PoseStack().m_85850_();
        VertexConsumer consumer = buffer.m_6299_(ArcaneGlowRenderType.ORB);
        Vec3 at = new Vec3(local.x(), local.y(), local.z());

        // outer halo and a smaller, brighter core
        ArcaneBillboard.draw(consumer, pose, at, 0.24 * breath,
                Vec3.f_82478_, RED, GREEN, BLUE, 0.34F * intensity);
        ArcaneBillboard.draw(consumer, pose, at, 0.09 * breath,
                Vec3.f_82478_, 1F, 0.72F, 0.88F, 0.62F * intensity);
    }

    /** Where the armlet was last seen, if that was no more than two ticks ago. */
    public static Vec3 lastSeen(UUID owner, long gameTime) {
        Sighting sighting = LAST_SEEN.get(owner);
        // A sighting is null after more than two ticks, so a burst never starts from a stale
        // place.
        return sighting != null && gameTime - sighting.gameTime() <= 2 ? sighting.position() : null;
    }

    public static void clear() {
        LAST_SEEN.clear();
    }

    private record Sighting(Vec3 position, long gameTime) {
    }
}

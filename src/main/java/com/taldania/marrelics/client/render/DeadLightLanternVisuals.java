package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.DeadLightLanternClientState;
import com.taldania.marrelics.client.DeadLightLanternSwing;
import com.taldania.marrelics.client.model.DeadLightLanternModel;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

public final class DeadLightLanternVisuals {
    public static final ResourceLocation TEXTURE = new ResourceLocation("marrelics", "textures/entity/dead_light_lantern.png");

    // How far the hook sits in from its foot, picked by what the body wears (see draw): nothing
    // with a chestplate, LEGGINGS_IN with leggings, BARE_IN otherwise or when seen from inside.
    private static final float LEGGINGS_IN = 0.5F;
    private static final float BARE_IN = 0.75F;
    private static final String[] BODY = {"body"};

    // How much the thigh box is grown for the swing when no leggings are worn or the body is seen
    // from inside; negative, so it shrinks.
    private static final double THIGH_BARE = -0.25;

    // Built on first use and reused until reload()
    private static DeadLightLanternModel model;
    private static LitModel litModel;
    private static ViewCull cull;
    private static FacingModel faces;

    private DeadLightLanternVisuals() {
    }

    // With Epic Fight loaded, its own curio renderer takes over.
    public static void registerRenderer() {
        if (ModList.get().isLoaded("epicfight")) {
            DeadLightLanternEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.DEAD_LIGHT_LANTERN.get(), DeadLightLanternRenderer::new);
        }
    }

    public static DeadLightLanternModel model() {
        if (model == null) {
            // Built once from the baked model layer and cached; reload() clears it so the next
            // call rebuilds it from the current resources.
            model = new DeadLightLanternModel(Minecraft.m_91087_().m_167973_().m_171103_(DeadLightLanternModel.LAYER));
        }
        return model;
    }

    /**
     * Forget the cached model and everything derived from it, so the next draw rebuilds it from the
     * current resources.
     */
    public static void reload() {
        model = null;
        litModel = null;
        cull = null;
        faces = null;
    }

    private static LitModel litModel() {
        if (litModel == null) {
            // Derived from the cached model's body, so reload() must clear this together with the
            // model.
            litModel = LitModel.of(DeadLightLanternModel.createLayer(), model().body, BODY, DeadLightLanternLight.texels());
        }
        return litModel;
    }

    private static ViewCull cull() {
        if (cull == null) {
            cull = ViewCull.of(DeadLightLanternModel.createLayer(), model().body, BODY);
        }
        return cull;
    }

    private static FacingModel faces() {
        if (faces == null) {
            faces = FacingModel.of(model().body, TEXTURE);
        }
        return faces;
    }

    public static RenderType baseType() {
        return RenderType.m_110458_(TEXTURE);
    }

    // Whether the player actually wears the lantern in a visible slot.
    public static boolean shows(Player player) {
        // Invisible players and spectators show nothing.
        if (player.m_20145_() || player.m_5833_()) {
            return false;
        }
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inv -> inv.findFirstCurio(ModItems.DEAD_LIGHT_LANTERN.get()))
                .map(slot -> slot.slotContext().visible())
                .orElse(false);
    }

    public static void draw(LivingEntity entity, PoseStack pose, MultiBufferSource buffers, int light,
                            float partialTicks, DeadLightLanternSwing.Box thigh) {
        // In the shadow pass the lantern draws only when relic shadows are enabled.
        boolean shadow = ShaderPass.shadow();
        if (shadow && !ClientConfig.relicShadows()) {
            return;
        }

        DeadLightLanternModel model = model();
        Matrix4f body = pose.m_85850_().m_252922_();
        // The local player seeing their own body in first person.
        boolean inside = !shadow && seenFromInside(entity, body);

        // What the body wears decides how far in the hook sits; an elytra does not count as a chestplate.
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        boolean plate = !chest.m_41619_() && !(chest.m_41720_() instanceof ElytraItem)
                && !chest.canElytraFly(entity);
        boolean leggings = !entity.m_6844_(EquipmentSlot.LEGS).m_41619_();
        // Seen from inside always uses BARE_IN, whatever is worn; otherwise a chestplate wins over
        // leggings.
        float in = inside ? BARE_IN : (plate ? 0.0F : (leggings ? LEGGINGS_IN : BARE_IN));
        float anchorX = DeadLightLanternModel.HOOK_FOOT[0] + in;
        float anchorZ = DeadLightLanternModel.HOOK_FOOT[2] + in;

        // Reset the hook, then aim it from its foot toward the pivot and stretch it to reach.
        float reachX = DeadLightLanternModel.PIVOT[0] - anchorX;
        float reachZ = DeadLightLanternModel.PIVOT[2] - anchorZ;
        // Resetting first drops any rotation or scale left from the previous entity, because the
        // model is shared by all wearers.
        model.hook.m_233569_();
        model.hook.f_104200_ = anchorX;
        model.hook.f_104202_ = anchorZ;
        // Yaw from the foot toward the pivot, using negated reach so the hook's default forward
        // direction points at the pivot.
        model.hook.f_104204_ = (float) Math.atan2(-reachX, -reachZ);
        float gap = (float) Math.sqrt(reachX * reachX + reachZ * reachZ);
        // The hook is stretched along Z by gap / 1.85, so a reach of 1.85 pixels keeps it at its
        // modelled length.
        model.hook.f_233555_ = gap / 1.85F;

        // The ring follows the hook's yaw.
        model.lantern.m_233569_();
        model.ring.m_233569_();
        model.ring.f_104204_ = model.hook.f_104204_;

        // Record where the lantern hangs in the world, for the swing; not in the shadow pass.
        if (!shadow) {
            Vec3 ring = toWorld(entity, inView(body, DeadLightLanternModel.PIVOT));
            Vec3 core = toWorld(entity, inView(body, DeadLightLanternModel.CORE));
            if (ring != null && core != null) {
                double reach = core.m_82554_(ring);
                // World units per pixel along the lantern's drop, for example a reach of 0.5 over
                // a 4-pixel drop gives 0.125.
                double scale = reach / (DeadLightLanternModel.CORE[1] - DeadLightLanternModel.PIVOT[1]);
                // The thigh band shrinks only when the thigh is bare or seen from inside; with
                // leggings it stays as given.
                DeadLightLanternSwing.Box band = thigh != null && (!leggings || inside)
                        ? thigh.grow(THIGH_BARE)
                        : thigh;
                DeadLightLanternClientState.hang(entity, ring,
                        direction(body, 1, 0, 0), direction(body, 0, 1, 0), direction(body, 0, 0, 1),
                        reach, scale, band);
            }
        }

        // Apply the current swing and twist.
        model.lantern.f_104203_ = DeadLightLanternClientState.swingX(entity);
        model.lantern.f_104205_ = DeadLightLanternClientState.swingZ(entity);
        model.spin.f_104204_ = DeadLightLanternClientState.twist(entity, partialTicks);

        ViewCull cull = cull();
        // Seen from inside, the cull decides which parts show; otherwise all of them do.
        boolean seen = true;
        if (inside) {
            // judge reads the current pose, so it must run after the hook, ring and swing are set
            // above.
            seen = cull.judge(pose);
        } else {
            // Outside first person every part shows; the cull state is shared, so it must be reset
            // from any earlier judge.
            cull.showAll();
        }
        if (seen) {
            VertexConsumer baseBuffer = buffers.m_6299_(baseType());
            FacingModel textured = faces();
            cull.draw(pose, role ->
                    textured.render(role, pose, baseBuffer, light, OverlayTexture.f_118083_, shadow));
        }
        // The shadow pass gets only the base geometry, with no glow, swing record or flares.
        if (shadow) {
            return;
        }

        // The glowing layer, at full brightness, only while the lantern itself shows.
        boolean lantern = seen && cull.shows(model.lantern);
        DeadLightLanternClientState.Look look = DeadLightLanternClientState.look(entity, partialTicks);
        RenderType lightType = lantern ? DeadLightLanternLight.renderType(entity, look) : null;
        if (lightType != null) {
            VertexConsumer lightBuffer = buffers.m_6299_(lightType);
            LitModel lit = litModel();
            cull.draw(pose,
                    role -> lit.render(role, pose, lightBuffer, 15728880,
                            OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F));
        }

        // The core lives in the lantern's own space; snapshot that space before popping it.
        pose.m_85836_();
        model.body.m_104299_(pose);
        model.lantern.m_104299_(pose);
        model.spin.m_104299_(pose);
        // Copied because the pose entry is changed by the pop on the next line.
        Matrix4f core = new Matrix4f(pose.m_85850_().m_252922_());
        pose.m_85849_();

        Vector3f origin = inLantern(core, DeadLightLanternModel.CORE);
        Vec3 corePos = toWorld(entity, origin);
        if (corePos == null) {
            return; // too far from the entity
        }
        DeadLightLanternClientState.note(entity, corePos, direction(body, 0, 0, -1));
        if (lantern) {
            DeadLightLanternFlares.draw(buffers, origin, look);
        }
    }

    /**
     * A box in the pose's current space, placed in the world with its pixel axes, or null when the
     * pose's origin is too far from the entity.
     */
    static DeadLightLanternSwing.Box box(LivingEntity entity, PoseStack pose, double x0, double y0, double z0, double x1, double y1, double z1) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector4f corner = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        m.transform(corner);
        Vec3 origin = toWorld(entity, new Vector3f(corner.x(), corner.y(), corner.z()));
        if (origin == null) {
            return null;
        }
        return new DeadLightLanternSwing.Box(origin,
                pixel(m, 1, 0, 0), pixel(m, 0, 1, 0), pixel(m, 0, 0, 1),
                x0, y0, z0, x1, y1, z1);
    }

    /**
     * Whether this is the camera entity seen in first person, with the lantern's pivot close enough
     * to the entity to place.
     */
    private static boolean seenFromInside(LivingEntity entity, Matrix4f body) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the camera entity in first person counts; in third person the body is seen from
        // outside.
        if (entity != mc.m_91288_() || mc.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        return toWorld(entity, inView(body, DeadLightLanternModel.PIVOT)) != null;
    }

    /** A pixel-unit point in the view's space. */
    private static Vector3f inView(Matrix4f body, float[] pixel) {
        Vector4f v = new Vector4f(pixel[0] / 16.0F, pixel[1] / 16.0F, pixel[2] / 16.0F, 1.0F);
        body.transform(v);
        return new Vector3f(v.x(), v.y(), v.z());
    }

    /** A pixel-unit point relative to the pivot, taken through the lantern's own space. */
    private static Vector3f inLantern(Matrix4f lantern, float[] pixel) {
        float[] pivot = DeadLightLanternModel.PIVOT;
        // Relative to the pivot because the lantern part's transform already carries the pivot
        // offset.
        Vector4f v = new Vector4f((pixel[0] - pivot[0]) / 16.0F, (pixel[1] - pivot[1]) / 16.0F,
                (pixel[2] - pivot[2]) / 16.0F, 1.0F);
        lantern.transform(v);
        return new Vector3f(v.x(), v.y(), v.z());
    }

    /** A pixel axis in world space, normalized unless it is (near) zero. */
    private static Vec3 direction(Matrix4f body, float x, float y, float z) {
        Vec3 axis = pixel(body, x, y, z);
        // A near-zero axis is returned unnormalized rather than divided by a length close to zero.
        return axis.m_82556_() < 1.0e-12 ? axis : axis.m_82541_();
    }

    /** A pixel axis in world space, its length kept. */
    private static Vec3 pixel(Matrix4f body, float x, float y, float z) {
        Vector3f eye = body.transformDirection(new Vector3f(x / 16.0F, y / 16.0F, z / 16.0F));
        // Turns the eye-space direction into world orientation by undoing the view rotation.
        Vector3f world = eye.mul(RenderSystem.getInverseViewRotationMatrix());
        return new Vec3(world.x(), world.y(), world.z());
    }

    /** A view-space point in the world, or null when it lies more than 3 blocks from the entity's middle. */
    private static Vec3 toWorld(LivingEntity entity, Vector3f view) {
        Minecraft mc = Minecraft.m_91087_();
        Vector3f world = new Vector3f(view).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 pos = mc.f_91063_.m_109153_().m_90583_().m_82520_(world.x(), world.y(), world.z());
        // Squared distance against 9.0 keeps points within 3 blocks, measured from the entity's
        // mid-height.
        return pos.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0 ? null : pos;
    }
}

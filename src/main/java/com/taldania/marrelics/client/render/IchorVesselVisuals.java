package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.IchorVesselClientState;
import com.taldania.marrelics.client.model.IchorVesselModel;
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
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Draws the Ichor Vessel curio: its shell, the liquid inside it and its flares. Used both by the
 * Curios renderer and, when Epic Fight is loaded, by the Epic Fight renderer.
 */
public final class IchorVesselVisuals {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/ichor_vessel.png");

    /** How far the vessel is pushed back, in model pixels, over leggings and over bare skin. */
    private static final float LEGGINGS_IN = 0.5F;
    private static final float BARE_IN = 0.75F;

    /** The model part the liquid and the culling apply to. */
    private static final String[] BODY = {"body"};

    private static IchorVesselModel model;
    private static LitModel goldModel;
    private static ViewCull cull;
    private static FacingModel faces;

    private IchorVesselVisuals() {
    }

    public static void registerRenderer() {
        // Only one renderer is registered for the item; with Epic Fight loaded its renderer takes
        // the place of the Curios one.
        if (ModList.get().isLoaded("epicfight")) {
            IchorVesselEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.ICHOR_VESSEL.get(), IchorVesselRenderer::new);
        }
    }

    /** Baked lazily on first use. */
    public static IchorVesselModel model() {
        // The model needs the entity model set, so it is baked at first draw rather than at class
        // load; reload clears it along with the derived models.
        if (model == null) {
            model = new IchorVesselModel(Minecraft.m_91087_().m_167973_()
                    .m_171103_(IchorVesselModel.LAYER));
        }
        return model;
    }

    /** Drops everything built from the vessel's geometry so it is rebuilt on next use. */
    public static void reload() {
        model = null;
        goldModel = null;
        cull = null;
        faces = null;
    }

    private static LitModel goldModel() {
        if (goldModel == null) {
            // Built from the same layer and body part as the model, so it must be dropped together
            // with it on reload.
            goldModel = LitModel.of(IchorVesselModel.createLayer(), model().body, BODY,
                    IchorVesselLiquid.texels());
        }
        return goldModel;
    }

    private static ViewCull cull() {
        if (cull == null) {
            cull = ViewCull.of(IchorVesselModel.createLayer(), model().body, BODY);
        }
        return cull;
    }

    private static FacingModel faces() {
        if (faces == null) {
            faces = FacingModel.of(model().body, TEXTURE);
        }
        return faces;
    }

    /** The render type the vessel's shell is drawn with. */
    public static RenderType baseType() {
        return RenderType.m_110458_(TEXTURE);
    }

    /** The vessel the player visibly wears, or empty when the player is invisible or spectating. */
    public static ItemStack worn(Player player) {
        // Invisible or spectating players show no vessel at all, even when one is equipped.
        if (player.m_20145_() || player.m_5833_()) {
            return ItemStack.f_41583_;
        }
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.ICHOR_VESSEL.get()))
                .filter(slot -> slot.slotContext().visible())
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }

    /** Draws the vessel and its liquid on the current pose and updates the client state with where
     *  it hangs in the world. */
    public static void draw(LivingEntity entity, ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, float partialTicks) {
        boolean shadow = ShaderPass.shadow();
        if (shadow && !ClientConfig.relicShadows()) {
            return;
        }
        // Not drawn under an elytra.
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41720_() instanceof ElytraItem || chest.canElytraFly(entity)) {
            return;
        }

        IchorVesselModel model = model();
        Matrix4f matrix = pose.m_85850_().m_252922_();

        // The shadow pass never counts as inside, so it always draws every part.
        boolean inside = !shadow && seenFromInside(entity, matrix);

        // Pushed back depending on what is worn under it.
        float in = inside ? BARE_IN : !chest.m_41619_() ? 0.0F
                : entity.m_6844_(EquipmentSlot.LEGS).m_41619_() ? BARE_IN : LEGGINGS_IN;
        // The pose is reset before the offset is subtracted, so the shift never builds up from one
        // frame to the next.
        model.vessel.m_233569_();
        model.vessel.f_104202_ -= in;

        ViewCull cull = cull();

        boolean seen = true;
        if (inside) {
            // When inside, culling decides which parts face away from the camera; if none are
            // seen, neither shell nor liquid is drawn.
            seen = cull.judge(pose);
        } else {
            cull.showAll();
        }
        if (seen) {
            VertexConsumer base = buffers.m_6299_(baseType());
            FacingModel facing = faces();
            cull.draw(pose, part -> facing.render(part, pose, base, light, OverlayTexture.f_118083_, shadow));
        }

        if (shadow) {
            return; // The shadow pass only needs the shell
        }

        // The same push-back is applied to the centre as to the model, negated because it was
        // subtracted from the part's z, so the world position matches the drawn shell.
        Vector3f centre = inView(matrix, IchorVesselModel.CENTRE, -in);
        Vec3 centreInWorld = toWorld(entity, centre);
        if (centreInWorld != null) {
            IchorVesselClientState.hang(entity, centreInWorld, direction(matrix, 1, 0, 0),
                direction(matrix, 0, 1, 0), direction(matrix, 0, 0, 1));
        }

        IchorVesselClientState.Look look = IchorVesselClientState.look(entity,
                IchorVesselClientState.reading(stack), partialTicks);
        // The liquid is only considered when the shell was seen; a null render type means no
        // liquid this frame.
        RenderType gold = seen ? IchorVesselLiquid.renderType(entity, look) : null;
        if (gold != null) {
            VertexConsumer liquid = buffers.m_6299_(gold);
            LitModel liquidModel = goldModel();
            // The liquid is drawn at full brightness.
            cull.draw(pose, part -> liquidModel.render(part, pose, liquid, 15 << 20 | 15 << 4,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F));
        }
        // Without a world centre there is nothing to anchor the lip or the flares to, so drawing
        // stops after the liquid.
        if (centreInWorld == null) {
            return;
        }

        Vec3 lip = toWorld(entity, inView(matrix, IchorVesselModel.LIP, -in));
        if (lip == null) {
            return;
        }

        IchorVesselClientState.note(entity, lip, centreInWorld, direction(matrix, 0, 0, 1));

        IchorVesselFlares.draw(buffers, centre, look);
    }

    /** Whether the entity is the camera entity in first person and the vessel's centre lies near it. */
    private static boolean seenFromInside(LivingEntity entity, Matrix4f matrix) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the camera entity outside third person, where the second check returns false, can
        // be seen from inside.
        if (entity != minecraft.m_91288_() || minecraft.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        return toWorld(entity, inView(matrix, IchorVesselModel.CENTRE, 0.0F)) != null;
    }

    /** A point given in model pixels, transformed into view space; {@code back} is added to its z. */
    private static Vector3f inView(Matrix4f matrix, float[] pixels, float back) {
        // Model pixels are divided by 16 to get block units; a z of 8 pixels with back -0.5
        // becomes 7.5 / 16 = 0.46875.
        Vector4f point = new Vector4f(pixels[0] / 16.0F, pixels[1] / 16.0F, (pixels[2] + back) / 16.0F, 1.0F);
        matrix.transform(point);
        return new Vector3f(point.x(), point.y(), point.z());
    }

    /** A model axis turned into world orientation. */
    private static Vec3 direction(Matrix4f matrix, float x, float y, float z) {
        // Multiplying by the inverse view rotation takes the axis out of camera orientation into
        // world orientation.
        Vector3f axis = matrix.transformDirection(new Vector3f(x, y, z)).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = new Vec3(axis.x(), axis.y(), axis.z());
        // A near-zero vector is returned as is rather than normalised.
        return world.m_82556_() < 1.0e-12 ? world : world.m_82541_();
    }

    /** A view-space point as a world position, or null when it is more than 3 blocks from the
     *  entity's middle. */
    private static Vec3 toWorld(LivingEntity entity, Vector3f view) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only rotation is undone here; adding the camera position then gives the absolute world
        // point.
        Vector3f offset = new Vector3f(view).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = minecraft.f_91063_.m_109153_().m_90583_().m_82520_(offset.x(), offset.y(), offset.z());
        // The check is against a squared distance, so 9.0 is the 3-block limit; a point past it
        // yields null and callers then skip whatever needs a world position.
        return world.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0 ? null : world;
    }
}

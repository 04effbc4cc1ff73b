package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.MARRelicsMod;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Tells whether a chest piece's sleeve covers the lower forearm.
 *
 * <p>Judged once per <em>stack</em> and cached, from the texture the piece actually draws:
 * each face of the armour model's arm is projected into arm space, and the part of its UV
 * rect that lands on the forearm band is checked for painted pixels.</p>
 *
 * <p>The measurement is deliberately <em>painted or not</em>: what counts is whether the
 * texture draws anything over the forearm.</p>
 */
public final class ArmSleeves {

    /** Where the forearm starts, counting down from the shoulder. */
    private static final float FOREARM_TOP = 4.5F;

    /** Where it ends, in the same units. */
    private static final float FOREARM_BOTTOM = 9.5F;

    /** The sleeve covers the forearm only when this much of the {@link #FOREARM_TOP}–
     *  {@link #FOREARM_BOTTOM} band is painted. */
    private static final float PAINTED_SHARE = 0.3F;

    /**
     * Decided once per stack. The map holds no strong reference to the stack, so an entry
     * goes away with the stack instead of keeping it alive for the rest of the session.
     */
    private static final Map<ItemStack, Boolean> STACKS = new WeakHashMap<>();

    /**
     * Built lazily and cleared by reload, so a resource reload rebuilds it from fresh layers.
     */
    private static HumanoidModel<LivingEntity> plain;

    private ArmSleeves() {}

    public static boolean coversForearm(LivingEntity entity) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41619_() || !(chest.m_41720_() instanceof ArmorItem armor)) return false;
        // Elytra-like chest items are not judged as sleeves.
        if (chest.m_41720_() instanceof ElytraItem || chest.canElytraFly(entity)) return false;
        // Cached per stack identity for as long as the stack lives; reload clears the cache so
        // textures get re-measured.
        return STACKS.computeIfAbsent(chest, s -> judge(entity, s, armor));
    }

    /** Whether the entity is a player using the slim arm model. */
    public static boolean slim(LivingEntity entity) {
        return entity instanceof AbstractClientPlayer player
                && "slim".equals(player.m_108564_());
    }

    /**
     * Call on resource reload: cached verdicts and the bare model both depend on loaded resources.
     */
    public static void reload() {
        STACKS.clear();
        plain = null;
    }

    private static boolean judge(LivingEntity entity, ItemStack stack, ArmorItem armor) {
        try {
            // A mod may swap the model wholesale; only a HumanoidModel's arm can be tested.
            Model custom = ForgeHooksClient.getArmorModel(entity, stack, EquipmentSlot.CHEST, plain());
            // Models other than HumanoidModel, and null, are treated as uncovered.
            if (!(custom instanceof HumanoidModel<?>)) return false;
            ResourceLocation texture = texture(entity, stack, armor);
            if (texture == null) return false;
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(texture);
            if (resource.isEmpty()) return false;
            // Both the stream and the native image are closed when measuring is done. Alpha is the
            // top byte of the packed pixel.
            try (InputStream in = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(in)) {
                return sleeved(((HumanoidModel<?>) custom).f_102812_,
                        new Alpha(image.m_84982_(), image.m_85084_(),
                                (x, y) -> image.m_84985_(x, y) >>> 24 != 0));
            }
        } catch (Exception e) {
            MARRelicsMod.LOGGER.debug("Could not tell whether {} covers the forearm", stack, e);
            return false;
        }
    }

    /** A bare humanoid model, built once: only borrowed as {@code ForgeHooksClient}'s input. */
    private static HumanoidModel<LivingEntity> plain() {
        if (plain == null) {
            plain = new HumanoidModel<>(Minecraft.m_91087_().m_167973_()
                    .m_171103_(ModelLayers.f_171165_));
        }
        return plain;
    }

    /** The vanilla layer-1 texture path for the armour material, as Forge lets the item
     *  override it. */
    private static ResourceLocation texture(LivingEntity entity, ItemStack stack, ArmorItem armor) {
        String domain = "minecraft";
        String material = armor.m_40401_().m_6082_();
        // "mod:steel" splits into domain "mod" and material "steel"; without a colon the domain is
        // minecraft.
        int split = material.indexOf(':');
        if (split != -1) {
            domain = material.substring(0, split);
            material = material.substring(split + 1);
        }
        String path = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_1.png",
                domain, material);
        path = ForgeHooksClient.getArmorTexture(entity, stack, path, EquipmentSlot.CHEST, null);
        return ResourceLocation.m_135820_(path);
    }

    /** The texture's size and which of its pixels are painted (non-zero alpha). */
    record Alpha(int width, int height, Painted painted) {}

    interface Painted {
        boolean at(int x, int y);
    }

    /**
     * Walks the arm's cubes under their render transform and, for every face, counts the
     * painted pixels against all pixels in the part of its UV rect that lands on the forearm
     * band.
     */
    static boolean sleeved(ModelPart arm, Alpha image) throws ReflectiveOperationException {
        // Reflection handles that failed to resolve, or a hidden arm, give uncovered.
        if (FacingModel.CUBE_POLYGONS == null || !arm.f_104207_) return false;
        // The arm's own transform, inverted, so faces can be measured in arm space.
        Matrix4f toArm = new Matrix4f()
                .translation(arm.f_104200_ / 16.0F, arm.f_104201_ / 16.0F, arm.f_104202_ / 16.0F)
                .rotateZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_)
                .scale(arm.f_233553_, arm.f_233554_, arm.f_233555_)
                .invert();
        int[] counts = new int[2]; // [0]=painted, [1]=total
        // The visitor lambda cannot throw a checked exception, so the first failure is kept here
        // and rethrown once the walk finishes.
        ReflectiveOperationException[] failure = new ReflectiveOperationException[1];
        arm.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            try {
                for (Object polygon : (Object[]) FacingModel.CUBE_POLYGONS.get(cube)) {
                    count(polygon, pose.m_252922_(), toArm, image, counts);
                }
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        // Most of the band, not any of it: a seam line or a trim strip paints a pixel or two
        // in most layouts.
        return counts[1] > 0 && counts[0] >= PAINTED_SHARE * counts[1];
    }

    private static void count(Object polygon, Matrix4f pose, Matrix4f toArm, Alpha image, int[] counts)
            throws ReflectiveOperationException {
        Object[] vertices = (Object[]) FacingModel.POLYGON_VERTICES.get(polygon);
        // Top and bottom track the extreme vertices by height, and the V coordinate seen at each
        // is remembered for interpolation.
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        float vTop = 0, vBottom = 0, uMin = Float.MAX_VALUE, uMax = -Float.MAX_VALUE;
        Vector4f p = new Vector4f();
        for (Object vertex : vertices) {
            Vector3f pos = (Vector3f) FacingModel.VERTEX_POS.get(vertex);
            p.set(pos.x() / 16.0F, pos.y() / 16.0F, pos.z() / 16.0F, 1.0F);
            pose.transform(p);
            toArm.transform(p);
            float y = p.y() * 16.0F; // arm space: 0 at the shoulder, down is positive
            float u = FacingModel.VERTEX_U.getFloat(vertex);
            float v = FacingModel.VERTEX_V.getFloat(vertex);
            if (y < top) { top = y; vTop = v; }
            if (y > bottom) { bottom = y; vBottom = v; }
            uMin = Math.min(uMin, u);
            uMax = Math.max(uMax, u);
        }
        // Skip faces with no vertical extent, and faces entirely outside the forearm band.
        if (bottom - top < 0.5F) return;          // edge-on from above; no side read
        if (bottom <= FOREARM_TOP || top >= FOREARM_BOTTOM) return;
        float y0 = Math.max(top, FOREARM_TOP);
        float y1 = Math.min(bottom, FOREARM_BOTTOM);
        // Linear map from the clipped height back to V. Example: a face spanning y = 0 to 12 with
        // V from 0.25 to 0.5, clipped to 4.5 to 9.5, gives V from about 0.344 to 0.448.
        float v0 = vTop + (vBottom - vTop) * ((y0 - top) / (bottom - top));
        float v1 = vTop + (vBottom - vTop) * ((y1 - top) / (bottom - top));
        int x0 = (int) Math.floor(uMin * image.width()), x1 = (int) Math.ceil(uMax * image.width());
        int rowA = (int) Math.floor(Math.min(v0, v1) * image.height());
        int rowB = (int) Math.ceil(Math.max(v0, v1) * image.height());
        // Rows and columns are clamped to the image, so UVs outside 0..1 cannot index out of
        // range.
        for (int y = Math.max(0, rowA); y < Math.min(image.height(), rowB); y++) {
            for (int x = Math.max(0, x0); x < Math.min(image.width(), x1); x++) {
                counts[1]++;
                if (image.painted().at(x, y)) counts[0]++;
            }
        }
    }
}

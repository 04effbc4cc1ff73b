package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.FrostClientState;
import com.taldania.marrelics.client.render.ShaderPass;
import com.taldania.marrelics.util.TimeDilation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Orchestrates the freeze visual.
 *
 * <p>For every frozen entity the level draws, this decides which frost passes apply this frame
 * and hands the renderer a {@link FrostBufferSource} wrapping the level buffers. Bodies that
 * Epic Fight draws itself get the level buffers unchanged.
 *
 * <p>Passes go either straight into the level buffers or into {@link OwnBuffers}, which are
 * drawn after the entities.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrostRender {

    /** Beyond this distance from the body's surface only the skin is drawn. */
    private static final double MAX_DISTANCE = 72.0D;
    /** Most bodies given the full frost per frame; the rest are drawn skin only. */
    private static final int MAX_PER_FRAME = 32;

    /** Beyond this no glints are drawn. */
    private static double GLINT_DISTANCE = 30.0D;
    /** Beyond this no spikes are drawn. Measured from the camera to the surface of the body. */
    private static double SPIKE_DISTANCE = 44.0D;

    /** How strongly the flash lights the whole body. */
    private static final float FLASH_LIGHT = 0.42F;

    /**
     * Light scale for glints and the flash while a shader pack is in use, and the width of the
     * ramp in {@link #darkness}.
     */
    private static final float PACK_LIGHT = 0.55F;

    /**
     * Block light guaranteed to a frosted body in the dark. Kept in the block channel only, so
     * sky light still wins outdoors.
     */
    private static int COAT_BLOCK_LIGHT_FLOOR = 7;

    // ---------------------------------------------------------------- the plan

    /** Kinds of pass. */
    static final byte COAT = 0;
    static final byte DISSOLVE = 1;
    static final byte LIGHT = 2;

    static final class Pass {
        byte kind;
        /** Which coat, {@link #COAT} only. */
        int index;
        float red, green, blue;
        float alpha;
    }

    private static final Pass[] PASSES = new Pass[4];
    private static int passCount;

    // ---------------------------------------------------------------- per entity state

    @Nullable private static Entity levelEntity;
    private static boolean active;
    @Nullable private static FrostClientState.Frost activeFrost;
    @Nullable private static Entity activeEntity;
    private static int nested;
    /** Whether spikes are drawn for the current entity. */
    private static boolean spikes;
    private static boolean glints;
    private static boolean grown;
    private static boolean skinOnly;
    private static int bodyFloor;
    /** Block light floor for the passes, in full rather than scaled by the coverage. */
    private static int passFloor;
    private static int activeLight;
    private static float skyBrightness;
    private static float dissolveAlpha;
    private static int coatStage;
    private static float coatIn;
    private static float coatOut;
    /** This frame's flash over the whole body, 0 otherwise. */
    private static float burst;

    /** The level buffers the current entity's renderer was handed. */
    @Nullable private static MultiBufferSource activeBuffers;
    private static long frame;
    /** Squared distance from the camera to the current entity's surface. */
    private static double activeDistanceSq;
    /** Whether the current entity draws through {@link FrostBufferSource}. */
    private static boolean wrapped;
    /** Whether a shader pack is in use, read once per entity in {@link #beginRenderer}. */
    private static boolean packInUse;
    /**
     * Passes go through the level's own buffer source rather than {@link OwnBuffers}. Set when
     * the main buffer source is a fully buffered one.
     */
    private static boolean throughLevelBuffers;
    private static int drawnThisFrame;
    private static double frameNow;
    @Nullable private static FrostBufferSource buffers;

    static {
        for (int i = 0; i < PASSES.length; i++) PASSES[i] = new Pass();
        skyBrightness = 1.0F;
    }

    private FrostRender() {}

    // ---------------------------------------------------------------- per frame

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // The partial tick stops advancing while the game is paused.
        frameNow = TimeDilation.clientTicks()
                + (mc.m_91104_() ? 0.0F : event.renderTickTime);
        frame++;

        // With no level loaded there is no sky to read, so brightness defaults to full.
        if (mc.f_91073_ == null) {
            skyBrightness = 1.0F;
        } else {
            float level = mc.f_91073_.m_104805_(event.renderTickTime);
            skyBrightness = level * 0.95F + 0.05F;
        }

        drawnThisFrame = 0;

        // Reset the per entity state and drop whatever was queued but never drawn.
        levelEntity = null;
        active = false;
        nested = 0;
        // Anything queued but not flushed or drawn last frame is dropped, so vertices never pile
        // up across frames.
        FrostSink.discard();
        OwnBuffers.discard();
    }

    /** Current render-frame time in client ticks, including the partial tick. */
    public static double now() {
        return frameNow;
    }

    /**
     * A stamp that advances once per rendered frame, for clearing per-frame state lazily.
     * Increments on every {@code RenderTickEvent}, so two frames can share a {@link #now} while
     * never sharing one of these.
     */
    static long frame() {
        return frame;
    }

    // ---------------------------------------------------------------- the level-source hop

    /** The level is about to draw {@code entity}. Decide whether there is ice on it. */
    public static void beginLevelEntity(Entity entity) {
        levelEntity = null;
        active = false;
        if (FrostClientState.isEmpty()) return;
        if (FrostClientState.get(entity.m_19879_()) == null) return;
        if (ShaderPass.shadow()) return;
        levelEntity = entity;
    }

    public static void endLevelEntity() {
        levelEntity = null;
        active = false;
    }

    // ---------------------------------------------------------------- the renderer hop

    /**
     * A renderer is about to draw. {@code levelBuffers} is what it was handed, return what it
     * should actually use.
     *
     * @return the source it draws into, never null
     */
    public static MultiBufferSource beginRenderer(Entity entity, MultiBufferSource levelBuffers, int packedLight) {
        // While a body is active, every beginRenderer must be matched by one endRenderer, because
        // nesting is counted by those calls.
        if (active) {
            // A renderer nested inside the active one draws unwrapped.
            if (nested++ == 0 && wrapped && buffers != null) buffers.suspend();
            return levelBuffers;
        }

        // Only the entity that beginLevelEntity accepted this frame is wrapped. Entities drawn
        // outside that hop, and all entities in the shadow pass, pass straight through.
        if (levelEntity != entity) return levelBuffers;

        FrostClientState.Frost frost = FrostClientState.get(entity.m_19879_());
        if (frost == null) return levelBuffers;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();

        // Distance to the body's surface rather than its centre, so large bodies count as near.
        double reach = Math.max(entity.m_20205_(), entity.m_20206_()) * 0.5D;
        double distance = Math.max(0.0D, Math.sqrt(entity.m_20238_(camera)) - reach);
        activeDistanceSq = distance * distance;

        packInUse = ShaderPass.packInUse();

        activeEntity = entity;
        activeLight = packedLight;

        // Too far or over the budget: only the skin is drawn.
        skinOnly = distance > MAX_DISTANCE || drawnThisFrame >= MAX_PER_FRAME;

        if (!plan(frost)) {
            // Nothing to draw, leave the buffers unwrapped.
            return levelBuffers;
        }

        // The budget counts only bodies given the full frost.
        if (!skinOnly) drawnThisFrame++;

        active = true;
        nested = 0;
        activeFrost = frost;
        activeBuffers = levelBuffers;
        // The class name is matched as text, so the check needs no compile-time dependency on the
        // mod that provides that buffer source.
        throughLevelBuffers = mc.m_91269_().m_110104_().getClass().getName()
                .contains("FullyBufferedMultiBufferSource");

        if (entity instanceof LivingEntity living
                && ModList.get().isLoaded("epicfight")
                && FrostEpicFight.drawsItself(living)) {
            // Epic Fight draws this model itself, so the buffers stay unwrapped.
            wrapped = false;
            return levelBuffers;
        }

        wrapped = true;
        if (buffers == null) buffers = new FrostBufferSource();
        buffers.wrap(levelBuffers);
        return buffers;
    }

    /** The renderer has drawn. */
    public static void endRenderer() {
        if (!active) return;
        if (nested > 0) {
            if (--nested == 0 && wrapped && buffers != null) buffers.resume();
            return;
        }
        active = false;
        // Remember the size the wrapped source saw the body draw at.
        if (wrapped && buffers != null) {
            // rest() is called only when the wrapper was used. The recorded size feeds the spike
            // and glint size on later frames.
            float size = buffers.rest();
            if (activeFrost != null) activeFrost.sawSize(size);
        }
        activeFrost = null;
        activeEntity = null;
        // Flush the queued passes into the level buffers.
        if (activeBuffers != null) FrostSink.flushAll(activeBuffers);
        activeBuffers = null;
    }

    /** The body is being shown; replans when the frost reports that this changes it. */
    static void showing() {
        // markShown reports whether showing changes anything. The plan is recomputed only in that
        // case, which overwrites this frame's passes and light floors.
        if (activeFrost != null && activeFrost.markShown(frameNow)) {
            plan(activeFrost);
        }
    }

    static boolean active() {
        // Inside a nested renderer the frost is not applied, even though the body is still active.
        return active && nested == 0;
    }

    static boolean spikes() {
        return spikes;
    }

    static boolean glints() {
        return glints;
    }

    static boolean skinned(RenderType type) {
        if (!grown) return false;
        return skinOnly || activeFrost == null || !activeFrost.keepsCoat(type);
    }

    /** Register a render type whose layers keep their coat even on a fully grown body. */
    static void keepCoated(RenderType type) {
        if (activeFrost != null) activeFrost.keepCoat(type);
    }

    static boolean skinOnly() {
        return skinOnly;
    }

    static int bodyFloor() {
        return bodyFloor;
    }

    /**
     * Light for the body, with its block light raised to a floor that grows with the coverage,
     * so a frozen body in the dark does not turn black.
     */
    static int bodyLight(int packedLight) {
        return raised(packedLight, bodyFloor);
    }

    /** Raises the block light part of {@code packedLight} to at least {@code floor}. */
    static int raised(int packedLight, int floor) {
        // Only the low 16 bits hold block light, already shifted by 4. The floor must be passed in
        // the same scaled form, as bodyFloor and passFloor are, and the sky half is kept as it is.
        return (packedLight & 0xFFFF) >= floor ? packedLight
                : (packedLight & 0xFFFF0000) | floor;
    }

    /** The block light floor at full coverage. */
    static int passFloor() {
        return passFloor;
    }

    /**
     * How dark the entity's surroundings are, 0 to 1, from its sky light and the level's sky
     * brightness.
     */
    private static float darkness(int packedLight) {
        float sky = (packedLight >> 20 & 0xF) / 15.0F;
        // The curve lifts the middle of the range: sky light 8 of 15 gives about 0.36 before the
        // level's brightness is applied.
        float bright = sky / (4.0F - 3.0F * sky) * skyBrightness;
        // Sky light sits in bits 20 to 23 of the packed value. The ramp ends at 0.80 minus
        // PACK_LIGHT: full sky at full brightness gives 1.0 and darkness 0, while full sky at
        // night brightness 0.05 gives 0.05, so darkness is (0.80 - 0.05) / 0.55, clamped to 1.
        return Mth.m_14036_((0.80F - bright) / PACK_LIGHT, 0.0F, 1.0F);
    }

    static boolean wrapped() {
        return wrapped;
    }

    static Pass pass(int i) {
        return PASSES[i];
    }

    /**
     * Fills the passes for one surface from the current plan.
     *
     * @return the number of passes, 0 when there is nothing to paint
     */
    static int passesFor(FrostRenderTypes.Surface surface, FrostMaps.Set set, boolean skinned) {
        passCount = 0;
        if (skinOnly) return 0;

        // Blended surfaces, and sets without a dissolve map, use the cross-faded coats.
        if ((surface.blended() || set.dissolve == null)) {
            if (grown) {
                if (!skinned) add(COAT, 3, 1.0F, 1.0F);
            } else {
                // Cross-fade between the current coat stage and the previous one.
                if (coatStage > 0 && coatOut > 0.02F) add(COAT, coatStage - 1, 1.0F, coatOut);
                if (coatIn > 0.02F) add(COAT, coatStage, 1.0F, coatIn);
            }
        } else {
            // Solid surfaces with a dissolve map get the dissolve instead of the coats.
            if (!skinned) add(DISSOLVE, 0, 1.0F, grown ? 1.0F : dissolveAlpha);
        }

        // The flash pass can make the pass count 3 at most, which stays within the four slots of
        // PASSES.
        if (burst > 0.02F) add(LIGHT, 0, Math.min(1.0F, burst), 1.0F);

        return passCount;
    }

    private static void add(byte kind, int index, float shade, float alpha) {
        // There are no bounds checks here. passesFor adds at most three passes per call, which
        // fits in PASSES.
        Pass pass = PASSES[passCount++];
        pass.kind = kind;
        pass.index = index;
        pass.red = pass.green = pass.blue = shade;
        pass.alpha = Math.min(1.0F, alpha);
    }

    /**
     * Works out this frame's light floors, spikes, glints, coat stages and flash for the current
     * entity.
     *
     * @return whether anything is to be drawn
     */
    private static boolean plan(FrostClientState.Frost frost) {
        passCount = 0;
        burst = 0.0F;
        float presence = frost.presence(frameNow);
        float growth = frost.growth(frameNow);
        float flash = frost.flash(frameNow);
        float covered = Math.min(growth, presence);
        // Once grown, the coats give way to a single full coat 3 or to skinning, and a skin-only
        // body still counts as drawn.
        grown = covered >= 0.999F;
        float dark = packInUse ? 0.0F : darkness(activeLight);
        // Block light floor 7 at full coverage and full darkness becomes 112 once shifted into the
        // packed light. With a shader pack in use the floor stays 0.
        bodyFloor = Math.round(COAT_BLOCK_LIGHT_FLOOR * covered * dark) << 4;
        passFloor = Math.round(COAT_BLOCK_LIGHT_FLOOR * dark) << 4;

        if (skinOnly) {
            spikes = false;
            glints = false;
            // A skin-only body is wrapped only if it is fully grown, because otherwise nothing
            // differs from the plain draw.
            return grown;
        }

        double distance = Math.sqrt(activeDistanceSq);
        // The larger of the hitbox size and the size the body was last seen drawing at.
        float size = activeEntity == null ? 1.0F
                : Math.max((activeEntity.m_20205_() + activeEntity.m_20206_()) * 0.5F, frost.seenSize());
        spikes = activeEntity != null
                && distance <= SPIKE_DISTANCE
                && FrostSpikes.begin(activeEntity.m_19879_(), size, growth, presence, packInUse, distance);

        // Spikes are decided before this check, so they can still start while the frost is almost
        // gone.
        if (presence <= 0.01F) return false;

        dissolveAlpha = FrostPattern.dissolveAlpha((float) Math.pow(covered, 0.75));

        // Four coat stages across the coverage.
        float position = covered * 4.0F;
        // Coverage 0.6 gives position 2.4, so stage 2 fades in at sqrt(0.4) ≈ 0.63 while stage 1
        // fades out at sqrt(0.6) ≈ 0.77. Full coverage clamps to stage 3 with share 1.
        coatStage = Math.min((int) position, 3);
        float share = position - coatStage;
        coatOut = Mth.m_14116_(Math.max(0.0F, 1.0F - share));
        coatIn = Mth.m_14116_(Math.max(0.0F, share));

        float lightScale = packInUse ? PACK_LIGHT : 1.0F;

        glints = distance <= GLINT_DISTANCE && FrostGlints.begin(
                frameNow, frost.phase(), Math.min(growth, presence), flash, lightScale, distance, size);

        if (frost.flashesWhole()) {
            burst = flash * FLASH_LIGHT * presence * lightScale;
        }
        return true;
    }

    /** The render type that should take this pass. */
    static RenderType typeOf(Pass pass, FrostMaps.Set set,
                             FrostRenderTypes.Surface surface) {
        if (pass.kind == DISSOLVE) return FrostRenderTypes.dissolve(set.dissolve, surface, packInUse);
        if (pass.kind == COAT) return FrostRenderTypes.coat(set.coats[pass.index], surface);
        return FrostRenderTypes.light(set.flash, surface);
    }

    static int lightOf(Pass pass, int packedLight) {
        // The flash is drawn at full brightness.
        return pass.kind == LIGHT ? 15728880 : raised(packedLight, passFloor());
    }

    static int overlayOf(Pass pass, int packedOverlay) {
        return pass.kind == LIGHT ? OverlayTexture.f_118083_ : packedOverlay;
    }

    /** The buffer to write the pass's vertices into, see {@link #throughLevelBuffers}. */
    static VertexConsumer consumer(RenderType type, MultiBufferSource levelBuffers) {
        return throughLevelBuffers ? levelBuffers.m_6299_(type) : OwnBuffers.get(type);
    }

    // ----------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs once per frame after all entities, so passes that went to OwnBuffers are drawn on
        // top of the bodies.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Draw the passes queued in our own buffers once the entities are done.
        OwnBuffers.draw();
    }

    /**
     * Buffers for passes that do not go through the level buffers, one per render type, drawn
     * after the entities. Builders are kept for reuse.
     */
    private static final class OwnBuffers {
        private static final Map<RenderType, BufferBuilder> STARTED = new LinkedHashMap<>();
        private static final List<BufferBuilder> SPARE = new ArrayList<>();

        static VertexConsumer get(RenderType type) {
            BufferBuilder builder = STARTED.get(type);
            if (builder == null) {
                // Builders are reused last in, first out. A new one is sized by the type's buffer
                // size.
                builder = SPARE.isEmpty()
                        ? new BufferBuilder(type.m_110507_())
                        : SPARE.remove(SPARE.size() - 1);
                builder.m_166779_(type.m_173186_(), type.m_110508_());
                STARTED.put(type, builder);
            }
            return builder;
        }

        static void draw() {
            if (STARTED.isEmpty()) return;
            for (Map.Entry<RenderType, BufferBuilder> entry : STARTED.entrySet()) {
                // Drawing each builder ends it. The builder then goes back to the spare list, and
                // STARTED is emptied so the next get begins a fresh builder.
                entry.getKey().m_276775_(entry.getValue(),
                        RenderSystem.getVertexSorting());
                SPARE.add(entry.getValue());
            }
            STARTED.clear();
        }

        /** Drops whatever was started but never drawn, keeping the builders for reuse. */
        static void discard() {
            if (STARTED.isEmpty()) return;
            for (BufferBuilder builder : STARTED.values()) {
                // Ending the builder and releasing its result throws away the vertices while
                // keeping the builder's memory for reuse.
                BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
                if (rendered != null) rendered.m_231200_();
                SPARE.add(builder);
            }
            STARTED.clear();
        }
    }
}

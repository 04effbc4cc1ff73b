/*
 * Draws and animates the spell books that BloodSentenceClientState reports as active, on the
 * client only. Each frame, every book whose caster is present becomes a Prepared snapshot of its
 * position, pose and animation values, and visible books are drawn in three batched passes: the
 * textured model with its blank sheet, a dark stain layer, then glowing ink with the cover name
 * and the tether to the target. Each client tick builds the same snapshot at partial tick 1 to
 * drive page sounds and particles. Three static collections keyed by caster id make one-shot
 * effects fire once and are emptied when no book is active. The seven model parts are baked lazily
 * and shared by every book, so each draw sets all of their angles again.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.taldania.marrelics.client.BloodSentenceClientState;
import com.taldania.marrelics.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * The Blood Grimoire: a vanilla {@code BookModel} raised from the caster's hand,
 * riffling its pages while it searches and then writing the target's name in
 * blood, tied to the target by a glowing tether.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrimoireBookRenderer {
    public static final ResourceLocation BOOK_TEXTURE = new ResourceLocation("marrelics", "textures/misc/blood_grimoire_book.png");

    /**
     * Full scale of the open book; while it rises it starts at HAND_SCALE of this, 0.3 × 3.3 ≈
     * 0.99.
     */
    private static final float SCALE = 3.3F;
    /** Where the open book rests, forward of and above the caster's feet. */
    private static final double FORWARD = 2.6D;
    /**
     * Height of the resting spot above the caster's feet, before the bob is added.
     */
    private static final double LIFT = 3.05D;
    /**
     * The hand anchor sits 0.55 blocks forward of and 1.05 blocks above the feet; the rise starts
     * here and a sealed book returns here.
     */
    private static final double HAND_FORWARD = 0.55D;
    private static final double HAND_LIFT = 1.05D;
    private static final float HAND_SCALE = 0.3F;
    /**
     * Added to the negated caster yaw in place() so the book's spine lines up with the caster's
     * facing.
     */
    private static final float YAW_OFFSET = 90.0F;
    /** The open book leans back toward the reader. */
    private static final float TILT = 22.0F;
    /** Orientation of the book while it is held in the hand. */
    private static final Quaternionf HELD = new Quaternionf().rotationAxis(
            (float) Math.toRadians(120.0D), -0.57735F, 0.57735F, 0.57735F);
    /**
     * The bob is BOB × sin(time × BOB_RATE): ±0.06 blocks over a period of 2π / 0.1 ≈ 62.8 ticks.
     */
    private static final double BOB = 0.06D;
    private static final float BOB_RATE = 0.1F;
    /** The animation clock wraps at this period to keep float inputs bounded. */
    private static final double CLOCK_PERIOD = 314.1592653589793D;

    /**
     * Text area on a page in model pixel units: x from 0.85 to 4.6 (a 3.75-wide span) and y from
     * −2.9 to 3.1.
     */
    private static final double TEXT_INNER = 0.85D;
    private static final double TEXT_OUTER = 4.6D;
    private static final double TEXT_TOP = -2.9D;
    private static final double TEXT_BOTTOM = 3.1D;
    /**
     * These offsets push painted quads just off the page or cover surface, so they are not drawn
     * in the same plane as the model.
     */
    private static final double PAGE_FACE = 0.01D;
    private static final double INK_LIFT = 0.06D;
    private static final double SHEET_LIFT = 0.03D;
    private static final double COVER_LIFT = 0.06D;

    /**
     * Each full page shows 9 lines of 7 strokes, and the last stroke of a line may be skipped.
     */
    private static final int FULL_LINES = 9;
    private static final int STROKES_PER_LINE = 7;

    /** Centre of the written name on the left page. */
    private static final double NAME_ANCHOR = (TEXT_INNER + TEXT_OUTER) / 2.0D;
    /**
     * Upper bound on the size of one name pixel, so short names are not drawn oversized.
     */
    private static final double NAME_MAX_PIXEL = 0.34D;
    /** Half height of the faint band drawn behind the name. */
    private static final double NAME_BAND = 0.16D;

    /** How many of the most recently written pixels still glow hot. */
    private static final int WET_PIXELS = 9;

    /**
     * Colour and opacity of the dark under-layer drawn in the stain pass, which spreads by
     * STAIN_BLEED of a rect's smaller side.
     */
    private static final float[] STAIN_COLOR = { 0.3F, 0.012F, 0.02F };
    private static final float STAIN_ALPHA = 0.92F;
    private static final double STAIN_BLEED = 0.16D;
    /**
     * Colour and base alpha of the three glow layers, ordered to match GLOW_BLEED; only the last
     * layer takes the full heat factor.
     */
    private static final float[][] GLOW_COLOR = {
            { 0.55F, 0.01F, 0.02F, 0.2F },
            { 0.92F, 0.05F, 0.07F, 0.32F },
            { 1.0F, 0.46F, 0.42F, 0.7F }
    };
    /** Halo, inner layer and hot core. */
    private static final double[] GLOW_BLEED = { 0.55D, 0.18D, -0.12D };

    /**
     * Texture region of the book texture that renderBlankSheet maps onto the sheet quad.
     */
    private static final float SHEET_U0 = 0.53125F;
    private static final float SHEET_U1 = 0.609375F;
    private static final float SHEET_V0 = 0.3125F;
    private static final float SHEET_V1 = 0.5625F;

    /**
     * The tether has 10 segments, so 11 points; 5 beads flow along it.
     */
    private static final int TETHER_SEGMENTS = 10;
    private static final int TETHER_BEADS = 5;

    /** Books are rendered and animated only within this squared distance. */
    private static final double RENDER_RANGE_SQR = 64.0D * 64.0D;

    /**
     * Packed light value given to every vertex, so book and ink do not darken with world light.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Render types of the glowing ink pass and the dark stain pass; each is flushed separately.
     */
    private static final RenderType INK = ArcaneGlowRenderType.ORB;
    private static final RenderType STAIN = DarkGlowRenderType.DARK;

    /**
     * Parts of the shared book model, filled once by bake(); a null leftLid means they have not
     * been baked yet.
     */
    private static ModelPart leftLid;
    private static ModelPart rightLid;
    private static ModelPart seam;
    private static ModelPart leftPages;
    private static ModelPart rightPages;
    private static ModelPart flipPage1;
    private static ModelPart flipPage2;

    /** Last page index seen per caster, to sound each page turn once. */
    private static final Map<Integer, Integer> LAST_PAGE = new HashMap<>();
    /** Casters whose settle burst has fired. */
    private static final Set<Integer> SETTLED = new HashSet<>();
    /** Casters whose close has been announced. */
    private static final Set<Integer> CLOSED = new HashSet<>();

    private GrimoireBookRenderer() {}

    /**
     * Adds the partial tick to the game time and wraps by 100π; for the sine rates 0.1, 0.02 and
     * 0.24 used here, a wrap spans a whole number of turns, so those waves do not jump.
     */
    private static float clock(final long gameTime, final float partialTick) {
        return (float) (((double) gameTime + partialTick) % CLOCK_PERIOD);
    }

    /**
     * Idempotent: the first call resolves all seven parts and later calls return at once, so every
     * render may call it.
     */
    private static void bake() {
        if (leftLid != null) {
            return;
        }
        // Builds a root part from BookModel's data once and keeps only the named children this
        // renderer poses.
        final ModelPart root = BookModel.m_170476_().m_171564_();
        leftLid = root.m_171324_("left_lid");
        rightLid = root.m_171324_("right_lid");
        seam = root.m_171324_("seam");
        leftPages = root.m_171324_("left_pages");
        rightPages = root.m_171324_("right_pages");
        flipPage1 = root.m_171324_("flip_page1");
        flipPage2 = root.m_171324_("flip_page2");
    }

    /**
     * Every easing helper clamps its input first, so out-of-range ages give the end values rather
     * than overshooting.
     */
    private static float clamp01(final float value) {
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /**
     * Cubic ease-out: fast start, slow finish; for example easeOut(0.5) = 1 − 0.5³ = 0.875.
     */
    private static float easeOut(final float u) {
        final float left = 1.0F - clamp01(u);
        return 1.0F - left * left * left;
    }

    /**
     * Quadratic ease-in; easeIn(0.5) = 0.25, used so closing motions start slowly.
     */
    private static float easeIn(final float u) {
        final float clamped = clamp01(u);
        return clamped * clamped;
    }

    /**
     * Cubic ease-in-out, symmetric about 0.5: easeInOut(0.25) = 4 × 0.25³ = 0.0625, and
     * easeInOut(0.75) = 0.9375.
     */
    private static float easeInOut(final float u) {
        final float clamped = clamp01(u);
        if (clamped < 0.5F) {
            return 4.0F * clamped * clamped * clamped;
        }
        final float left = -2.0F * clamped + 2.0F;
        return 1.0F - left * left * left / 2.0F;
    }

    /**
     * Smoothstep 3u² − 2u³, flat at both ends; smooth(0.5) = 0.5.
     */
    private static float smooth(final float u) {
        final float clamped = clamp01(u);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /** Everything the passes need, evaluated once. */
    private record Prepared(BloodSentenceClientState.Book book, Vec3 spot, float yaw,
            Quaternionf orientation, float scale, float openness, float written, boolean searching,
            int pageIndex, float pageTurn, float found, float flash, float sinceFound,
            float age, float speed, String name) {
    }

    /**
     * Returns null when the caster is gone, when the book has a negative age (not yet started), or
     * when the book has shrunk to almost nothing; callers skip null books. It resolves the book's
     * spot, scale and orientation from one of three phases (rising, sealed close, cancelled fall)
     * and copies every animation value from the book into one record, so the passes do not query
     * the book again.
     */
    private static Prepared prepare(final ClientLevel level, final BloodSentenceClientState.Book book,
                                    final long gameTime, final float partialTick, final float time) {
        // The caster is looked up by id each call; a missing or removed caster makes the book
        // invisible for this frame.
        final Entity caster = level.m_6815_(book.casterId());
        if (caster == null || caster.m_213877_()) {
            return null;
        }

        // A negative age is treated as not yet started and nothing is prepared.
        final float age = book.age(gameTime, partialTick);
        if (age < 0.0F) {
            return null;
        }
        // Feet and yaw are interpolated with the partial tick, so the book follows the caster
        // smoothly between ticks.
        final Vec3 feet = caster.m_20318_(partialTick);
        final float yaw = caster.m_5675_(partialTick);
        final Vec3 forward = Vec3.m_82498_(0.0F, yaw);
        final Vec3 handAnchor = feet.m_82549_(forward.m_82490_(HAND_FORWARD)).m_82520_(0.0D, HAND_LIFT, 0.0D);
        // The bob only moves the resting spot, so a rising book eases toward a target that is
        // itself bobbing.
        final double bob = Mth.m_14031_(time * BOB_RATE) * BOB;
        final Vec3 restingSpot = feet.m_82549_(forward.m_82490_(FORWARD)).m_82520_(0.0D, LIFT + bob, 0.0D);

        // found scales the open book up by as much as 12 % and is also stored for the passes.
        final float found = book.found(gameTime, partialTick);
        // sweep is the open orientation: the book tilted back by TILT degrees.
        final Quaternionf sweep = Axis.f_252403_.m_252977_(TILT);

        final Vec3 spot;
        float scale;
        final Quaternionf orientation;
        // While not closing, rise drives both motion and turn: at rise 0 the book sits at the hand
        // at 0.3 scale in the HELD pose, and at rise 1 it rests at full scale, tilted.
        if (!book.closing()) {
            final float rise = book.rise(gameTime, partialTick);
            final float travel = easeOut(rise);
            // Position eases out while orientation eases in and out, so the book travels most of
            // the way before it finishes turning open.
            spot = handAnchor.m_165921_(restingSpot, travel);
            scale = SCALE * (HAND_SCALE + (1.0F - HAND_SCALE) * travel);
            scale *= 1.0F + found * 0.12F;
            final float sweepT = easeInOut(rise);
            orientation = new Quaternionf(HELD).slerp(sweep, sweepT);
        } else if (book.sealed()) {
            // A sealed book shuts and returns to the caster's hand.
            final float since = book.closingAge(gameTime, partialTick);
            // The first 5 ticks of closing leave the book in place; from tick 5 to 14 it eases
            // back to the hand, and back reaches 1 at tick 14.
            final float back = easeIn((since - 5.0F) / 9.0F);
            spot = restingSpot.m_165921_(handAnchor, back);
            // A sealed book shrinks to 30 % of SCALE as it reaches the hand; it never reaches the
            // 0.02 cutoff.
            scale = SCALE * (1.0F - 0.70F * back);
            orientation = new Quaternionf(sweep).slerp(HELD, back);
        } else {
            // Cancelled: the book falls away, tumbling and shrinking.
            final float since = book.closingAge(gameTime, partialTick);
            // The falling book drifts backward linearly and drops with the square of time: after
            // 10 ticks it is 0.4 blocks back and 3 blocks lower.
            spot = restingSpot.m_82549_(forward.m_82490_(-0.04 * since)).m_82520_(0.0D, -0.03 * since * since, 0.0D);
            // The argument is (since − 6) / 4, so shrinking starts at tick 6 and scale reaches
            // zero at tick 10.
            final float gone = easeIn((since - 10.0F + 4.0F) / 4.0F);
            scale = SCALE * (1.0F - gone);
            orientation = new Quaternionf(sweep)
                    .mul(Axis.f_252403_.m_252961_(since * 0.22F))
                    .mul(Axis.f_252529_.m_252961_(since * 0.08F));
        }

        // Below this scale the book is treated as gone; this is how a cancelled book stops
        // rendering after its fall.
        if (scale <= 0.02F) {
            return null;
        }

        // The target may be absent on this client; the name is then empty and the name, drip, nib
        // and cover painting skip themselves.
        final Entity victim = level.m_6815_(book.targetId());
        return new Prepared(book, spot, yaw, orientation, scale,
                book.openness(gameTime, partialTick), book.written(gameTime, partialTick),
                book.searching(gameTime, partialTick), book.pageIndex(gameTime, partialTick),
                book.pageTurn(gameTime, partialTick), found, book.flash(gameTime, partialTick),
                book.sinceFound(gameTime, partialTick), age,
                book.riffleSpeed(gameTime, partialTick), victim == null ? "" : victim.m_7755_().getString());
    }

    /**
     * Order matters: translate to the spot relative to the camera, turn by yaw, then apply the
     * phase orientation; pagePoint repeats these steps so particles land on the drawn pages.
     */
    private static void place(final PoseStack poseStack, final Prepared prepared, final Vec3 camera) {
        poseStack.m_85837_(prepared.spot().f_82479_ - camera.f_82479_, prepared.spot().f_82480_ - camera.f_82480_,
                prepared.spot().f_82481_ - camera.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(YAW_OFFSET - prepared.yaw()));
        poseStack.m_252781_(prepared.orientation());
    }

    /**
     * Half-angle in radians that each side swings open: at openness 1 it wavers between 1.15 and
     * 1.35, and at 0 the book is shut.
     */
    private static float spread(final float time, final float openness) {
        return (1.25F + 0.10F * Mth.m_14031_(time * 0.02F)) * openness;
    }

    /** Model units to blocks with the book model's mirror, shared by every pass. */
    private static void intoModelSpace(final PoseStack poseStack, final Prepared prepared) {
        // The negative x and y scale applies the model's mirror, and the extra 1/16 lets custom
        // quads use the model's pixel units; renderBook applies only the first scale.
        final float scale = prepared.scale();
        poseStack.m_85841_(-scale, -scale, scale);
        poseStack.m_85841_(0.0625F, 0.0625F, 0.0625F);
    }

    /** Swing a page out from the spine by the current spread. */
    private static void pageFrame(final PoseStack poseStack, final float spread, final int side) {
        // Mirrors the page-stack offset and angle set in renderBook, so quads drawn here lie on
        // the page that the model draws.
        poseStack.m_252880_(Mth.m_14031_(spread), 0.0F, 0.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(side * spread));
    }

    /** Frame of the cover hinged at the spine. */
    private static void coverFrame(final PoseStack poseStack, final float spread) {
        // Moves one unit out along z and swings by −spread, the same angle renderBook gives the
        // right lid.
        poseStack.m_252880_(0.0F, 0.0F, 1.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(-spread));
    }

    /** A point on a page resolved into world space by the same frame the page uses. */
    private static Vec3 pagePoint(final Prepared prepared, final float time, final int side,
                                  final double localX, final double localY, final double localZ) {
        // Builds a fresh pose rather than using the event's, so the result does not depend on a
        // frame in flight; it is used from the tick handler.
        final PoseStack poseStack = new PoseStack();
        place(poseStack, prepared, Vec3.f_82478_);
        intoModelSpace(poseStack, prepared);
        pageFrame(poseStack, spread(time, prepared.openness()), side);
        final Vector4f point = poseStack.m_85850_().m_252922_().transform(
                new Vector4f((float) localX, (float) localY, (float) localZ, 1.0F));
        return new Vec3(point.x(), point.y(), point.z());
    }

    // ==========================================================================
    // Passes
    // ==========================================================================

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        // Books are drawn once per frame, after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // activeBooks is asked for the same game time the tick handler uses, so both handlers see
        // the same set of books.
        final long gameTime = level.m_46467_();
        final Collection<BloodSentenceClientState.Book> books =
                BloodSentenceClientState.activeBooks(gameTime);
        // With no active books the one-shot state is cleared, so a later cast starts with fresh
        // page, settle and close tracking.
        if (books.isEmpty()) {
            forget();
            return;
        }

        // Books are kept only when prepared, within 64 blocks of the camera, and inside the view
        // frustum; the frustum test uses a box 3 blocks around the spot in every direction, since
        // an open book reaches beyond its spot.
        final float partialTick = event.getPartialTick();
        final float time = clock(gameTime, partialTick);
        final Vec3 camera = event.getCamera().m_90583_();
        final List<Prepared> ready = new ArrayList<>(books.size());
        for (final BloodSentenceClientState.Book book : books) {
            final Prepared prepared = prepare(level, book, gameTime, partialTick, time);
            if (prepared != null && !(camera.m_82557_(prepared.spot()) > RENDER_RANGE_SQR)
                    && event.getFrustum().m_113029_(new AABB(prepared.spot(), prepared.spot()).m_82400_(3.0D))) {
                ready.add(prepared);
            }
        }
        if (ready.isEmpty()) {
            return;
        }

        // Each pass opens its buffer, draws every visible book, then flushes that render type
        // before the next one, so stain is drawn over the model and ink is drawn last.
        final PoseStack poseStack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        final RenderType texture = RenderType.m_110458_(BOOK_TEXTURE);
        final VertexConsumer pages = buffers.m_6299_(texture);
        // Each render type is batched across every book before the next one.
        for (final Prepared prepared : ready) {
            poseStack.m_85836_();
            place(poseStack, prepared, camera);
            renderBook(poseStack, pages, prepared, time);
            poseStack.m_85849_();
        }
        // The textured pass must be flushed before the stain and ink buffers are taken from the
        // same source.
        buffers.m_109912_(texture);

        // Stain pass: only the dark under-layer of the page marks and the name, with no cover or
        // tether.
        final VertexConsumer stain = buffers.m_6299_(STAIN);
        for (final Prepared prepared : ready) {
            poseStack.m_85836_();
            place(poseStack, prepared, camera);
            paintPages(false, stain, poseStack, prepared, time);
            poseStack.m_85849_();
        }
        buffers.m_109912_(STAIN);

        // Ink pass: glowing page marks, the cover name, then the tether.
        final VertexConsumer ink = buffers.m_6299_(INK);
        for (final Prepared prepared : ready) {
            poseStack.m_85836_();
            place(poseStack, prepared, camera);
            paintPages(true, ink, poseStack, prepared, time);
            paintCover(ink, poseStack, prepared, time);
            poseStack.m_85849_();
            // The tether is drawn after the pop because it works in world coordinates offset only
            // by the camera, not in the book's frame.
            paintTether(ink, poseStack, level, prepared, camera, time, partialTick);
        }
        buffers.m_109912_(INK);
    }

    /**
     * Empties all per-caster state at once; called by both handlers when no book is active.
     */
    private static void forget() {
        LAST_PAGE.clear();
        SETTLED.clear();
        CLOSED.clear();
    }

    /**
     * Draws the model for one book inside a pose already moved to the book by place(). Because the
     * parts are shared across books, every angle and offset used below is set on each call before
     * any part is drawn.
     */
    private static void renderBook(final PoseStack poseStack, final VertexConsumer consumer,
                                   final Prepared prepared, final float time) {
        // Parts are baked on first use, so the model is built only once a book is drawn.
        bake();
        final float spread = spread(time, prepared.openness());
        // leafA and leafB map the current page-turn progress to each flipping leaf's 0..1
        // position.
        final float leafA = BloodSentenceClientState.Book.leafA(prepared.pageTurn());
        final float leafB = BloodSentenceClientState.Book.leafB(prepared.pageTurn());

        poseStack.m_85836_();
        final float scale = prepared.scale();
        poseStack.m_85841_(-scale, -scale, scale);

        // The left lid is turned half a turn further than the left pages so that it faces outward
        // as the cover.
        leftLid.f_104204_ = (float) Math.PI + spread;
        rightLid.f_104204_ = -spread;
        leftPages.f_104204_ = spread;
        rightPages.f_104204_ = -spread;
        // Shift the page stacks off the spine as the book opens.
        final float spineOffset = Mth.m_14031_(spread);
        // The flip pages share the stacks' offset, so a turning leaf hinges at the same point as
        // the stacks.
        leftPages.f_104200_ = spineOffset;
        rightPages.f_104200_ = spineOffset;
        flipPage1.f_104200_ = spineOffset;
        flipPage2.f_104200_ = spineOffset;
        // A leaf at 0 lies on one stack (angle spread) and a leaf at 1 on the other (angle
        // −spread); for example leafA 0.5 gives 0, upright from the spine.
        flipPage1.f_104204_ = spread - spread * 2.0F * leafA;
        flipPage2.f_104204_ = spread - spread * 2.0F * leafB;

        leftLid.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
        rightLid.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
        seam.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
        leftPages.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
        rightPages.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);

        // Flip pages exist only while searching; after that the blank sheet covers the left page
        // instead.
        if (prepared.searching()) {
            // Only a leaf that is mid-turn is drawn.
            if (leafA > 0.0F && leafA < 1.0F) {
                flipPage1.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
            }
            if (leafB > 0.0F && leafB < 1.0F) {
                flipPage2.m_104301_(poseStack, consumer, FULL_BRIGHT, OverlayTexture.f_118083_);
            }
        }
        poseStack.m_85849_();

        // Drawn after the pop because renderBlankSheet sets its own model-space scale from the
        // placed pose.
        if (!prepared.searching()) {
            renderBlankSheet(poseStack, consumer, prepared, spread);
        }
    }

    /** Blank paper laid over the left page under the written name. */
    private static void renderBlankSheet(final PoseStack poseStack, final VertexConsumer consumer,
            final Prepared prepared, final float spread) {
        // The sheet uses the left page frame (side −1) at z −0.04, spanning model x 0..5 and y
        // −4..4, which covers the 0.85..4.6 by −2.9..3.1 area where the name is written.
        poseStack.m_85836_();
        intoModelSpace(poseStack, prepared);
        pageFrame(poseStack, spread, -1);
        final Matrix4f matrix = poseStack.m_85850_().m_252922_();
        final Matrix3f normal = poseStack.m_85850_().m_252943_();
        final float z = -0.04F;
        sheetVertex(consumer, matrix, normal, 0.0F, -4.0F, z, SHEET_U0, SHEET_V0);
        sheetVertex(consumer, matrix, normal, 5.0F, -4.0F, z, SHEET_U1, SHEET_V0);
        sheetVertex(consumer, matrix, normal, 5.0F, 4.0F, z, SHEET_U1, SHEET_V1);
        sheetVertex(consumer, matrix, normal, 0.0F, 4.0F, z, SHEET_U0, SHEET_V1);
        poseStack.m_85849_();
    }

    private static void sheetVertex(final VertexConsumer consumer, final Matrix4f matrix,
            final Matrix3f normal, final float x, final float y, final float z,
            final float u, final float v) {
        // White, full-bright and unshaded, so the sheet shows its texture region as it is, facing
        // −z.
        consumer.m_252986_(matrix, x, y, z).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(normal, 0.0F, 0.0F, -1.0F)
                .m_5752_();
    }

    /** Rectangle rasterizer for the dark stain pass and the layered glow pass,
     *  optionally mirrored about a vertical axis. */
    private static final class Brush {
        /**
         * glow chooses between the single dark stain quad and the three glow layers, and also the
         * vertex format written.
         */
        private final boolean glow;
        private final VertexConsumer consumer;
        private final Matrix4f matrix;
        private final double z;
        /**
         * Multiplies every rect's alpha; the cover brush passes 0.85 so its name is dimmer than
         * the page's.
         */
        private final float strength;
        /**
         * When mirrored, x is reflected as mirrorAxis − x before drawing; y is unchanged.
         */
        private final boolean mirrored;
        private final double mirrorAxis;

        /**
         * Short form: full strength, no mirror.
         */
        Brush(final boolean glow, final VertexConsumer consumer, final Matrix4f matrix, final double z) {
            this(glow, consumer, matrix, z, 1.0F, false, 0.0D);
        }

        Brush(final boolean glow, final VertexConsumer consumer, final Matrix4f matrix, final double z,
                final float strength, final boolean mirrored, final double mirrorAxis) {
            this.glow = glow;
            this.consumer = consumer;
            this.matrix = matrix;
            this.z = z;
            this.strength = strength;
            this.mirrored = mirrored;
            this.mirrorAxis = mirrorAxis;
        }

        /**
         * Rects with no area or with alpha at or below 0.004 after strength are dropped. heat only
         * affects the glow: it scales the hot core fully and the outer layers by 35 % of its
         * excess, and the stain ignores it.
         */
        void rect(double left, double bottom, double right, double top, float alpha, final float heat) {
            alpha *= strength;
            if (alpha <= 0.004F || right <= left || top <= bottom) {
                return;
            }
            // Mirroring swaps the edges as well, so left stays below right: with axis 5.45, the
            // span 1 to 2 becomes 3.45 to 4.45.
            if (mirrored) {
                final double newLeft = mirrorAxis - right;
                final double newRight = mirrorAxis - left;
                left = newLeft;
                right = newRight;
            }
            // Bleed is proportional to the smaller side, so thin strokes and large squares get
            // halos in proportion to their size.
            final double minimum = Math.min(right - left, top - bottom);
            if (!glow) {
                // A 1 by 0.2 stroke grows by 0.032 on every side before it is drawn dark.
                final double bleed = minimum * STAIN_BLEED;
                quad(left - bleed, bottom - bleed, right + bleed, top + bleed,
                        STAIN_COLOR[0], STAIN_COLOR[1], STAIN_COLOR[2],
                        Math.min(1.0F, STAIN_ALPHA * alpha));
                return;
            }
            for (int layer = 0; layer < GLOW_COLOR.length; ++layer) {
                final float[] color = GLOW_COLOR[layer];
                // With heat 2.8, the core alpha is scaled by 2.8 and the halo and inner layer by 1
                // + 1.8 × 0.35 = 1.63; with heat 1 all three use their base alpha.
                final float layerAlpha = color[3] * alpha
                        * (layer == GLOW_COLOR.length - 1 ? heat : 1.0F + (heat - 1.0F) * 0.35F);
                if (layerAlpha <= 0.004F) {
                    continue;
                }
                // A negative bleed shrinks the core inside the rect, so the hottest colour sits in
                // the middle of the mark.
                final double bleed = minimum * GLOW_BLEED[layer];
                if (right + bleed <= left - bleed || top + bleed <= bottom - bleed) {
                    continue;
                }
                quad(left - bleed, bottom - bleed, right + bleed, top + bleed,
                        color[0], color[1], color[2], layerAlpha);
            }
        }

        private void quad(final double left, final double bottom, final double right, final double top,
                final float red, final float green, final float blue, final float alpha) {
            // Corners are emitted counter-clockwise from bottom-left as one quad.
            vertex(left, bottom, red, green, blue, alpha);
            vertex(right, bottom, red, green, blue, alpha);
            vertex(right, top, red, green, blue, alpha);
            vertex(left, top, red, green, blue, alpha);
        }

        private void vertex(final double x, final double y, final float red, final float green,
                final float blue, final float alpha) {
            // Glow vertices go through inkVertex so they get its colour weighting and extra
            // attributes; stain vertices carry position and colour only.
            if (glow) {
                inkVertex(consumer, matrix, x, y, z, red, green, blue, alpha);
                return;
            }
            // Alpha above one, for example from STAIN_ALPHA times a large alpha, is capped here.
            consumer.m_252986_(matrix, (float) x, (float) y, (float) z)
                    .m_85950_(red, green, blue, Math.min(1.0F, alpha))
                    .m_5752_();
        }
    }

    /**
     * Writes one glow vertex with fixed UV 0.5, full-bright light and an upward normal. Because
     * the weight is capped at one, heat-boosted alphas above one cannot push a colour past its
     * base value; a faded vertex only gets darker.
     */
    private static void inkVertex(final VertexConsumer consumer, final Matrix4f matrix, final double x,
            final double y, final double z, final float red, final float green, final float blue,
            final float alpha) {
        // Alpha is folded into the colour; the vertex alpha itself stays at one.
        final float weight = Math.min(1.0F, alpha);
        consumer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(red * weight, green * weight, blue * weight, 1.0F)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_5601_(0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Vec3 form used as a method reference for GlowRibbon.emitStrip, taking the same colour and
     * alpha arguments.
     */
    private static void inkVertex(final VertexConsumer consumer, final Matrix4f matrix,
                                  final Vec3 point, final float red,
                                  final float green, final float blue, final float alpha) {
        inkVertex(consumer, matrix, point.f_82479_, point.f_82480_, point.f_82481_, red, green, blue, alpha);
    }

    /** Pixel layout of a name in {@link BloodScript}, centred on {@link #NAME_ANCHOR};
     *  the pixel only shrinks to fit a long name within the text span. */
    private record Layout(double pixel, double left, double top, int total) {
        /**
         * The pixel size fits the name into the 3.75-wide text span, capped at 0.34: a name 20
         * pixels wide gets 0.1875, and one 8 wide gets 0.34 (block 2.72 wide, left edge 2.725 −
         * 1.36 = 1.365). The max(1, …) avoids dividing by zero for a zero-width name.
         */
        static Layout of(final String name) {
            final double span = TEXT_OUTER - TEXT_INNER;
            final double pixel = Math.min(span / Math.max(1, BloodScript.width(name)), NAME_MAX_PIXEL);
            final double blockWidth = BloodScript.width(name) * pixel;
            // top is −3.5 pixels, so the 7 rows are centred on y 0.
            return new Layout(pixel, NAME_ANCHOR - blockWidth / 2.0D, -7.0D * pixel / 2.0D,
                    BloodScript.pixelCount(name));
        }

        /**
         * Letters are placed every 6 pixels, and column is the offset within the letter.
         */
        double x(final int letter, final int column) {
            return left + (letter * 6 + column) * pixel;
        }

        double y(final int row) {
            return top + row * pixel;
        }

        /**
         * Rounds up, so any positive progress shows at least one pixel: total 40 at written 0.3
         * shows 12; the clamp keeps written above 1 at total.
         */
        int shown(final float written) {
            return Mth.m_14045_(Mth.m_14167_(total * written), 0, total);
        }
    }

    /**
     * Runs in both the stain (glow false) and ink (glow true) passes with the same geometry, so
     * each glowing mark has a dark patch under it. Nothing is painted until openness passes 0.25,
     * when the pages face far enough apart to be seen.
     */
    private static void paintPages(final boolean glow, final VertexConsumer consumer,
                                   final PoseStack poseStack, final Prepared prepared, final float time) {
        if (prepared.openness() <= 0.25F) {
            return;
        }
        final float spread = spread(time, prepared.openness());
        poseStack.m_85836_();
        intoModelSpace(poseStack, prepared);

        // While searching, both pages are full of scribble at full strength.
        if (prepared.searching()) {
            paintFullPage(glow, consumer, poseStack, prepared, spread, 1, 1.0F);
            paintFullPage(glow, consumer, poseStack, prepared, spread, -1, 1.0F);
        } else {
            // Once the target is found the right page fades to half and the name
            // is written on the left.
            final float fade = 1.0F - 0.5F * smooth(prepared.sinceFound() / 10.0F);
            // The right page keeps its scribble but fades: sinceFound 0 gives 1, 5 gives 0.75, and
            // 10 or more gives 0.5.
            paintFullPage(glow, consumer, poseStack, prepared, spread, 1, fade);
            poseStack.m_85836_();
            pageFrame(poseStack, spread, -1);
            // The name sits on the left page frame, offset outward by its face and ink lift, the
            // same z nibWorld uses for the nib.
            final Brush brush = new Brush(glow, consumer, poseStack.m_85850_().m_252922_(),
                    -(PAGE_FACE + INK_LIFT));
            paintName(brush, prepared, time, glow);
            if (glow) {
                paintFlash(brush, prepared);
            }
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    /** A page filled with lines of jittered strokes, seeded by the page index. */
    private static void paintFullPage(final boolean glow, final VertexConsumer consumer,
                                      final PoseStack poseStack, final Prepared prepared,
                                      final float spread, final int side, final float fade) {
        // Strokes use 85 % of openness × 0.8 × fade; a page whose alpha drops to 0.02 or below is
        // skipped.
        final float alpha = prepared.openness() * 0.80F * fade;
        if (alpha <= 0.02F) {
            return;
        }
        poseStack.m_85836_();
        pageFrame(poseStack, spread, side);
        final Brush brush = new Brush(glow, consumer, poseStack.m_85850_().m_252922_(),
                side * (PAGE_FACE + INK_LIFT));

        // The pattern is seeded by the page index, so each page turn shows a fresh layout while a
        // given page stays stable between frames.
        final int page = prepared.pageIndex();
        final double rowStride = 0.6D;
        // Seven strokes of this span fill the 3.75 text span exactly (7 × 0.5357 ≈ 3.75), and half
        // is 0.078, giving strokes 0.156 tall.
        final double strokeSpan = 0.5357142857142857D;
        final double half = rowStride * 0.13D;

        for (int row = 0; row < FULL_LINES; ++row) {
            // Baselines start one row below TEXT_TOP, from −2.3 for row 0 to 2.5 for row 8, each
            // shifted by up to ±0.048 from a hash.
            final double baseline = TEXT_TOP + (row + 1) * rowStride
                    + (wobble(page * 977 + (side + 1) * 131 + row * 17)
                    - 0.5D) * rowStride * 0.16D;
            // The same seed as the baseline jitter, so baseline and strokes change together with
            // page, side and row.
            final int seed = page * 977 + (side + 1) * 131 + row * 17;
            for (int stroke = 0; stroke < STROKES_PER_LINE; ++stroke) {
                // The last stroke of a line is sometimes left out.
                if (stroke != STROKES_PER_LINE - 1 || wobble(seed + stroke) >= 0.45D) {
                    // Each stroke starts at its slot and covers 50 % to 92 % of the slot, leaving
                    // gaps between words.
                    final double start = TEXT_INNER + stroke * strokeSpan;
                    final double end = start + strokeSpan * (0.5D + wobble(seed * 7 + stroke * 3) * 0.42D);
                    brush.rect(start, baseline - half, end, baseline + half, alpha * 0.85F, 1.0F);
                }
            }
        }
        poseStack.m_85849_();
    }

    // --------------------------------------------------------------------------
    // The name
    // --------------------------------------------------------------------------

    private static void paintName(final Brush brush, final Prepared prepared, final float time,
            final boolean glow) {
        // Paints on the brush given, so it serves the left page and the mirrored cover. Draws, in
        // order: a faint band behind the written part, every shown pixel, a bright nib while
        // writing (glow pass only), then drips from finished letters.
        final String name = prepared.name();
        final float written = prepared.written();
        // Nothing is drawn before writing starts or when the target's name is unknown.
        if (written <= 0.0F || name.isEmpty()) {
            return;
        }
        final Layout layout = Layout.of(name);
        if (layout.total() == 0) {
            return;
        }
        // shown > 0 always holds here, since written > 0 and total > 0 round up to at least one;
        // the check guards the case anyway.
        final int shown = layout.shown(written);
        if (shown <= 0) {
            return;
        }
        // pen holds letter, row and column of the latest shown pixel, read as pen[0], pen[1] and
        // pen[2] below.
        final int[] pen = BloodScript.pixelAt(name, shown);
        if (pen == null) {
            return;
        }

        // The pulse swings between 0.76 and 1.0; the book's phase offsets it so several books do
        // not pulse together.
        final float pulse = 0.88F + 0.12F * Mth.m_14031_(time * 0.24F + prepared.book().phase());
        // A sealed book keeps full ink while it closes and openness falls; other books fade with
        // openness.
        final float settle = prepared.book().sealed() ? 1.0F : prepared.openness();
        final boolean writing = written < 1.0F;
        // The band runs from one pixel left of the name to the right edge of the pen's pixel, so
        // it grows as the name is written.
        final double reach = layout.x(pen[0], pen[2]) + layout.pixel();
        brush.rect(layout.left() - layout.pixel(), -NAME_BAND, reach, NAME_BAND, 0.18F * pulse * settle, 1.0F);
        BloodScript.visit(name, shown, (letter, row, column, ordinal) -> {
            // The most recently written pixels glow hotter while the pen moves.
            final int recency = shown - 1 - ordinal;
            // Only while writing, the last 9 pixels get heat falling off linearly with recency:
            // the newest gets 1 + 1.8 = 2.8, the ninth newest 1 + 1.8 / 9 = 1.2. All other pixels
            // get heat 1 and alpha 0.85.
            final float heat = writing && recency < WET_PIXELS
                    ? 1.0F + 1.8F * (1.0F - recency / (float) WET_PIXELS) : 1.0F;
            final float alpha = pulse * settle * (heat > 1.0F ? 1.0F : 0.85F);
            final double left = layout.x(letter, column);
            final double top = layout.y(row);
            brush.rect(left, top, left + layout.pixel(), top + layout.pixel(), alpha, heat);
        });
        if (writing && glow) {
            // Bright nib over the pixel being written.
            final double x = layout.x(pen[0], pen[2]);
            final double y = layout.y(pen[1]);
            final double grow = layout.pixel() * 0.35D;
            // The nib rect extends 0.35 pixel beyond the pen's pixel on each side, with heat 3.2,
            // hotter than any written pixel.
            brush.rect(x - grow, y - grow, x + layout.pixel() + grow, y + layout.pixel() + grow, settle, 3.2F);
        }
        paintDrips(brush, prepared, layout, name, shown, written, settle);
    }

    /** Blood running down from some finished letters, lengthening over time. */
    private static void paintDrips(final Brush brush, final Prepared prepared, final Layout layout,
            final String name, final int shown, final float written, final float settle) {
        // Drips depend only on the name's hash and the letter index, so the same letters drip
        // every frame and in both passes.
        final int seedBase = name.hashCode();
        int cumulative = 0;
        // Loops while letters are fully shown: cumulative sums pixel counts, and the first letter
        // whose last pixel is not yet shown stops the loop.
        for (int letter = 0; letter < name.length(); ++letter) {
            final char character = name.charAt(letter);
            final int pixels = BloodScript.pixelCount(character);
            cumulative += pixels;
            if (shown < cumulative) {
                break;
            }
            if (pixels == 0) {
                continue;
            }
            // Letters whose hash exceeds 0.55 get no drip; the others drip from a hashed column
            // 0..4.
            final int seed = seedBase + letter * 31;
            if (wobble(seed) > 0.55D) {
                continue;
            }
            final int column = Math.min(4, (int) (wobble(seed + 7) * 5.0D));
            // A letter with no pixel in that column gets no drip.
            final int lowestRow = BloodScript.lowestPixel(character, column);
            if (lowestRow < 0) {
                continue;
            }
            // finished is the written fraction at which this letter was completed, and writeTicks
            // turns the progress since then into ticks: a letter finished at 0.4 with written 0.5
            // and 60 write ticks has dripped for 6 ticks.
            final float finished = (float) cumulative / layout.total();
            final float ticksSince = (written - finished) * prepared.book().writeTicks();
            if (ticksSince < 0.0F) {
                continue;
            }
            // The drip reaches 2.5 to 8.5 pixels, approaching that length exponentially: after 9
            // ticks it has 1 − e⁻¹ ≈ 63 % of it. Drips shorter than 0.2 pixel are not drawn.
            final double reach = layout.pixel() * (2.50D + 6.0D * wobble(seed + 13));
            double length = reach * (1.0D - Math.exp(-ticksSince / 9.0D));
            if (length < layout.pixel() * 0.20D) {
                continue;
            }
            // The drip hangs from the bottom edge of the lowest pixel, 0.2 pixel in from its left,
            // and is cut so it ends no lower than 0.2 below the text area.
            final double x = layout.x(letter, column) + layout.pixel() * 0.20D;
            final double y = layout.y(lowestRow) + layout.pixel();
            length = Math.min(length, TEXT_BOTTOM + 0.2D - y);
            if (length <= 0.0D) {
                continue;
            }
            // A 0.6-pixel wide trail plus a bead 1.1 pixels square at its end; the bead glows
            // hotter (1.4) for the first 25 ticks after the letter finished.
            brush.rect(x, y, x + layout.pixel() * 0.6D, y + length, 0.90F * settle, 1.0F);
            final double beadHalf = layout.pixel() * 0.55D;
            final double beadX = x + layout.pixel() * 0.30D;
            brush.rect(beadX - beadHalf, y + length - beadHalf, beadX + beadHalf, y + length + beadHalf,
                    0.95F * settle, ticksSince < 25.0F ? 1.4F : 1.0F);
        }
    }

    /** An expanding square frame and burst around the name when the target is found. */
    private static void paintFlash(final Brush brush, final Prepared prepared) {
        // flash counts down from one, so elapsed rises from zero; nothing is drawn once it reaches
        // zero.
        final float flash = prepared.flash();
        if (flash <= 0.0F) {
            return;
        }
        final float elapsed = 1.0F - flash;
        // The frame's half-size grows from 0.35 and is capped at 2.6; since 0.35 + 2.9 = 3.25 at
        // the end, the cap is hit near the end of the flash.
        final double half = Math.min(2.6D, 0.35D + 2.9D * easeOut(elapsed));
        // Alpha falls faster than flash itself: at flash 0.5 it is 0.9 × 0.5^1.4 ≈ 0.34.
        final float alpha = 0.9F * (float) Math.pow(flash, 1.4D);
        final double thickness = 0.12D;
        // Four bars 0.24 thick form the square frame around NAME_ANCHOR, all at heat 1.6.
        brush.rect(NAME_ANCHOR - half, -half - thickness, NAME_ANCHOR + half, -half + thickness, alpha, 1.6F);
        brush.rect(NAME_ANCHOR - half, half - thickness, NAME_ANCHOR + half, half + thickness, alpha, 1.6F);
        brush.rect(NAME_ANCHOR - half - thickness, -half, NAME_ANCHOR - half + thickness, half, alpha, 1.6F);
        brush.rect(NAME_ANCHOR + half - thickness, -half, NAME_ANCHOR + half + thickness, half, alpha, 1.6F);
        // A filled square of half-size 0.5 to 1.7 at 70 % alpha and heat 2.2 forms the burst
        // inside the frame.
        final double pulse = 0.5D + 1.2D * elapsed;
        brush.rect(NAME_ANCHOR - pulse, -pulse, NAME_ANCHOR + pulse, pulse, alpha * 0.7F, 2.2F);
    }

    /** The name mirrored onto the outside of the cover. */
    private static void paintCover(final VertexConsumer consumer, final PoseStack poseStack,
                                   final Prepared prepared, final float time) {
        // The cover name appears only after searching and past the same 0.25 openness as the
        // pages, in the glow pass only.
        if (prepared.searching() || prepared.openness() <= 0.25F) {
            return;
        }
        final float spread = spread(time, prepared.openness());
        // coverShift follows the cover's offset as it swings; the mirror axis 5.45 − shift maps
        // the name centre 2.725 to 2.725 − shift on the cover.
        final double coverShift = Mth.m_14031_(spread) * (1.0D - Mth.m_14089_(spread));
        poseStack.m_85836_();
        intoModelSpace(poseStack, prepared);
        coverFrame(poseStack, spread);
        // The cover brush always glows, sits at COVER_LIFT outward, is mirrored, and draws at 85 %
        // strength.
        final Brush brush = new Brush(true, consumer, poseStack.m_85850_().m_252922_(),
                COVER_LIFT, 0.85F, true, TEXT_INNER + TEXT_OUTER - coverShift);
        paintName(brush, prepared, time, true);
        paintFlash(brush, prepared);
        poseStack.m_85849_();
    }

    /** Deterministic 0..1 hash for per-stroke jitter. */
    private static double wobble(int index) {
        // Sine-based hash: the fractional part of a scaled sine, in [0, 1); equal indices always
        // give the same value, so the jitter does not flicker.
        final double raw = Math.sin(index * 12.9898D) * 43758.5453D;
        return raw - Math.floor(raw);
    }

    /** Nib in world space: the centre of the pixel currently being written. */
    private static Vec3 nibWorld(final Prepared prepared, final float time) {
        // Null when there is no name, no pixels, or no pen position; callers then use the book's
        // spot instead.
        final String name = prepared.name();
        if (name.isEmpty()) {
            return null;
        }
        final Layout layout = Layout.of(name);
        if (layout.total() == 0) {
            return null;
        }
        // At least the first pixel, so before writing begins the nib waits at the start of the
        // name.
        final int settledCount = Math.max(1, layout.shown(prepared.written()));
        final int[] position = BloodScript.pixelAt(name, settledCount);
        if (position == null) {
            return null;
        }
        // The centre of the pen's pixel is resolved on the left page (side −1) at the same z as
        // the painted name.
        final double localX = layout.x(position[0], position[2]) + layout.pixel() / 2.0D;
        final double localY = layout.y(position[1]) + layout.pixel() / 2.0D;
        return pagePoint(prepared, time, -1, localX, localY, -(PAGE_FACE + INK_LIFT));
    }

    /**
     * A point raised above the target's interpolated position by 0.62 of the height value the
     * entity reports, used as the tether's end and the mist source.
     */
    private static Vec3 heart(final Entity target, final float partialTick) {
        return target.m_20318_(partialTick).m_82520_(0.0D, target.m_20206_() * 0.62D, 0.0D);
    }

    /** Where the tether starts: the book, easing over to the nib once the target is found. */
    private static Vec3 anchor(final Prepared prepared, final float time) {
        // A negative sinceFound means the target has not been found, so the tether leaves from the
        // book's centre.
        final Vec3 spot = prepared.spot();
        if (prepared.sinceFound() < 0.0F) {
            return spot;
        }
        final Vec3 nib = nibWorld(prepared, time);
        if (nib == null) {
            return spot;
        }
        // Over 6 ticks after the find, the start slides from the spot to the nib, with smooth
        // easing at both ends.
        return spot.m_165921_(nib, smooth(prepared.sinceFound() / 6.0F));
    }

    /** The book-to-target line: a wavering crimson ribbon, plus beads flowing
     *  along it once writing has begun. */
    private static void paintTether(final VertexConsumer consumer, final PoseStack poseStack,
                                    final ClientLevel level, final Prepared prepared,
                                    final Vec3 camera, final float time,
                                    final float partialTick) {
        // Draws nothing below 0.4 openness, while closing, or when the target is missing or
        // removed on this client.
        final BloodSentenceClientState.Book book = prepared.book();
        if (prepared.openness() < 0.40F || book.closing()) {
            return;
        }
        final Entity target = level.m_6815_(book.targetId());
        if (target == null || target.m_213877_()) {
            return;
        }

        final Vec3 start = anchor(prepared, time);
        final Vec3 end = heart(target, partialTick);
        final Vec3 toward = end.m_82546_(start);
        final double distance = toward.m_82553_();
        // Under 0.1 blocks apart there is no usable direction, so no ribbon is drawn.
        if (distance < 0.1D) {
            return;
        }
        // side and lift form two unit directions across the tether, used for a waver in two
        // planes.
        final Vec3 axis = toward.m_82490_(1.0D / distance);
        final Vec3 side = GlowRibbon.perpendicular(axis);
        final Vec3 lift = axis.m_82537_(side).m_82541_();
        // Waver grows with distance and is capped: 5 blocks gives 0.08 + 0.175 = 0.255, and from
        // about 9.1 blocks on it stays at 0.4.
        final double amplitude = Math.min(0.40D, 0.08D + distance * 0.035D);
        // Offsetting the phase by the caster id keeps tethers from different casters out of step.
        final double phase = time * 0.20D + book.casterId() * 1.7D;

        final Vec3[] points = new Vec3[TETHER_SEGMENTS + 1];
        final float[] taper = new float[points.length];
        // bow = sin(along × π) is zero at both ends, so the waver and the sag (at most 0.35
        // blocks, 0.05 per block of distance) leave the ends fixed at book and target.
        for (int index = 0; index <= TETHER_SEGMENTS; ++index) {
            final double along = index / (double) TETHER_SEGMENTS;
            final double bow = Math.sin(along * Math.PI);
            points[index] = start.m_82549_(toward.m_82490_(along))
                    .m_82549_(side.m_82490_(Math.sin(phase + along * 6.0D) * amplitude * bow))
                    .m_82549_(lift.m_82490_(Math.cos(phase * 1.27D + along * 4.2D) * amplitude * 0.6D * bow))
                    .m_82520_(0.0D, -Math.min(0.35D, distance * 0.05D) * bow, 0.0D);
            // The width taper runs from 0.3 at the book to 1.0 at the target.
            taper[index] = (float) (0.30D + 0.70D * Math.pow(along, 0.7D));
        }
        // The tether is at 30 % of openness before writing and reaches full openness when written
        // hits 1.
        final float life = prepared.openness() * (0.30F + 0.70F * prepared.written());

        poseStack.m_85836_();
        // Points are in world coordinates, so only the camera offset is applied.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        final Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Halo: the widest and dimmest strip.
        GlowRibbon.emitStrip(consumer, matrix, points, taper, 0.075F, 0.0F, 0.0F, false, camera,
                0.7F, 0.01F, 0.03F, 0.32F * life, GrimoireBookRenderer::inkVertex);
        // Body: a mid-width strip in brighter red.
        GlowRibbon.emitStrip(consumer, matrix, points, taper, 0.032F, 0.0F, 0.0F, false, camera,
                0.95F, 0.05F, 0.07F, 0.58F * life, GrimoireBookRenderer::inkVertex);
        // Core: a thin pale strip with the highest alpha.
        GlowRibbon.emitStrip(consumer, matrix, points, taper, 0.012F, 0.0F, 0.0F, false, camera,
                1.0F, 0.45F, 0.4F, 0.85F * life, GrimoireBookRenderer::inkVertex);

        // Beads flow along the tether only once writing has started.
        final float flow = smooth(prepared.written() * 4.0F);
        // flow reaches 1 when a quarter of the name is written, so beads fade in during the first
        // strokes.
        if (flow > 0.0F) {
            for (int bead = 0; bead < TETHER_BEADS; ++bead) {
                // Beads are spaced a fifth of the tether apart and advance with age; along = 1 −
                // fract(cycle), so they run from the target end toward the book. For example cycle
                // 2.3 gives along 0.7.
                final double cycle = prepared.age() * 0.065D + (bead / (double) TETHER_BEADS);
                final double along = 1.0D - (cycle - Math.floor(cycle));
                final Vec3 at = pointAlong(points, along);
                // The square root of the sine dims beads only near the ends and keeps them bright
                // along most of the tether.
                final float bright = flow * (float) Math.sqrt(Math.sin(along * Math.PI));
                final double size = 0.050D + 0.020D * Math.sin(cycle * 9.0D);
                // Each bead is a wide faint billboard under a small bright one; its size wobbles
                // between 0.03 and 0.07.
                ArcaneBillboard.draw(consumer, poseStack.m_85850_(), at, size * 2.4D, camera,
                        0.9F, 0.05F, 0.06F, 0.35F * bright);
                ArcaneBillboard.draw(consumer, poseStack.m_85850_(), at, size, camera,
                        1.0F, 0.45F, 0.40F, 0.90F * bright);
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Piecewise-linear lookup on the point array. With 11 points, fraction 0.55 scales to 5.5,
     * which lies halfway between points 5 and 6; fraction 1 gives index 9 with weight 1, the last
     * point, because index is capped at length − 2.
     */
    private static Vec3 pointAlong(final Vec3[] points, final double fraction) {
        final double scaled = Mth.m_14008_(fraction, 0.0D, 1.0D) * (points.length - 1);
        final int index = Math.min(points.length - 2, (int) scaled);
        return points[index].m_165921_(points[index + 1], scaled - index);
    }

    // ==========================================================================
    // Events
    // ==========================================================================

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Effects run once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        // Returns early without a level or a local player, and also when m_91104_ reports true.
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            return;
        }
        final long gameTime = level.m_46467_();
        final Collection<BloodSentenceClientState.Book> books =
                BloodSentenceClientState.activeBooks(gameTime);
        if (books.isEmpty()) {
            forget();
            return;
        }
        // Snapshots are taken at partial tick 1, so particle spots match the book's pose at the
        // end of this tick.
        final RandomSource random = level.f_46441_;
        final Vec3 viewer = minecraft.f_91074_.m_20182_();
        final float time = clock(gameTime, 1.0F);

        for (final BloodSentenceClientState.Book book : books) {
            final Prepared prepared = prepare(level, book, gameTime, 1.0F, time);
            // The distance check is against the player's position, not the camera used by the
            // render pass.
            if (prepared == null || viewer.m_82557_(prepared.spot()) > RENDER_RANGE_SQR) {
                continue;
            }
            final int id = book.casterId();
            final Vec3 spot = prepared.spot();

            // A closing book gets one burst: CLOSED.add is false on later ticks, so they skip it.
            // A sealed close gives mist and a few drops, a cancelled one a wider spray of drops;
            // either way the later effects are skipped.
            if (book.closing()) {
                if (!CLOSED.add(id)) {
                    continue;
                }
                if (book.sealed()) {
                    burst(level, random, ModParticles.BLOOD_MIST.get(), spot, 14, 0.5D, 0.05D, 0.03D);
                    burst(level, random, ModParticles.BLOOD_DROP.get(), spot, 8, 0.5D, 0.08D, 0.04D);
                } else {
                    burst(level, random, ModParticles.BLOOD_DROP.get(), spot, 18, 0.6D, 0.16D, 0.08D);
                }
                continue;
            }

            // While the book rises, mist streams from the caster's chest into it.
            if (prepared.age() < 14.0F) {
                // While the book is younger than 14 ticks, two mist particles per tick leave from
                // 0.35 forward and 1.2 up from the caster, moving at 0.22 toward the book's spot.
                final Entity caster = level.m_6815_(id);
                if (caster != null) {
                    final Vec3 forward = Vec3.m_82498_(0.0F, prepared.yaw());
                    final Vec3 chest = caster.m_20182_().m_82549_(forward.m_82490_(0.35D)).m_82520_(0.0D, 1.2D, 0.0D);
                    final Vec3 pull = spot.m_82546_(chest).m_82541_().m_82490_(0.22D);
                    for (int i = 0; i < 2; ++i) {
                        level.m_7106_(ModParticles.BLOOD_MIST.get(),
                                chest.f_82479_ + (random.m_188500_() - 0.5D) * 0.4D,
                                chest.f_82480_ + (random.m_188500_() - 0.5D) * 0.4D,
                                chest.f_82481_ + (random.m_188500_() - 0.5D) * 0.4D,
                                pull.f_82479_ + (random.m_188500_() - 0.5D) * 0.03D,
                                pull.f_82480_ + (random.m_188500_() - 0.5D) * 0.03D,
                                pull.f_82481_ + (random.m_188500_() - 0.5D) * 0.03D);
                    }
                }
            }

            final boolean searching = prepared.searching();
            final int page = prepared.pageIndex();
            // put returns the page stored last tick, so the first tick for a caster only records
            // and plays nothing.
            final Integer last = LAST_PAGE.put(id, page);
            if (searching && last != null && last != page) {
                // At high riffle speed only every other page turn makes a sound.
                final float speed = prepared.speed();
                // Above 0.45 speed, turns onto even pages are silent, which halves the sound rate.
                final boolean thinned = speed > 0.45F && (page & 1) == 0;
                if (!thinned) {
                    // Pitch rises with riffle speed.
                    final float pitch = 0.45F + 0.55F * Math.min(1.0F, speed / 0.62F);
                    // Speed 0.31 gives pitch 0.45 + 0.55 × 0.5 = 0.725; at 0.62 or more it stays
                    // at 1.0, with up to 0.06 random variation added.
                    level.m_7785_(spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_11713_,
                            SoundSource.PLAYERS, 0.85F, pitch + random.m_188501_() * 0.06F, false);
                }
            }
            if (searching) {
                // Drops per tick grow with riffle speed: speed 0.62 gives 5 and 0.31 gives
                // round(2.5) = 3.
                final int drops = Math.round(prepared.speed() / 0.62F * 5.0F);
                for (int drop = 0; drop < drops; ++drop) {
                    // Each drop appears at a random spot on a random page face, spanning model x
                    // 0.5..4.5 and y −3..3, then rises slightly with small sideways jitter.
                    final int side = random.m_188499_() ? 1 : -1;
                    final Vec3 at = pagePoint(prepared, time, side,
                            0.5D + random.m_188500_() * 4.0D,
                            -3.0D + random.m_188500_() * 6.0D,
                            side * PAGE_FACE);
                    level.m_7106_(ModParticles.BLOOD_DROP.get(), at.f_82479_, at.f_82480_, at.f_82481_,
                            (random.m_188500_() - 0.5D) * 0.08D, 0.02D,
                            (random.m_188500_() - 0.5D) * 0.08D);
                }
                // While searching, the settle, nib and target effects below do not run.
                continue;
            }

            // The first tick after searching ends fires the settle sounds and a burst at the left
            // page centre, 0.4 units in front of it; SETTLED keeps it from repeating.
            if (SETTLED.add(id)) {
                level.m_7785_(spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_11714_,
                        SoundSource.PLAYERS, 1.1F, 0.45F, false);
                level.m_7785_(spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_11736_,
                        SoundSource.PLAYERS, 0.35F, 0.45F, false);
                final Vec3 pageCentre = pagePoint(prepared, time, -1, NAME_ANCHOR, 0.0D, -0.4D);
                burst(level, random, ModParticles.BLOOD_MIST.get(), pageCentre, 10, 0.3D, 0.05D, 0.02D);
                burst(level, random, ModParticles.BLOOD_DROP.get(), pageCentre, 6, 0.3D, 0.08D, 0.03D);
            }

            // Effects below start only once writing has begun.
            if (prepared.written() <= 0.0F) {
                continue;
            }
            final Vec3 nib = nibWorld(prepared, time);

            // The nib drips while it writes.
            if (prepared.written() < 1.0F && nib != null && (gameTime & 1L) == 0L) {
                // Only on even game ticks, for a drip every other tick while writing.
                level.m_7106_(ModParticles.BLOOD_DROP.get(), nib.f_82479_, nib.f_82480_, nib.f_82481_,
                        (random.m_188500_() - 0.5D) * 0.03D, -0.01D, (random.m_188500_() - 0.5D) * 0.03D);
            }

            // Mist is drawn from the target toward the nib.
            final Entity target = level.m_6815_(book.targetId());
            if (target == null || target.m_213877_()) {
                continue;
            }

            // Mist drifts from around the target toward the nib, or the book's spot if there is no
            // nib, at 0.26 per tick; when the two nearly coincide no mist is spawned.
            final Vec3 heart = heart(target, 1.0F);
            final Vec3 streamTo = nib != null ? nib : spot;
            final Vec3 drift = streamTo.m_82546_(heart);
            if (drift.m_82556_() > 0.01D) {
                final Vec3 flow = drift.m_82541_().m_82490_(0.26D);
                for (int i = 0; i < 2; ++i) {
                    level.m_7106_(ModParticles.BLOOD_MIST.get(),
                            heart.f_82479_ + (random.m_188500_() - 0.5D) * 0.5D,
                            heart.f_82480_ + (random.m_188500_() - 0.5D) * 0.6D,
                            heart.f_82481_ + (random.m_188500_() - 0.5D) * 0.5D,
                            flow.f_82479_ + (random.m_188500_() - 0.5D) * 0.03D,
                            flow.f_82480_ + (random.m_188500_() - 0.5D) * 0.03D,
                            flow.f_82481_ + (random.m_188500_() - 0.5D) * 0.03D);
                }
            }
        }

        // Drops state for casters that no longer have an active book, so a later book by the same
        // caster starts fresh. The three sets are keyed by caster id, so books sharing a caster
        // share this state.
        LAST_PAGE.keySet().removeIf(caster -> books.stream().noneMatch(book -> book.casterId() == caster));
        SETTLED.removeIf(caster -> books.stream().noneMatch(book -> book.casterId() == caster));
        CLOSED.removeIf(caster -> books.stream().noneMatch(book -> book.casterId() == caster));
    }

    /**
     * Spawns count particles in a cube spread wide around at, with horizontal velocity within
     * ±drift and vertical velocity lift ± drift / 2.
     */
    private static void burst(final ClientLevel level, final RandomSource random,
                              final ParticleOptions particle,
                              final Vec3 at, final int count, final double spread, final double drift,
                              final double lift) {
        for (int i = 0; i < count; ++i) {
            level.m_7106_(particle,
                    at.f_82479_ + (random.m_188500_() - 0.5D) * spread,
                    at.f_82480_ + (random.m_188500_() - 0.5D) * spread,
                    at.f_82481_ + (random.m_188500_() - 0.5D) * spread,
                    (random.m_188500_() - 0.5D) * drift * 2.0D,
                    lift + (random.m_188500_() - 0.5D) * drift,
                    (random.m_188500_() - 0.5D) * drift * 2.0D);
        }
    }

}

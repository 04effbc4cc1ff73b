// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.joml.Matrix4f;

/**
 * The integrated client: one level mirroring the server level, the local player, options, GUI
 * and the buffers frames are recorded into. Work handed to {@link #execute} runs on the next tick.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    /** level. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** gameRenderer. */
    public final GameRenderer f_91063_;
    /** options. */
    public final Options f_91066_ = new Options();
    /** gameMode. */
    public MultiPlayerGameMode f_91072_;
    /** font. */
    public final Font f_91062_ = new Font();
    /** screen. */
    public Screen f_91080_;
    /** timer. */
    private final Timer f_90991_ = new Timer();
    /** realPartialTick (Forge): the partial tick of the frame being drawn. */
    private float realPartialTick;
    private boolean paused;
    private final Camera camera = new Camera();
    private final Window window = new Window(427, 240);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ParticleEngine particleEngine = new ParticleEngine();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** True while the client tick runs: the work it runs is on the client's main thread. */
    private boolean onClientThread;
    private ResourceManager resourceManager;
    private long ticks;
    private double lastFrameTime;

    private Minecraft() {
        this.f_91063_ = new GameRenderer(camera);
        this.entityRenderDispatcher = new EntityRenderDispatcher(camera, entityModels, itemRenderer, itemInHandRenderer, modelManager);
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * host: joins the integrated client to a server level as the given server player: a
     * ClientLevel mirroring that level and a LocalPlayer mirroring that player.
     */
    public void join(Level serverLevel, Player serverPlayer, ResourceManager resources) {
        this.resourceManager = resources;
        this.f_91080_ = null;
        this.paused = false;
        this.f_91073_ = new ClientLevel(serverLevel, particleEngine);
        this.f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        this.f_91073_.setLocalPlayer(f_91074_);
        this.f_91072_ = new MultiPlayerGameMode(this);
    }

    /** host: leaves the level (posts ClientPlayerNetworkEvent.LoggingOut first). */
    public void leave() {
        if (f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91072_, f_91074_));
        }
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
        particleEngine.clear();
    }

    /** isSameThread: whether the caller runs on the client's main thread (inside its queued work). */
    public boolean m_18695_() {
        // True only inside queued work, so render and tick events see false; Minecraft compares
        // the caller's thread with the client thread.
        return onClientThread;
    }

    /** Queues work for the next client tick. */
    @Override
    public void execute(Runnable task) {
        // Always queued, even from the client thread; Minecraft runs the task at once when called
        // on its own thread outside queued work.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * host: one client tick: the queued work, ClientTickEvent START, the local player's mirror
     * and movement input, the particles, then ClientTickEvent END.
     */
    public void tick() {
        List<Runnable> work;
        synchronized (tasks) {
            work = new ArrayList<>(tasks);
            tasks.clear();
        }
        onClientThread = true;
        try {
            for (Runnable task : work) {
                task.run();
            }
        } finally {
            onClientThread = false;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (!paused && f_91073_ != null) {
            if (f_91074_ != null) {
                f_91074_.clientTick();
            }
            particleEngine.tick();
        }
        ticks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * host: draws one frame into the recording buffers: RenderTickEvent START, each entity of the
     * level through its renderer, the RenderLevelStageEvent stages, the GUI overlays, RenderTickEvent END.
     */
    public void renderFrame(float partialTick) {
        double now = ticks + partialTick;
        f_90991_.tickDelta = (float) Math.max(0.0, now - lastFrameTime);
        lastFrameTime = now;
        f_90991_.f_92518_ = partialTick;
        realPartialTick = partialTick;
        renderBuffers.m_110104_().clearRecorded();
        net.minecraft.client.renderer.RenderType.clearDrawn();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        if (f_91073_ != null && f_91074_ != null) {
            camera.setup(f_91074_, !f_91066_.m_92176_().m_90612_(), partialTick);
            renderLevel(partialTick);
            renderGui(partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private void renderLevel(float partialTick) {
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        PoseStack poseStack = new PoseStack();
        Matrix4f projection = new Matrix4f();
        Frustum frustum = new Frustum();
        Vec3 eye = camera.m_90583_();
        for (Entity entity : f_91073_.m_104735_()) {
            if (entity == f_91074_ && !camera.m_90594_()) {
                continue;
            }
            EntityRenderer<? super Entity> renderer = entityRenderDispatcher.m_114382_(entity);
            if (renderer == null) {
                continue;
            }
            Vec3 at = entity.m_20318_(partialTick);
            poseStack.m_85836_();
            poseStack.m_85837_(at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_, at.f_82481_ - eye.f_82481_);
            // Full brightness and no camera rotation here; Minecraft passes each entity's own
            // light and a rotated pose.
            renderer.m_7392_(entity, entity.m_146908_(), partialTick, poseStack, buffers, 0xF000F0);
            poseStack.m_85849_();
        }
        particleEngine.render(poseStack, buffers, camera, partialTick);
        // Only this stage is posted; Forge also posts the sky, block layer, particle and weather
        // stages.
        postStage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, projection, partialTick, frustum);
        buffers.m_109911_();
    }

    private void postStage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projection,
                           float partialTick, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projection, (int) ticks,
                partialTick, camera, frustum));
    }

    /** host: the GuiGraphics of the last frame: what its HUD overlays and open screen drew. */
    public GuiGraphics lastGui() {
        return lastGui;
    }

    private GuiGraphics lastGui;

    private void renderGui(float partialTick) {
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        lastGui = graphics;
        if (!f_91066_.f_92062_) {
            GuiOverlayManager.render(this, graphics, partialTick);
        }
        if (f_91080_ != null) {
            f_91080_.renderWithEvents(graphics, 0, 0, partialTick);
        }
        graphics.m_280262_();
    }

    /**
     * host: a mouse click (button 0 left, 1 right): with a screen open, ScreenEvent.MouseButtonPressed.Pre;
     * otherwise InputEvent.InteractionKeyMappingTriggered for attack or use (main hand). Returns
     * whether the click went through (the event was not cancelled).
     */
    public boolean clickMouse(double mouseX, double mouseY, int button) {
        if (f_91080_ != null) {
            return !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(f_91080_, mouseX, mouseY, button));
        }
        KeyMapping mapping = button == 0 ? f_91066_.keyAttack : f_91066_.keyUse;
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, mapping, InteractionHand.MAIN_HAND));
    }

    /** host: a mouse drag on the open screen (ScreenEvent.MouseDragged.Pre); returns whether it went through. */
    public boolean dragMouse(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return f_91080_ == null || !MinecraftForge.EVENT_BUS.post(
                new ScreenEvent.MouseDragged.Pre(f_91080_, mouseX, mouseY, button, dragX, dragY));
    }

    /** isPaused. */
    public boolean m_91104_() {
        return paused;
    }

    /** setScreen: opens a screen (null closes it), posting ScreenEvent.Init. */
    public void m_91152_(Screen screen) {
        // The old screen is not told it closes; Minecraft calls its removed() and Forge posts
        // ScreenEvent.Opening, which can cancel or swap the screen.
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager. */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getCameraEntity: the local player. */
    public Entity m_91288_() {
        // Always the local player; Minecraft's can be another entity, such as one a spectator
        // views through.
        return f_91074_;
    }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getFrameTime: the partial tick of the current frame. */
    public float m_91296_() {
        return f_90991_.f_92518_;
    }

    /** getDeltaFrameTime: ticks since the last frame. */
    public float m_91297_() {
        return f_90991_.tickDelta;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** host: the particle engine (particles live here). */
    public ParticleEngine particleEngine() {
        return particleEngine;
    }

    /** host: the camera the frames are drawn from. */
    public Camera camera() {
        return camera;
    }
}

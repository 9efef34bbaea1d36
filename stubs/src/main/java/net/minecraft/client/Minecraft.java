// Stand-in for Minecraft's client: a GLFW window, a client level mirroring the integrated server, ticks and frames, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Runs client ticks and frames on one thread over the given server: each tick steps the server,
 * refreshes the client's mirror and ticks the client entities, and each frame posts the viewport,
 * level-stage and GUI events into an offscreen target, then copies it to the window. Minecraft
 * instead runs its integrated server on its own thread.
 */
public class Minecraft {
    /**
     * Fixed to false here, while Minecraft sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final File gameDirectory = new File(".");
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final MinecraftServer server;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MultiBufferSource.BufferSource guiBuffers = MultiBufferSource.immediate(new com.mojang.blaze3d.vertex.ByteBufferBuilder(1 << 16));
    private BlockRenderDispatcher blockRenderer;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    private int clientTicks, frames;
    // What the last frame used, for status().
    private Map<String, Integer> lastVertices = new TreeMap<>();
    private float fogR, fogG, fogB, fogNear, fogFar, camYaw, camPitch, camRoll;
    private double fov;

    private Minecraft(MinecraftServer server) {
        instance = this;
        this.server = server;
        this.window = new Window(854, 480, "Apex Arcana (stand-in client)");
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft getInstance() { return instance; }

    /** Stand-in: opens the window over the server and joins its world as runClient does, without the loop (tests drive runTicks). */
    public static Minecraft open(MinecraftServer server) {
        Minecraft mc = new Minecraft(server);
        // The client's registrations, unless the loader has fired them already.
        if (EntityRenderersEvent.PROVIDERS.isEmpty()) net.minecraft.server.Main.modBus().post(new EntityRenderersEvent.RegisterRenderers());
        if (RegisterShadersEvent.SHADERS.isEmpty())
            net.minecraft.server.Main.modBus().post(new RegisterShadersEvent(net.minecraft.server.packs.resources.ResourceProvider.CLASSPATH));
        mc.mirror();
        return mc;
    }

    /** The client start: opens the window over the given server and runs until stopped or the window closes. */
    public static void runClient(MinecraftServer server) {
        Minecraft mc = open(server);
        boolean probe = Boolean.getBoolean("evdalix.probe");
        LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) {
            }
            if (!probe) console.add("/stop");
        }, "Client console");
        reader.setDaemon(true);
        reader.start();
        try {
            // Outside probe mode the loop only draws a frame about every 33 ms, so the world moves
            // only when a tick step command is typed, whereas Minecraft ticks twenty times a
            // second.
            while (mc.running && !mc.window.shouldClose()) {
                for (String line; mc.running && (line = console.poll()) != null; ) mc.command(line.trim());
                if (!mc.running) break;
                if (probe) mc.runTicks(1);
                else {
                    mc.frame(1f);
                    Thread.sleep(33);
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            mc.window.close();
        }
    }

    /** A console line on the client: tick steps run client ticks (which drive the server), the rest goes to the console. */
    private void command(String line) {
        if (line.isEmpty()) return;
        String[] w = line.replaceFirst("^/", "").split("\\s+");
        if (w[0].equals("stop")) { net.minecraft.server.Main.command(line); stop(); return; }
        if (w[0].equals("tick") && w.length >= 2 && w[1].equals("step")) {
            int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
            runTicks(n);
            MinecraftServer.OUT.accept("Stepping " + n + " tick(s)");
            return;
        }
        net.minecraft.server.Main.command(line);
        mirror();
    }

    /** Runs n client ticks, each with one server tick and one frame. */
    public void runTicks(int n) {
        for (int i = 0; i < n && running; i++) {
            tick();
            // Frames are always drawn at partial tick 1, so interpolated positions land on the
            // current tick, while Minecraft passes the part of a tick that has elapsed.
            frame(1f);
        }
    }

    private void tick() {
        // The server ticks here, on the client's thread and in lockstep, one server tick for each
        // client tick.
        server.tickServer();
        mirror();
        clientTicks++;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            levelRenderer.tick();
            level.tickTime();
            for (Entity e : new ArrayList<>(level.entitiesForRendering())) {
                boolean ran = !NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled();
                if (ran) {
                    e.setOldPosAndRot();
                    e.tick();
                }
                connection.follow(e);
            }
            level.dropRemoved();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client's view of the server: made for the server's first player. */
    private void mirror() {
        if (connection == null) {
            if (server.getPlayerList().getPlayers().isEmpty()) return;
            connection = new ClientPacketListener(this, server.getPlayerList().getPlayers().get(0));
        }
        connection.sync();
    }

    // ---- one frame -----------------------------------------------------------------------------------------------

    private void frame(float partial) {
        frames++;
        RenderType.VERTICES.clear();
        DeltaTracker delta = DeltaTracker.of(partial);
        int w = mainRenderTarget.width, h = mainRenderTarget.height;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainRenderTarget.frameBufferId);
        GL11.glViewport(0, 0, w, h);
        if (level != null && player != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(player, partial);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(gameRenderer, camera, partial, camera.getYRot(), camera.getXRot(), 0f));
            camera.setRotation(angles.getYaw(), angles.getPitch());
            camYaw = angles.getYaw(); camPitch = angles.getPitch(); camRoll = angles.getRoll();
            fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(gameRenderer, camera, partial, options.fov().get())).getFOV();

            float[] sky = skyColour(partial);
            var colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partial, gameRenderer, sky[0], sky[1], sky[2]));
            fogR = colour.getRed(); fogG = colour.getGreen(); fogB = colour.getBlue();
            float far = gameRenderer.getRenderDistance();
            float near = far - Mth.clamp(far / 10f, 4f, 64f);
            var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(gameRenderer, camera, partial, near, far));
            fogNear = fog.isCanceled() ? fog.getNearPlaneDistance() : near;
            fogFar = fog.isCanceled() ? fog.getFarPlaneDistance() : far;
            GL11.glClearColor(fogR, fogG, fogB, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), w / (float) h, 0.05f, far * 4f);
            Matrix4f modelView = new Matrix4f().rotationZ((float) Math.toRadians(camRoll))
                    .rotateX((float) Math.toRadians(camPitch)).rotateY((float) Math.toRadians(camYaw + 180f));
            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
            RenderSystem.getModelViewStack().identity().mul(modelView);
            RenderSystem.applyModelViewMatrix();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, partial);
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(modelView), new Matrix4f(projection), delta, camera));
            }
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 21000f), VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.getModelViewStack().identity().translate(0f, 0f, -11000f);
            RenderSystem.applyModelViewMatrix();
            // Only RenderGuiEvent.Post is posted and no HUD is drawn, while Minecraft posts Pre,
            // draws its HUD and then posts Post.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(this, guiBuffers), delta));
            guiBuffers.endBatch();
        } else {
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        lastVertices = new TreeMap<>(RenderType.VERTICES);
        if (mainRenderTarget.frameBufferId != 0) {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainRenderTarget.frameBufferId);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, window.getWidth(), window.getHeight(), GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        window.updateDisplay();
    }

    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** Draws every entity but the camera's with its registered renderer (a box renderer when none); living ones post RenderLivingEvent.Pre. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(Camera camera, float partial) {
        Vec3 eye = camera.getPosition();
        PoseStack pose = new PoseStack();
        for (Entity e : new ArrayList<>(level.entitiesForRendering())) {
            // The camera's entity is always skipped and nothing is culled, while Minecraft draws
            // that entity in third person and culls entities out of view.
            if (e == camera.getEntity()) continue;
            EntityRenderer renderer = renderers.computeIfAbsent(e.getType(), t -> {
                EntityRendererProvider<?> p = EntityRenderersEvent.PROVIDERS.get(t);
                return p != null ? p.create(new EntityRendererProvider.Context()) : new EntityRenderer<>(new EntityRendererProvider.Context());
            });
            pose.pushPose();
            pose.translate(Mth.lerp(partial, e.xo, e.getX()) - eye.x, Mth.lerp(partial, e.yo, e.getY()) - eye.y, Mth.lerp(partial, e.zo, e.getZ()) - eye.z);
            float yaw = Mth.lerp(partial, e.yRotO, e.getYRot());
            // Every entity is drawn at full light, while Minecraft reads the block and sky light
            // at the entity.
            int light = 0xF000F0;
            if (!(e instanceof LivingEntity living)
                    || !NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(living, renderer, partial, pose, renderBuffers.bufferSource(), light)).isCanceled())
                renderer.render(e, yaw, partial, pose, renderBuffers.bufferSource(), light);
            pose.popPose();
        }
        renderBuffers.bufferSource().endBatch();
    }

    /** The sky colour the fog starts from: blue by day, dark at night, dull red in a dimension without sky. */
    private float[] skyColour(float partial) {
        // These are fixed colours scaled by the sun angle, while Minecraft takes the fog colour
        // from the biome and weather.
        if (level.dimension() == Level.NETHER) return new float[] {0.2f, 0.03f, 0.03f};
        float day = Mth.clamp(Mth.cos(level.getSunAngle(partial)) * 2f + 0.5f, 0f, 1f);
        return new float[] {0.62f * day, 0.76f * day, 1f * day};
    }

    /** The console's /status on a client: adds the running client's last frame. */
    public static void status(java.util.function.Consumer<String> out) {
        if (instance != null) out.accept(instance.status());
    }

    /** The last frame as the console's /status shows it on a client. */
    public String status() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "client: tick %d, frame %d%n", clientTicks, frames));
        sb.append(String.format(Locale.ROOT, "camera: yaw %.1f pitch %.1f roll %.2f fov %.1f%n", camYaw, camPitch, camRoll, fov));
        sb.append(String.format(Locale.ROOT, "fog: colour (%.3f, %.3f, %.3f) near %.1f far %.1f%n", fogR, fogG, fogB, fogNear, fogFar));
        sb.append("vertices:");
        if (lastVertices.isEmpty()) sb.append(" none");
        lastVertices.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        sb.append(String.format(Locale.ROOT, "%nparticles: %d", particleEngine.countParticles()));
        particleEngine.countByType().forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        if (player != null) {
            sb.append(String.format(Locale.ROOT, "%nlocal player: input %s; effects", player.input));
            if (player.getActiveEffects().isEmpty()) sb.append(" none");
            player.getActiveEffects().forEach(e -> sb.append(' ').append(e.getEffect().getRegisteredName()).append('(').append(e.getAmplifier()).append(',').append(e.getDuration()).append("t)"));
        }
        if (level != null) sb.append(String.format(Locale.ROOT, "%nclient level: %s, %d entities", level.dimension().location(), level.getEntityCount()));
        sb.append(String.format(Locale.ROOT, "%nsounds played: %s", soundManager.played.isEmpty() ? "none" : soundManager.played));
        return sb.toString();
    }

    // ---- what the mod reads --------------------------------------------------------------------------------------

    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public IntegratedServer getSingleplayerServer() { return server instanceof IntegratedServer s ? s : null; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public BlockRenderDispatcher getBlockRenderer() {
        if (blockRenderer == null) blockRenderer = new BlockRenderDispatcher();
        return blockRenderer;
    }
    /**
     * Never paused, unlike Minecraft, which pauses a single-player game while a pausing screen is
     * open.
     */
    public boolean isPaused() { return false; }
    public boolean isWindowActive() { return window.isFocused(); }
    /**
     * Only stores the screen, while Minecraft's setScreen also removes the old screen and
     * initialises the new one.
     */
    public void setScreen(Screen screen) { this.screen = screen; }
    public void stop() { running = false; }
}

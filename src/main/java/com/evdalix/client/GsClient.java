/*
 * Hooks the mod's client-only drawing into the game. Setup runs on the mod bus during loading. It
 * gives each listed entity type a renderer that draws nothing, and it builds three shader
 * programs, handing each one to a callback in the class that uses it. Events runs on the game bus
 * while playing. Each frame it calls the level renderers in a fixed order, timing each with
 * GsWatchdog. It also passes fog, fog colour and camera-angle events to the effect classes, draws
 * the screen flash over the GUI, and clears movement input while the local player is pinned.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsHeartbeat;
import com.evdalix.GsWatchdog;
import com.evdalix.registry.GsEffects;
import com.evdalix.registry.GsEntities;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side wiring.
 */
public final class GsClient {
    /**
     * Private constructor; the class only holds the two nested subscriber classes.
     */
    private GsClient() {}

    /**
     * The MOD bus carries registration events fired while the game loads. Dist.CLIENT keeps this
     * class from being loaded on a dedicated server.
     */
    @EventBusSubscriber(modid = "evdalix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // None of these entities is drawn by an entity renderer.
            event.registerEntityRenderer((EntityType) GsEntities.SIGIL.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.SUN.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.BOLT.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.TREE.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.GATE.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.GAZE.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.ARENA.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.GRIP.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.CALDERA.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.RECKONING.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.COFFIN.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.ARSENAL.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.BLADE.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.PHOENIX.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.THUNDER_DRAGON.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.FULL_BLOOM.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.ICE_AGE.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.CRIMSON_THREADS.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.DIMENSION_CUT.get(), NoopRenderer::new);
            event.registerEntityRenderer((EntityType) GsEntities.STILLED_WORLD.get(), NoopRenderer::new);
            // A renderer is looked up per entity type, so an entity type added to GsEntities needs
            // its own line here as well.
            event.registerEntityRenderer((EntityType) GsEntities.GLACIER.get(), NoopRenderer::new);
        }

        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
            event.registerShader(
                new ShaderInstance(event.getResourceProvider(), EvdaLix.id("distort"),
                    DefaultVertexFormat.POSITION_TEX),
                Distortion::accept);

            // Stillness's full-screen compositor.
            event.registerShader(
                new ShaderInstance(event.getResourceProvider(), EvdaLix.id("still"),
                    DefaultVertexFormat.POSITION_TEX),
                StillnessScreen::accept);

            // This program is built for the POSITION vertex format, unlike the two above, so
            // geometry drawn with it must carry positions only, with no texture coordinates.
            event.registerShader(
                new ShaderInstance(event.getResourceProvider(), EvdaLix.id("still_crystal"),
                    DefaultVertexFormat.POSITION),
                StillnessRenderer::acceptCrystal);
        }
    }

    /**
     * No bus is named here, so these handlers are on the game bus and receive per-frame rendering
     * and input events.
     */
    @EventBusSubscriber(modid = "evdalix", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // This handler does no stage filtering, and RenderLevelStageEvent fires once for each
            // render stage, so every renderer below is called several times a frame and must pick
            // its own stage from the event. The long returned by start is passed to end together
            // with a label, which gives each renderer its own timing; t is reused for the next
            // one.
            long t = GsWatchdog.start();
            SigilRenderer.render(event);
            GsWatchdog.end("SigilRenderer", t);
            t = GsWatchdog.start();
            SunRenderer.render(event);
            GsWatchdog.end("SunRenderer", t);
            t = GsWatchdog.start();

            SkybreakRenderer.render(event);
            GsWatchdog.end("SkybreakRenderer", t);
            t = GsWatchdog.start();
            TreeRenderer.render(event);
            GsWatchdog.end("TreeRenderer", t);
            t = GsWatchdog.start();

            GateRenderer.render(event);
            GsWatchdog.end("GateRenderer", t);
            t = GsWatchdog.start();
            GazeRenderer.render(event);
            GsWatchdog.end("GazeRenderer", t);
            t = GsWatchdog.start();

            // GazeSwarm is timed apart from GazeRenderer, so the two costs are reported under
            // separate labels.
            GazeSwarm.render(event);
            GsWatchdog.end("GazeSwarm", t);
            t = GsWatchdog.start();
            ArenaRenderer.render(event);

            GsWatchdog.end("ArenaRenderer", t);
            t = GsWatchdog.start();
            GripRenderer.render(event);
            GsWatchdog.end("GripRenderer", t);
            t = GsWatchdog.start();

            FieldRenderer.render(event);
            GsWatchdog.end("FieldRenderer", t);
            t = GsWatchdog.start();
            ReckoningRenderer.render(event);
            GsWatchdog.end("ReckoningRenderer", t);
            t = GsWatchdog.start();

            CoffinRenderer.render(event);
            GsWatchdog.end("CoffinRenderer", t);
            t = GsWatchdog.start();
            ArsenalRenderer.render(event);
            GsWatchdog.end("ArsenalRenderer", t);
            t = GsWatchdog.start();

            PhoenixRenderer.render(event);
            GsWatchdog.end("PhoenixRenderer", t);
            t = GsWatchdog.start();
            DragonRenderer.render(event);
            GsWatchdog.end("DragonRenderer", t);
            t = GsWatchdog.start();

            BloomRenderer.render(event);
            GsWatchdog.end("BloomRenderer", t);
            t = GsWatchdog.start();
            IceAgeRenderer.render(event);
            GsWatchdog.end("IceAgeRenderer", t);
            t = GsWatchdog.start();

            ThreadsRenderer.render(event);
            GsWatchdog.end("ThreadsRenderer", t);
            t = GsWatchdog.start();
            CleaveRenderer.render(event);
            GsWatchdog.end("CleaveRenderer", t);
            t = GsWatchdog.start();

            // Call order is draw order within a stage: a renderer lower in this list draws after
            // those above it.
            StillnessRenderer.render(event);
            GsWatchdog.end("StillnessRenderer", t);
            t = GsWatchdog.start();
            GlacierRenderer.render(event);
            GsWatchdog.end("GlacierRenderer", t);
            t = GsWatchdog.start();

            // Distortion is called last, after every other renderer in the stage.
            Distortion.render(event);
            GsWatchdog.end("Distortion", t);
        }

        @SubscribeEvent
        public static void onFogColour(ViewportEvent.ComputeFogColor event) {
            // All three handlers receive the same event in turn. Whatever colour is left after
            // CleaveRenderer is the one used, so when two effects both set a colour, the later
            // call in this list wins.
            IceAgeRenderer.fogColour(event);
            ThreadsRenderer.fogColour(event);
            CleaveRenderer.fogColour(event);
        }

        @SubscribeEvent
        public static void onFog(ViewportEvent.RenderFog event) {
            // Same order as the colour handler, so the effect that wins the fog colour also gets
            // the last say on fog distance.
            IceAgeRenderer.fog(event);
            ThreadsRenderer.fog(event);
            CleaveRenderer.fog(event);
        }

        @SubscribeEvent
        public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
            // The glacier's shake is added on top of the angles the game computed.
            Quake.render(event);
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            // Called once per GUI frame, so the beat follows the client's frame rate and stops
            // whenever GUI rendering stops.
            GsHeartbeat.beat();

            // Fraction of the current game tick that has elapsed, used to interpolate between
            // ticks; for example 0.5 means halfway from one tick to the next.
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            ScreenFlash.render(event.getGuiGraphics(), partial);
        }

        /**
         * The movement freeze: zeroes the local player's movement input while pinned.
         */
        @SubscribeEvent
        public static void onMovementInput(MovementInputUpdateEvent event) {
            // Events for any entity other than the local player are left untouched.
            if (!(event.getEntity() instanceof LocalPlayer player)) {
                return;
            }
            if (!GsEffects.pinned(player)) {
                return;
            }

            // The Input has already been filled from the keys, and this handler changes it in
            // place. The impulses drive walking, while the key flags are read separately (jumping
            // starts a jump), so both have to be cleared. Sneaking is not touched here.
            Input input = event.getInput();
            input.forwardImpulse = 0.0F;
            input.leftImpulse = 0.0F;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
        }
    }
}

package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.entity.StillnessEntity;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Everything the Stilled World needs on the client, in one place.
 *
 * <p>While the camera is inside a stopped stillness field, the client holds
 * particles, the level renderer's tick counter, the day time and the rain,
 * mutes most sound sources, briefly swells the field of view and pulls the
 * fog colour toward grey. Held mobs are drawn without interpolation, and
 * held mobs with Gecko animations are frozen.
 *
 * <p>Particles and the renderer's tick counter are reached by reflection. If
 * those fields cannot be found, the matching effect turns itself off with a
 * single log line instead of crashing the game.
 *
 * <p>{@link #rainHeld} lets the rest of the client ask whether rain is being
 * held without looking at {@link StillnessEntity} itself.
 */
@EventBusSubscriber(modid = "evdalix", value = Dist.CLIENT)
public final class StillnessClient {
    private StillnessClient() {}

    /**
     * Sources silenced while the view is frozen. PLAYERS and VOICE are not in the set, so those
     * keep playing.
     */
    private static final Set<SoundSource> MUTED = EnumSet.of(
            SoundSource.HOSTILE, SoundSource.NEUTRAL, SoundSource.AMBIENT,
            SoundSource.WEATHER, SoundSource.BLOCKS, SoundSource.RECORDS, SoundSource.MUSIC);

    /** Whether the view is frozen while there was noticeable rain. */
    public static boolean rainHeld() {
        // heldRain is the rain level captured on entering, not the level's current value, which is
        // kept at 0 while frozen.
        return frozenView && heldRain > 0.2f;
    }

    private static boolean frozenView;
    private static long heldDayTime;
    private static int heldTicks;
    /**
     * Stays -1 outside a freeze. Every use tests for > 0, so when no rain was captured the level's
     * rain is left alone.
     */
    private static float heldRain = -1;

    // =====================================================================
    //  Particles — reflection, and the reason it is allowed to fail quietly
    // =====================================================================

    /** Particles taken out of the engine for the current tick, by render type. */
    private static final Map<ParticleRenderType, List<Particle>> STASH = new HashMap<>();

    private static Field particlesField;
    private static Field ticksField;
    // xo, yo, zo, x, y, z — previous and current, in exactly that order.
    private static Field[] particlePos;
    /**
     * Once set, these flags stay set. Every later call returns at once and the effect stays off.
     */
    private static boolean particlesBroken;
    private static boolean ticksBroken;

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Take every live particle out of the engine before it ticks, after
     * collapsing its previous position onto its current one, so it is neither
     * moved by the tick nor drawn between two positions.
     */
    private static void stashParticles(ParticleEngine engine) {
        if (particlesBroken) return;
        try {
            if (particlesField == null) {
                particlesField = field(ParticleEngine.class, "particles");
                // stashParticles relies on this order: indices 0–2 are written from 3–5.
                particlePos = new Field[] {
                        field(Particle.class, "xo"), field(Particle.class, "yo"), field(Particle.class, "zo"),
                        field(Particle.class, "x"), field(Particle.class, "y"), field(Particle.class, "z"),
                };
            }

            @SuppressWarnings("unchecked")
            Map<ParticleRenderType, Queue<Particle>> live = (Map<ParticleRenderType, Queue<Particle>>)
                    particlesField.get(engine);

            // Each tick starts with an empty stash; restoreParticles empties it as well.
            STASH.clear();
            for (var entry : live.entrySet()) {
                // Copy before clearing the engine's queue.
                List<Particle> held = new ArrayList<>(entry.getValue());
                for (Particle p : held) {
                    // Copying x into xo (and y, z) makes the previous and current positions equal,
                    // so the particle is drawn at one point whatever the partial tick.
                    particlePos[0].setDouble(p, particlePos[3].getDouble(p));
                    particlePos[1].setDouble(p, particlePos[4].getDouble(p));
                    particlePos[2].setDouble(p, particlePos[5].getDouble(p));
                }
                STASH.put(entry.getKey(), held);
                // The engine ticks only what is in its own queues, so emptying them is what keeps
                // these particles still.
                entry.getValue().clear();
            }
        } catch (Throwable failure) {
            // Any failure, such as a missing field or an unexpected map type, turns particle
            // holding off. The warning is logged only once, because later calls return early.
            particlesBroken = true;
            EvdaLix.LOGGER.warn("The Stilled World could not stop particles; they will keep moving", failure);
        }
    }

    private static void restoreParticles(ParticleEngine engine) {
        // A null particlesField means nothing was ever stashed.
        if (particlesBroken || particlesField == null) return;
        try {
            @SuppressWarnings("unchecked")
            Map<ParticleRenderType, Queue<Particle>> live = (Map<ParticleRenderType, Queue<Particle>>)
                    particlesField.get(engine);
            for (var entry : STASH.entrySet()) {
                // The map may have no queue for a render type by now, so one is created and the
                // stashed particles are kept. They go after any particles spawned during the tick.
                Queue<Particle> queue = live.computeIfAbsent(entry.getKey(), k -> new ArrayDeque<>());
                queue.addAll(entry.getValue());
            }
            STASH.clear();
        } catch (Throwable failure) {
            particlesBroken = true;
            EvdaLix.LOGGER.warn("The Stilled World could not put particles back", failure);
        }
    }

    // =====================================================================
    //  Renderer tick counter
    // =====================================================================

    private static int readTicks(LevelRenderer renderer, int fallback) {
        // When the field is unreachable, the caller's fallback is returned. For the tick path that
        // is heldTicks, so the counter keeps its last value.
        if (ticksBroken) return fallback;
        try {
            if (ticksField == null) ticksField = field(LevelRenderer.class, "ticks");
            return ticksField.getInt(renderer);
        } catch (Throwable failure) {
            ticksBroken = true;
            return fallback;
        }
    }

    private static void writeTicks(LevelRenderer renderer, int value) {
        // Writes nothing until readTicks has found the field. Failures here are silent, unlike the
        // particle ones.
        if (!ticksBroken && ticksField != null) {
            try {
                ticksField.setInt(renderer, value);
            } catch (Throwable failure) {
                ticksBroken = true;
            }
        }
    }

    // =====================================================================
    //  The poll
    // =====================================================================

    private static StillnessEntity viewField(ClientLevel level, Vec3 eye) {
        // Returns before scanning any entity unless GsPresence.any(GsPresence.STILL) holds.
        if (!GsPresence.any(GsPresence.STILL)) return null;
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof StillnessEntity field)) continue;
            float t = field.age(0);
            if (!StillnessEntity.stopped(t)) continue;
            // The distance is measured from one block above the field's position. The first
            // stopped field whose front reaches past the eye wins.
            if (eye.distanceTo(field.position().add(0, 1, 0)) < StillnessEntity.front(t)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Both ticks: particles and the tick counter are taken at the start of a
     * client tick and put back at its end.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) { clientTick(true); }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) { clientTick(false); }

    private static void clientTick(boolean start) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, the flag is dropped so every listener early-outs again.
        if (level == null) {
            frozenView = false;
            return;
        }

        if (start) {
            Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
            boolean was = frozenView;
            frozenView = viewField(level, eye) != null;

            // enter runs before the stash below, so day time, rain and the tick counter are
            // captured before this tick changes them.
            if (frozenView && !was) enter(mc, level);
            else if (!frozenView && was) leave(level);

            if (frozenView) {
                // Keep the engine from ticking any particle this tick.
                stashParticles(mc.particleEngine);
                // Remember the renderer's tick counter so it can be put back after the tick.
                heldTicks = readTicks(mc.levelRenderer, heldTicks);
            }
        } else if (frozenView) {
            // Particles come back at the end of the tick, so they are still drawn; only their
            // ticking is skipped.
            restoreParticles(mc.particleEngine);
            // Undo whatever the tick did to the counter, the day time and the rain.
            writeTicks(mc.levelRenderer, heldTicks);
            level.setDayTime(heldDayTime);
            // While frozen with rain, the level's rain is forced to 0 after every tick. leave
            // hands heldRain back.
            if (heldRain > 0) level.setRainLevel(0);
        }

        // This counts only at the end of a tick, so stillSince advances by one per client tick.
        if (!start && stillSince >= 0) stillSince++;
    }

    // =====================================================================
    //  Entering and leaving
    // =====================================================================

    private static float stillSince = -1;

    private static void enter(Minecraft mc, ClientLevel level) {
        heldDayTime = level.getDayTime();
        // Uses 0 as the fallback, so a failed read starts from 0 rather than an older value.
        heldTicks = readTicks(mc.levelRenderer, 0);
        heldRain = level.getRainLevel(1);
        // Starts the swell in onFov. A value of -1 turns it off.
        stillSince = 0;

        // stop ends sounds of these sources that are already playing; onSound only blocks new
        // ones.
        for (SoundSource source : MUTED) mc.getSoundManager().stop(null, source);
        mc.getMusicManager().stopPlaying();
    }

    private static void leave(ClientLevel level) {
        // Hand the rain back.
        if (heldRain > 0) level.setRainLevel(heldRain);
        // Back to -1, so rainHeld and the > 0 checks see no captured rain.
        heldRain = -1;
        stillSince = -1;
    }

    // =====================================================================
    //  Gecko — the same freeze written in their own clock's terms
    // =====================================================================

    /** Mobs whose Gecko animations are currently frozen. Drives thaw on release. */
    private static final Set<Integer> GECKO_HELD = new HashSet<>();

    /**
     * Per-tick update for one field: freezes the Gecko animations of the mobs
     * it holds while it is stopped, thaws the ones no longer held, and lets
     * the renderer forget the field once it is old enough.
     */
    public static void tick(StillnessEntity field) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // Stays empty unless the field is stopped, so a field that starts moving thaws everything
        // it held.
        Set<Integer> now = new HashSet<>();
        if (StillnessEntity.stopped(field.age(0))) {
            for (StillnessEntity.Held h : field.heldList()) now.add(h.id());
        }

        for (int id : now) {
            // add returns false for an id already held, so freeze runs once per hold. The id is
            // recorded even when the entity is not loaded or not living, and is not frozen later
            // while it stays in the set.
            if (GECKO_HELD.add(id) && level.getEntity(id) instanceof LivingEntity living) {
                GeckoStill.freeze(living);
            }
        }

        // Thaw whatever is no longer held, if it is still around to thaw.
        GECKO_HELD.removeIf(id -> {
            // Ids still held stay. Every other id is removed, and thawed first if the entity still
            // exists.
            if (now.contains(id)) return false;
            Entity e = level.getEntity(id);
            // Ids another stopped field holds stay too: that field's own tick keeps them.
            if (e instanceof LivingEntity living && StillnessEntity.held(living)) return false;
            if (e != null) GeckoStill.thaw(e);
            return true;
        });

        // From age 245 on, the renderer is told to forget the field on every tick.
        if (field.age(0) >= 245) StillnessRenderer.forget(field.getId());
    }

    /** Set while a held mob is being re-rendered, so that render is not intercepted again. */
    private static boolean rendering;

    /**
     * Pins a held mob's previous position and rotations to the current ones
     * so it does not interpolate, and re-renders it at a full partial tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        // rendering keeps the nested render call below from entering this branch again.
        if (!rendering && StillnessEntity.held(entity)) {
            // Both the xo and xOld positions and the previous rotations are pinned, so nothing is
            // interpolated between two poses.
            entity.xo = entity.getX();
            entity.yo = entity.getY();
            entity.zo = entity.getZ();
            entity.xOld = entity.getX();
            entity.yOld = entity.getY();
            entity.zOld = entity.getZ();
            entity.yRotO = entity.getYRot();
            entity.xRotO = entity.getXRot();
            entity.yBodyRotO = entity.yBodyRot;
            entity.yHeadRotO = entity.yHeadRot;

            // At a full partial tick the normal render already draws the current pose.
            if (event.getPartialTick() == 1.0F) return;

            // Cancelling drops the normal draw, so the mob is drawn once, at partial tick 1.
            event.setCanceled(true);
            rendering = true;
            try {
                event.getRenderer().render(entity, entity.getYRot(), 1.0F, event.getPoseStack(),
                        event.getMultiBufferSource(), event.getPackedLight());
            } finally {
                // Cleared in finally, so an exception in render does not leave later held mobs
                // drawn without pinning.
                rendering = false;
            }
        }
    }

    // =====================================================================
    //  Listeners — each early-outs when nothing is held
    // =====================================================================

    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        // Only new sounds reach here. Setting the sound to null keeps it from playing.
        if (!frozenView || event.getSound() == null) return;
        if (MUTED.contains(event.getSound().getSource())) event.setSound(null);
    }

    /**
     * The swell: the field of view narrows over three ticks after entering
     * the frozen view and eases back over the next thirty.
     */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (stillSince < 0) return;
        // Example: stillSince 1 with a partial tick of 0.5 gives t = 1.5, and in = 0.5 before
        // smoothing.
        float t = stillSince + (float) event.getPartialTick();
        // in rises from 0 to 1 over t 0–3, falls back to 0 by t 33, and stays 0 after that. At
        // full strength a FOV of 70 becomes 63.7.
        float in = t < 3 ? t / 3 : Math.max(0, 1 - (t - 3) / 30);
        // Smooth step, so it eases in and out.
        in = in * in * (3 - 2 * in);
        // 9% at full strength.
        event.setFOV(event.getFOV() * (1 - 0.09 * in));
    }

    /**
     * The world going grey: while the view is frozen, the fog colour is pulled
     * toward a cool grey of its own brightness.
     */
    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        if (!frozenView) return;
        // l is the plain mean of the three channels.
        float l = (event.getRed() + event.getGreen() + event.getBlue()) / 3;
        // Each channel moves three quarters of the way to its grey target.
        float k = 0.75f;
        event.setRed(Mth.lerp(k, event.getRed(), l * 0.78f));
        event.setGreen(Mth.lerp(k, event.getGreen(), l * 0.92f));
        // min keeps blue at 1 or below. Example: fog (0.6, 0.8, 1.0) has l = 0.8 and becomes about
        // (0.618, 0.752, 0.948).
        event.setBlue(Mth.lerp(k, event.getBlue(), Math.min(1, l * 1.10f + 0.05f)));
    }
}

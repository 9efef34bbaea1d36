package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ReckoningEntity;
import com.evdalix.entity.SigilEntity;
import com.evdalix.entity.SunEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The screen itself blinding.
 *
 * <p>One additive fullscreen quad drawn with {@code flash.png}, tinted by whichever source is
 * brightest right now: a sealing {@link SigilEntity}, a {@link ReckoningEntity} or a
 * {@link SunEntity}. Each source's strength falls off linearly with the distance to the camera.
 *
 * <p>Off when the config option is off, when no relevant entity is present at all, and while the
 * GUI is hidden.
 */
public final class ScreenFlash {

    private static final ResourceLocation FLASH = EvdaLix.id("textures/gui/flash.png");

    /** A sigil's seal flash: how many ticks it lasts and how bright it starts. */
    private static final float SIGIL_DURATION = 11f;
    private static final float SIGIL_PEAK = 0.85f;

    /** The Sun's flash after its corona: how many ticks it fades over and how bright it starts. */
    private static final float SUN_DURATION = 16f;
    private static final float SUN_PEAK = 1f;
    private static final float BURN_PEAK = 0.30f;

    private static final float RECKONING_PEAK = 1f;
    private static final float RECKONING_DURATION = 26f;
    /** The floor the Reckoning's wash holds after the strike, and the level of its standing glare. */
    private static final float RECKONING_GLARE = 0.22f;

    private ScreenFlash() {}

    /**
     * Per-frame entry point. The cheap checks run first, so the entity scan happens only when a
     * flash could actually show.
     */
    public static void render(GuiGraphics gui, float partialTick) {
        if (!GsConfig.CLIENT.screenFlash.get()) return;
        // Skips the scan over every rendered entity when no relevant entity exists at all.
        if (!GsPresence.anyAtAll()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.options.hideGui) return;

        // Distances are measured from the camera, not the player, so third-person views fade by
        // where the view actually is.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        float strength = 0f;
        // Tint used unless a brighter source sets its own.
        float g = 0.92f, b = 0.74f;

        // One scan; the brightest source wins and brings its tint.
        for (Entity e : level.entitiesForRendering()) {
            float add;
            if (e instanceof SigilEntity s) {
                add = fromSigil(s, eye, partialTick);
                // Strictly greater, so on a tie the first entity scanned keeps its tint.
                if (add > strength) {
                    strength = add;
                    g = s.perfect() ? 0.99f : 0.92f;
                    b = s.perfect() ? 1.00f : 0.74f;
                }
            } else if (e instanceof ReckoningEntity rk) {
                add = fromReckoning(rk, eye, partialTick);
                if (add > strength) { strength = add; g = 0.98f; b = 0.88f; }
            } else if (e instanceof SunEntity sun) {
                add = fromSun(sun, eye, partialTick);
                if (add > strength) {
                    strength = add;
                    // Stage 2 and later get the paler tint; earlier stages keep the warmer one.
                    boolean lit = sun.stage() >= 2;
                    g = lit ? 0.95f : 0.62f;
                    b = lit ? 0.86f : 0.24f;
                }
            }
        }

        // Below this the quad would be practically invisible, so it is not drawn at all.
        if (strength <= 0.004f) return;

        renderTexture(gui, strength, g, b);
    }

    private static void renderTexture(GuiGraphics gui, float alpha, float g, float b) {
        int w = gui.guiWidth(), h = gui.guiHeight();
        RenderSystem.enableBlend();
        // Additive blending: the texture, scaled by alpha, is added to what is on screen, so the
        // flash can only brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Alpha is capped at 1 even if a source ever reports more.
        RenderSystem.setShaderColor(1f, g, b, Math.min(1f, alpha));
        // The whole 256x256 texture stretched over the full screen.
        gui.blit(FLASH, 0, 0, w, h, 0f, 0f, 256, 256, 256, 256);
        // Restore the colour and blend state, or every GUI draw after this would be tinted and
        // additive.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Only stage 2 flashes. Strength fades linearly over 11 ticks. Example: age 5.5 at the source
     * gives 0.85 × 0.5 = 0.425, or ×1.15 ≈ 0.489 when perfect.
     */
    private static float fromSigil(SigilEntity s, Vec3 eye, float partial) {
        if (s.stage() != 2) return 0f;
        float age = s.stageAge() + partial;
        // Past the duration the fade factor would go negative.
        if (age > SIGIL_DURATION) return 0f;
        float near = falloff(s, eye, 56.0);
        return SIGIL_PEAK * (1f - age / SIGIL_DURATION) * near * (s.perfect() ? 1.15f : 1f);
    }

    private static float fromReckoning(ReckoningEntity r, Vec3 eye, float partial) {
        float age = r.stageAge() + partial;
        // Example: radius 4 gives a reach of 24, so at 12 blocks the falloff is 0.5.
        double reach = r.radius() * 6.0;
        return switch (r.stage()) {
            // Charging: full strength within reach.
            case 2 -> RECKONING_PEAK * falloff(r, eye, reach);

            // The strike: a wash that starts part-way down its fade and never drops below the glare.
            case 3 -> {
                // The fade is entered 14 of 26 ticks in, so it starts at 1 − 14/26 ≈ 0.46. It hits
                // the 0.22 glare floor at burst ≈ 20.3, about 6.3 ticks into the stage.
                float burst = 14f + age;
                // At or past the full duration the fade factor would turn negative; 0 leaves only
                // the glare floor.
                float base = burst >= RECKONING_DURATION ? 0f
                        : RECKONING_PEAK * (1f - burst / RECKONING_DURATION);
                float whiteout = Math.max(base, RECKONING_GLARE);
                yield whiteout * falloff(r, eye, reach);
            }

            // Afterwards: a standing glare scaled by the entity's own standing value.
            case 4 -> RECKONING_GLARE * r.standing(partial) * falloff(r, eye, reach);
            default -> 0f;
        };
    }

    private static float fromSun(SunEntity s, Vec3 eye, float partial) {
        float age = s.stageAge() + partial;
        // The Sun reaches 2× its radius while gathering and in the plume, and 4.8× during and
        // after the corona.
        double reach = s.radius() * 2.0;
        return switch (s.stage()) {
            // Gathering: a faint glow rising with age.
            case 0 -> {
                // Reaches 1 at 80 ticks. It is not capped, so a longer gathering keeps
                // brightening: 0.12 at 80 ticks, 0.18 at 120.
                float filling = age / 80f;
                yield (0.120000005f * filling) * falloff(s, eye, reach);
            }

            // The plume: brighter, still rising with age.
            case 1 -> {
                // Runs from 0.4 at age 0 to 1.0 at 60 ticks, so strength goes from 0.12 to 0.30.
                float commit = 0.4f + 0.6f * age / 60f;
                yield (0.30f * commit) * falloff(s, eye, reach);
            }

            // The corona: full strength, reaching further.
            case 2 -> SUN_PEAK * falloff(s, eye, reach * 2.4);

            // Over: fades out.
            default -> {
                if (age > SUN_DURATION) yield 0f;
                // At age 0 this equals the corona's strength, so the hand-off from stage 2 has no
                // jump.
                yield SUN_PEAK * (1f - age / SUN_DURATION) * falloff(s, eye, reach * 2.4);
            }
        };
    }

    /** Linear through the whole radius: 1 at the source, 0 at {@code radius} and beyond. */
    private static float falloff(Entity source, Vec3 eye, double radius) {
        // Example: 10 blocks away with a radius of 40 gives 0.75.
        double d = Math.sqrt(source.distanceToSqr(eye));
        return (float) Mth.clamp(1.0 - d / radius, 0.0, 1.0);
    }
}

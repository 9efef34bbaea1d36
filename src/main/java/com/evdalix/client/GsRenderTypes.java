/*
 * Builds this mod's client render types and hands each caller either a plain or a lit form, chosen
 * on every call by Shaders.packInUse(). Untextured types are Pair objects whose two forms are
 * created once, during class initialization, and bound to the shared WHITE texture. Textured types
 * are Family objects holding two builder functions, each memoized per ResourceLocation, so a form
 * is only created the first time a texture is asked for in that mode. Plain forms use the
 * position/texture/colour shader with the position, UV, colour vertex layout, while lit forms use
 * the inherited beacon-beam shader with POSITION_COLOR_TEX, which puts colour before UV. Every
 * type draws quads with culling off, so both faces show, and none sorts on upload or affects
 * crumbling.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's render types.
 *
 * <p>Each type has a plain form drawn with the position/texture/colour shader and a lit twin built on
 * {@code rendertype_beacon_beam}. Which of the two is returned depends on whether a shader pack is in
 * use; the caller does not choose.
 */
public final class GsRenderTypes extends RenderType {

    /** Position, colour and UV0 vertex format used by the lit twins. */
    private static final VertexFormat POSITION_COLOR_TEX = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .build();

    /**
     * The texture bound by both forms of every untextured Pair (GLOW, STONE, GLASS, FLOOR, SKY,
     * VEIL), each through a TextureStateShard with blur and mipmapping off; textured Family types
     * bind the caller's texture instead.
     */
    private static final ResourceLocation WHITE =
            EvdaLix.id("textures/entity/white.png");
    /**
     * Shader state for every plain form. The method reference is a supplier, so
     * getPositionTexColorShader runs when the state is set up for drawing, not when this class is
     * initialized; lit forms use the inherited RENDERTYPE_BEACON_BEAM_SHADER instead.
     */
    private static final ShaderStateShard TEXTURED =
            new ShaderStateShard(GameRenderer::getPositionTexColorShader);

    /** A plain type and its twin for when a shader pack is in use. */
    private static final class Pair {
        /**
         * Returned while Shaders.packInUse() is false; in every Pair it is built with TEXTURED and
         * DefaultVertexFormat.POSITION_TEX_COLOR.
         */
        private final RenderType plain;
        /**
         * Returned while Shaders.packInUse() is true; in every Pair it is built with the
         * beacon-beam shader and the POSITION_COLOR_TEX layout, so its vertex layout differs from
         * the plain form's.
         */
        private final RenderType lit;

        /**
         * Takes two render types that are already built, so both forms exist from class
         * initialization on, even if one of them is never returned.
         */
        Pair(RenderType plain, RenderType lit) {
            this.plain = plain;
            this.lit = lit;
        }

        /**
         * Picks the form for the current shader-pack state and returns the same instance each time
         * for that state.
         */
        RenderType get() {
            // Nothing here caches the answer, so a change in Shaders.packInUse() takes effect on
            // the next call: glow() returns the type named "evdalix_glow" while it is false and
            // "evdalix_glow_lit" once it is true.
            return Shaders.packInUse() ? this.lit : this.plain;
        }
    }

    /** {@link Pair}, built and memoized once per texture. */
    private static final class Family {
        /**
         * Memoizing wrapper around the plain builder, keyed by texture; it is filled lazily, one
         * entry per distinct ResourceLocation requested while no pack is in use.
         */
        private final Function<ResourceLocation, RenderType> plain;
        /**
         * Memoizing wrapper around the lit builder; it is a separate cache, so one texture can end
         * up with one entry here and one in the plain cache.
         */
        private final Function<ResourceLocation, RenderType> lit;

        /**
         * Each argument maps a texture to a new RenderType, as the lambdas in PATCH and the other
         * families do, putting the texture into the TextureStateShard and keeping every other
         * state fixed.
         */
        Family(
                Function<ResourceLocation, RenderType> plain,
                Function<ResourceLocation, RenderType> lit) {
            // Util.memoize makes the builder run once per distinct texture; later calls with an
            // equal ResourceLocation get the first RenderType back. The unwrapped function is not
            // kept.
            this.plain = Util.memoize(plain);
            // Wrapped separately from the plain builder, so a texture's lit form is only created
            // when it is first requested while a pack is in use.
            this.lit = Util.memoize(lit);
        }

        /**
         * Yields the form matching the current shader-pack state for this texture, creating it on
         * first request.
         */
        RenderType get(ResourceLocation texture) {
            // The cache is chosen first and only then applied, so only the chosen builder can run.
            // For example, patch(A) twice with no pack builds "evdalix_patch" for A once and
            // returns it both times; once a pack is in use, patch(A) builds "evdalix_patch_lit"
            // for A, and the plain entry stays cached.
            return (Shaders.packInUse() ? this.lit : this.plain).apply(texture);
        }
    }

    /** Additive and depth-tested. */
    private static final Pair GLOW =
            new Pair(
                    create(
                            "evdalix_glow",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            2048,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_glow_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            2048,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)));

    /** Opaque, depth-tested and depth-writing. */
    private static final Pair STONE =
            new Pair(
                    create(
                            "evdalix_stone",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            8192,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(NO_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_stone_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            8192,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(NO_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                                    .createCompositeState(false)));

    /** Translucent and depth-tested. */
    private static final Pair GLASS =
            new Pair(
                    create(
                            "evdalix_glass",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_glass_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)));

    /** Additive and depth-tested, with polygon offset layering. */
    private static final Pair FLOOR =
            new Pair(
                    create(
                            "evdalix_floor",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            2048,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .setLayeringState(RenderType.POLYGON_OFFSET_LAYERING)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_floor_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            2048,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .setLayeringState(RenderType.POLYGON_OFFSET_LAYERING)
                                    .createCompositeState(false)));

    /** Additive; the plain form ignores depth, the lit twin is depth-tested. */
    private static final Pair SKY =
            new Pair(
                    create(
                            "evdalix_sky",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(NO_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_sky_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)));

    /** Translucent; the plain form ignores depth, the lit twin is depth-tested. */
    private static final Pair VEIL =
            new Pair(
                    create(
                            "evdalix_veil",
                            DefaultVertexFormat.POSITION_TEX_COLOR,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(TEXTURED)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(NO_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)),
                    create(
                            "evdalix_veil_lit",
                            POSITION_COLOR_TEX,
                            VertexFormat.Mode.QUADS,
                            4096,
                            false,
                            false,
                            RenderType.CompositeState.builder()
                                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                                    .setTextureState(new TextureStateShard(WHITE, false, false))
                                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                    .setCullState(NO_CULL)
                                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                                    .setWriteMaskState(COLOR_WRITE)
                                    .createCompositeState(false)));

    // ── Textured types ──────────────────────────────────────────────────────────────────────────
    //
    // Same pattern as above, but with a caller-supplied texture; each is memoized per texture.

    /** Translucent, not depth-tested. */
    private static final Family PATCH = new Family(
            tex -> create(
                    "evdalix_patch",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_patch_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /** Additive, not depth-tested. */
    private static final Family CELESTIAL = new Family(
            tex -> create(
                    "evdalix_celestial",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_celestial_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /** Translucent and depth-tested. */
    private static final Family INK = new Family(
            tex -> create(
                    "evdalix_ink",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_ink_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /** Translucent and depth-tested, with a larger buffer. */
    private static final Family MATTER = new Family(
            tex -> create(
                    "evdalix_matter",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    8192,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_matter_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    8192,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /** Translucent with a blurred texture, depth-tested and depth-writing. */
    private static final Family SCULPT = new Family(
            tex -> create(
                    "evdalix_sculpt",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    8192,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, true, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_DEPTH_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_sculpt_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    8192,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, true, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_DEPTH_WRITE)
                            .createCompositeState(false)));

    /** Textured glow: additive and depth-tested. */
    private static final Family GLOW_TEX = new Family(
            tex -> create(
                    "evdalix_glow_tex",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_glow_tex_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /** Textured floor glow: additive, depth-tested, with polygon offset layering. */
    private static final Family FLOOR_TEX = new Family(
            tex -> create(
                    "evdalix_floor_tex",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(TEXTURED)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .setLayeringState(RenderType.POLYGON_OFFSET_LAYERING)
                            .createCompositeState(false)),
            tex -> create(
                    "evdalix_floor_tex_lit",
                    POSITION_COLOR_TEX,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .setLayeringState(RenderType.POLYGON_OFFSET_LAYERING)
                            .createCompositeState(false)));

    /**
     * Private and failing, so the class can never be instantiated; extending RenderType is what
     * lets the static initializers call the protected create method and use shards such as
     * ADDITIVE_TRANSPARENCY, NO_CULL and COLOR_WRITE unqualified.
     */
    private GsRenderTypes(
            String pName,
            VertexFormat pFormat,
            VertexFormat.Mode pMode,
            int pBufferSize,
            boolean pAffectsCrumbling,
            boolean pSortOnUpload,
            Runnable pSetupState,
            Runnable pClearState) {
        // Java requires a RenderType constructor call before any other statement; the arguments
        // are passed through unchanged.
        super(pName, pFormat, pMode, pBufferSize, pAffectsCrumbling, pSortOnUpload, pSetupState, pClearState);
        // Runs after the superclass constructor, so any attempt to construct this class ends in
        // this exception.
        throw new UnsupportedOperationException("held only for its inherited access");
    }

    /** Additive and depth-tested. */
    public static RenderType glow() {
        // Untextured and uses the shared white texture. The textured overload
        // glow(ResourceLocation) is a separate type named "evdalix_glow_tex".
        return GLOW.get();
    }

    /** Additive, layered with polygon offset. */
    public static RenderType floor() {
        // Both forms depth-test with LEQUAL, write colour only and add POLYGON_OFFSET_LAYERING,
        // which shifts their depth toward the camera so quads lying on an existing surface win the
        // depth test instead of flickering against it. The buffer size is 2048.
        return FLOOR.get();
    }

    /** Translucent and depth-tested. */
    public static RenderType glass() {
        // Both forms write colour but not depth, so geometry drawn later behind the glass still
        // passes the depth test. The buffer size is 4096.
        return GLASS.get();
    }

    /** Opaque, depth-reading and depth-writing. */
    public static RenderType stone() {
        // The only untextured type that writes depth (COLOR_DEPTH_WRITE) and the only one with
        // NO_TRANSPARENCY, so whatever is drawn after it and lies behind it fails the LEQUAL test.
        // The buffer size is 8192, the largest used here.
        return STONE.get();
    }

    /** Additive; not depth-tested in its plain form. */
    public static RenderType sky() {
        // Only this pair and VEIL have forms that differ in depth test. Without a pack the quads
        // draw over everything already in the frame; with a pack they are hidden behind nearer
        // geometry. Neither form writes depth.
        return SKY.get();
    }

    /** Translucent; not depth-tested in its plain form. */
    public static RenderType veil() {
        // Same depth split as sky(), but with translucent blending in place of additive. With no
        // pack it draws over the scene; with a pack, geometry already written to depth can hide
        // it.
        return VEIL.get();
    }

    /** Translucent, textured, not depth-tested. */
    public static RenderType patch(ResourceLocation texture) {
        // Unlike sky() and veil(), both forms skip the depth test, so the result does not depend
        // on the shader pack except for shader and vertex layout. The buffer size is 1024.
        return PATCH.get(texture);
    }

    /** Additive, textured, not depth-tested. */
    public static RenderType celestial(ResourceLocation texture) {
        // Both forms skip the depth test and write colour only, so additive quads brighten
        // whatever was drawn before them no matter how far away it is.
        return CELESTIAL.get(texture);
    }

    /** Translucent, textured, depth-tested. */
    public static RenderType ink(ResourceLocation texture) {
        // Both forms test depth with LEQUAL but write colour only, so overlapping ink quads blend
        // in submission order rather than hiding each other.
        return INK.get(texture);
    }

    /**
     * Translucent, textured and depth-tested like ink(), but as separately named types with their
     * own per-texture caches.
     */
    public static RenderType matter(ResourceLocation texture) {
        // Uses the same states as INK but an 8192 buffer in place of 1024, so a texture passed to
        // both ink() and matter() produces distinct RenderType instances.
        return MATTER.get(texture);
    }

    /** Translucent, textured, depth-writing. */
    public static RenderType sculpt(ResourceLocation texture) {
        // The second TextureStateShard argument is true here, and only in this family, which turns
        // on blur for the texture. Depth is also written, so once a face is drawn, translucent
        // faces submitted later that lie behind it fail the LEQUAL test and are not blended in.
        return SCULPT.get(texture);
    }

    /**
     * Textured counterpart of glow(): additive, LEQUAL depth test, colour-only writes and a 2048
     * buffer, but binding the caller's texture rather than WHITE, memoized per texture in each
     * mode.
     */
    public static RenderType glow(ResourceLocation texture) {
        // Calls with an equal texture and the same shader-pack state return the same instance; a
        // new texture creates a new "evdalix_glow_tex" or "evdalix_glow_tex_lit" type on first
        // use.
        return GLOW_TEX.get(texture);
    }

    /**
     * Textured counterpart of floor(): additive with a LEQUAL depth test and
     * POLYGON_OFFSET_LAYERING in both forms, binding the caller's texture.
     */
    public static RenderType floor(ResourceLocation texture) {
        // Served from FLOOR_TEX's per-texture caches, separate from the untextured FLOOR pair, so
        // floor() and floor(texture) never return the same instance.
        return FLOOR_TEX.get(texture);
    }
}

/*
 * Draws every Bloom entity within 320 blocks of the camera once per frame, at the
 * after-translucent-blocks stage. render first builds a View per nearby Bloom, holding its
 * camera-relative base, age-derived values and cached ground sample. It then runs a fixed sequence
 * of passes, each writing all views into one render type and flushing it before the next starts.
 * The shape builders read only a View and the pose matrix, so the same builder serves a matter
 * pass and a dimmer glow pass. Whether a shader pack is in use sets the glow dimming and decides
 * how and in which pass motes are drawn.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.BloomEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws every visual of the Bloom. All Blooms in view are packed into a handful of batches,
 * each drawn into an immediate buffer and ended right after it is filled.
 */
public final class BloomRenderer {

	/**
	 * FLARE is only used by the soft mote pass, which runs when no shader pack is in use; the
	 * other three textures each get a matter pass and a glow pass.
	 */
	private static final ResourceLocation PETAL = EvdaLix.id("textures/entity/bloom_petal.png");
	private static final ResourceLocation LEAF = EvdaLix.id("textures/entity/bloom_leaf.png");
	private static final ResourceLocation VINE = EvdaLix.id("textures/entity/vine_flow.png");
	private static final ResourceLocation FLARE = EvdaLix.id("textures/entity/flare.png");

	/**
	 * RGB triples in the 0 to 1 range, passed to the draw helpers as separate components; motes
	 * pick GOLD, PINK or GREEN by a random index of 0, 1 or 2.
	 */
	private static final float[] GREEN = {0.45f, 0.95f, 0.45f};
	private static final float[] GOLD = {1.00f, 0.88f, 0.45f};
	private static final float[] PINK = {1.00f, 0.65f, 0.85f};
	private static final float[] WHITE = {1.00f, 1.00f, 0.92f};

	/** Ring: count, length, opening angle in degrees, curl, width, first angle. */
	private static final float[][] RINGS = {
		{8, 26, 80, 0.55f, 15, 0.0f},
		{8, 20, 58, 0.35f, 12, 0.3927f},
		{6, 13, 32, 0.20f, 8.5f, 0.2f},
	};

	/**
	 * Vine strand j starts at angle j × 2π / 5, so the five strands are spaced 72° apart around
	 * the stem.
	 */
	private static final int VINES = 5;
	/**
	 * Stem height fractions, one per leaf; a leaf starts to unfurl when growth passes its fraction
	 * and is full 0.15 later, so the 0.24 leaf is complete at growth 0.39.
	 */
	private static final float[] LEAVES = {0.24f, 0.36f, 0.48f, 0.60f, 0.70f};
	/**
	 * Fixed per Bloom per frame; the seeded random source gives each mote the same parameters
	 * every frame, so only time moves it.
	 */
	private static final int MOTES = 380;
	/**
	 * Compared against squared distance, so the limit is 320 × 320 = 102400 and no square root is
	 * needed.
	 */
	private static final double VIEW = 320.0;

	/**
	 * One builder backs the immediate buffer source for every frame; because each pass ends its
	 * batch, it only needs to hold one pass at a time.
	 */
	private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(512 * 1024);
	private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

	/** Ground geometry is sampled once per Bloom and remembered. */
	private static final Map<BloomEntity, Terrain> GROUND = new WeakHashMap<>();

	/**
	 * Static methods only; never instantiated.
	 */
	private BloomRenderer() {
	}

	public static void render(RenderLevelStageEvent event) {
		// The handler receives every level stage, and the early return keeps drawing to just this
		// one.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
			return;
		}
		// Skips the entity scan entirely when this check reports no Bloom.
		if (!GsPresence.any(GsPresence.BLOOM)) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			return;
		}
		Camera camera = event.getCamera();
		Vec3 eye = camera.getPosition();
		// Fraction of the current tick, added to ages and tick counts so animation runs smoothly
		// between ticks.
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Read once per frame; a value of 2 or more gives the ground circle 128 segments, anything
		// lower gives 72.
		int detail = GsConfig.CLIENT.detail.get();

		List<View> views = new ArrayList<>();
		for (Entity entity : level.entitiesForRendering()) {
			if (entity instanceof BloomEntity bloom && bloom.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
				// Each View is built once here, so every pass in this frame sees identical ages
				// and positions.
				views.add(new View(bloom, partial, eye, level));
			}
		}
		if (views.isEmpty()) {
			return;
		}

		// m is captured once and reused by most passes; they add View.base themselves, so no
		// per-Bloom translation is pushed for them.
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		Matrix4f m = pose.last().pose();
		// With a shader pack, glow alphas are scaled by 0.6 and motes move into the untextured
		// glow pass.
		boolean pack = Shaders.packInUse();
		float dim = pack ? 0.6f : 1.0f;

		// Textured matter: vines, leaves, petals.
		batch(GsRenderTypes.matter(VINE), vc -> views.forEach(v -> vines(m, vc, v, false, 1.0f)));
		batch(GsRenderTypes.matter(LEAF), vc -> views.forEach(v -> leaves(m, vc, v, 0.85f)));
		batch(GsRenderTypes.matter(PETAL), vc -> views.forEach(v -> petals(m, vc, v, 0.92f)));

		// Glow over the same shapes, then stamens, burst and, with a shader pack, motes.
		batch(GsRenderTypes.glow(VINE), vc -> views.forEach(v -> vines(m, vc, v, true, dim)));
		batch(GsRenderTypes.glow(LEAF), vc -> views.forEach(v -> leaves(m, vc, v, 0.20f * dim)));
		batch(GsRenderTypes.glow(PETAL), vc -> views.forEach(v -> petals(m, vc, v, 0.12f * dim)));
		// Untextured glow; with a shader pack, motes are drawn here as small diamonds (soft =
		// false).
		batch(GsRenderTypes.glow(), vc -> views.forEach(v -> {
			stamens(m, vc, v, dim);
			burst(m, vc, v, dim);
			if (pack) {
				motes(m, vc, v, camera, dim, false);
			}
		}));

		// The ground circle, drawn relative to each Bloom's base.
		batch(GsRenderTypes.glow(), vc -> views.forEach(v -> {
			// The ground pass is the one exception: it translates the pose to each Bloom's base,
			// so circle gets a matrix whose origin is that base.
			pose.pushPose();
			pose.translate(v.base.x, v.base.y, v.base.z);
			circle(pose.last().pose(), vc, v, detail, dim);
			pose.popPose();
		}));

		// Without a shader pack, motes are drawn as soft textured billboards in their own final
		// pass instead.
		if (!pack) {
			batch(GsRenderTypes.glow(FLARE), vc -> views.forEach(v -> motes(m, vc, v, camera, dim, true)));
		}

		pose.popPose();
		// Flushes anything still pending in the shared source after the passes.
		BUFFERS.endBatch();
	}

	/** Draws one pass into its own batch and ends that batch at once. */
	private static void batch(RenderType type, Pass pass) {
		// Ending the type right after drawing keeps passes from interleaving, so the order of
		// batch calls in render is the order they reach the screen.
		VertexConsumer vc = BUFFERS.getBuffer(type);
		pass.draw(vc);
		BUFFERS.endBatch(type);
	}

	/**
	 * A per-pass draw callback, given as a lambda in render.
	 */
	private interface Pass {
		void draw(VertexConsumer vc);
	}

	/** Everything derived once per Bloom per frame. */
	private static final class View {

		final BloomEntity bloom;
		/**
		 * t is the Bloom's age and drives life stages such as the pulses from 90 and the burst at
		 * 270; time is tick count plus partial and drives spin, sway and flutter.
		 */
		final float t;
		final float time;
		/** Ground position relative to the camera. */
		final Vector3f base;
		/**
		 * Each is computed by a BloomEntity static function of t.
		 */
		final float growth;
		final float open;
		final float fade;
		final float field;
		final Terrain ground;

		View(BloomEntity bloom, float partial, Vec3 eye, ClientLevel level) {
			this.bloom = bloom;
			this.t = bloom.age(partial);
			this.time = bloom.tickCount + partial;
			// The subtraction is done in double before casting, so the small camera-relative
			// values keep their precision far from the world origin.
			base = new Vector3f(
					(float) (bloom.getX() - eye.x), (float) (bloom.getY() - eye.y), (float) (bloom.getZ() - eye.z));
			growth = BloomEntity.growth(t);
			open = BloomEntity.open(t);
			fade = BloomEntity.fade(t);
			field = BloomEntity.field(t);
			// Terrain within 52 blocks is sampled only the first time a Bloom is seen; the weak
			// keys let entries go once the entity is no longer referenced.
			ground = GROUND.computeIfAbsent(bloom, b -> Terrain.sample(level, b.position(), 52.0f));
		}

		Vector3f crown() {
			// The stem top is 46 × growth blocks above the base; vines and leaves use the same 46.
			return new Vector3f(base).add(0, 46.0f * growth, 0);
		}

		/** Organic parts die out from the tip down, so they wither instead of vanishing whole. */
		float stemAlpha(float h) {
			// Example: fade 0 gives cut 1, so h 0.9 gets (1 − 0.9) × 5 = 0.5. Fade 0.5 gives cut
			// 0.4, so h 0.2 gets 1.0 and anything at or above 0.4 gets 0.
			float cut = 1.0f - fade * 1.2f;
			return Mth.clamp((cut - h) * 5.0f, 0.0f, 1.0f);
		}
	}

	// --- vines ---------------------------------------------------------------

	/** Position of a vine strand at height fraction h, relative to the camera. */
	private static Vector3f vine(View v, int j, float h) {
		// The angle adds a twist that grows with height and a slow spin over time. The radius
		// tapers, wobbles, and flares near the ground: the exp term adds 6 at y = 0 and about 2.2
		// at y = 2.5.
		float y = 46.0f * v.growth * h;
		float a = j * (float) Math.PI * 2 / VINES + y * 0.11f + v.time * 0.006f;
		float r = 2.6f * (1.0f - 0.45f * h) + 0.7f * Mth.sin(y * 0.25f + j) + 6.0f * (float) Math.exp(-y / 2.5f);
		return new Vector3f(v.base).add(Mth.cos(a) * r, y, Mth.sin(a) * r);
	}

	private static void vines(Matrix4f m, VertexConsumer vc, View v, boolean light, float dim) {
		// A stem that is barely grown is skipped.
		if (v.growth <= 0.01f) {
			return;
		}
		// 28 segments give 29 rings per strand.
		int n = 28;
		for (int j = 0; j < VINES; j++) {
			Sculpt.Ring[] rings = new Sculpt.Ring[n + 1];
			for (int k = 0; k <= n; k++) {
				float h = (float) k / n;
				Vector3f p = vine(v, j, h);
				// Tangent by a central difference of ±0.02 in h, clamped to [0, 1], so it is
				// one-sided at both ends.
				Vector3f q = vine(v, j, Math.min(1.0f, h + 0.02f))
						.sub(vine(v, j, Math.max(0.0f, h - 0.02f)));
				// If the difference is near zero, straight up is used so normalize has a direction
				// to work with.
				if (q.lengthSquared() < 1.0e-8f) {
					q.set(0, 1, 0);
				}
				q.normalize();
				// Side is perpendicular to the tangent and the z axis; when the tangent runs along
				// z, the cross product vanishes and x is used instead.
				Vector3f side = new Vector3f(q).cross(0, 0, 1);
				if (side.lengthSquared() < 1.0e-6f) {
					side.set(1, 0, 0);
				}
				side.normalize();
				Vector3f up = new Vector3f(side).cross(q).normalize();
				// Tapers from 1.4 at the root to 0.85 at the tip.
				float r = 1.15f * (1.0f - 0.55f * h) + 0.25f;
				rings[k] = new Sculpt.Ring(p, side, up, r, r, h * 6.0f, v.stemAlpha(h));
			}
			// The glow and matter passes call energy with different argument sets, and dim enters
			// only the glow call.
			if (light) {
				Sculpt.energy(m, vc, rings, 10, 1.0f, -v.time * 0.06f, 0.6f, 0.8f, 1.0f, 0.7f, 0.6f * dim, 0, 1.0f, 0.15f, v.time);
			} else {
				Sculpt.energy(m, vc, rings, 12, 1.0f, -v.time * 0.04f, 1.0f, 1.0f, 1.0f, 1.0f, 0.85f, 0, 0.8f, 0.12f, v.time);
			}
		}
	}

	// --- blades ----------------------------------------------------------------

	/**
	 * One cupped blade, curled from {@code dir} toward {@code bend} by {@code curl} radians along
	 * its length and cupped across its width.
	 */
	private static void blade(
			Matrix4f m, VertexConsumer vc, Vector3f base, Vector3f dir,
			Vector3f bend, Vector3f side, float length, float width,
			float curl, float cup, float r, float g, float b, float a) {
		// Near-invisible or tiny blades emit nothing.
		if (a <= 0.01f || length <= 0.05f) {
			return;
		}
		// 10 steps along and 6 across give 60 quads per blade.
		int nu = 10;
		int nv = 6;
		Vector3f d = new Vector3f(dir).normalize();
		// The part of `bend` across `dir` is the way the blade curls.
		Vector3f perp = new Vector3f(bend).sub(new Vector3f(d).mul(d.dot(bend)));
		// If bend is parallel to dir, it has no cross part, so side × d supplies the curl
		// direction.
		if (perp.lengthSquared() < 1.0e-6f) {
			perp = new Vector3f(side).cross(d);
		}
		perp.normalize();
		Vector3f s = new Vector3f(side).normalize();
		Vector3f[] centre = new Vector3f[nu + 1];
		Vector3f[] normal = new Vector3f[nu + 1];
		Vector3f at = new Vector3f(base);
		// Each step moves length / nu along a heading rotated curl × u from d toward perp, so the
		// centre line has arc length `length` and ends turned by `curl` radians.
		for (int i = 0; i <= nu; i++) {
			float u = (float) i / nu;
			float ang = curl * u;
			Vector3f heading = new Vector3f(d).mul(Mth.cos(ang)).add(new Vector3f(perp).mul(Mth.sin(ang)));
			// The first point stays at the root.
			if (i > 0) {
				at.add(new Vector3f(heading).mul(length / nu));
			}
			centre[i] = new Vector3f(at);
			// Normal of the face spanned by the heading and `side`.
			normal[i] = new Vector3f(heading).cross(s).normalize();
		}
		for (int i = 0; i < nu; i++) {
			for (int k = 0; k < nv; k++) {
				// v runs from −1 at one edge to 1 at the other.
				float v0 = -1.0f + 2.0f * k / nv;
				float v1 = -1.0f + 2.0f * (k + 1) / nv;
				Vector3f p00 = sheet(centre[i], s, normal[i], width, cup, v0);
				Vector3f p01 = sheet(centre[i], s, normal[i], width, cup, v1);
				Vector3f p11 = sheet(centre[i + 1], s, normal[i + 1], width, cup, v1);
				Vector3f p10 = sheet(centre[i + 1], s, normal[i + 1], width, cup, v0);
				// The texture's second coordinate runs from 1 at the root to 0 at the tip, and the
				// first maps v from [−1, 1] to [0, 1].
				float t0 = 1.0f - (float) i / nu;
				float t1 = 1.0f - (float) (i + 1) / nu;
				float u0 = (v0 + 1.0f) * 0.5f;
				float u1 = (v1 + 1.0f) * 0.5f;
				Sculpt.vertex(m, vc, p00, r, g, b, a, u0, t0);
				Sculpt.vertex(m, vc, p01, r, g, b, a, u1, t0);
				Sculpt.vertex(m, vc, p11, r, g, b, a, u1, t1);
				Sculpt.vertex(m, vc, p10, r, g, b, a, u0, t1);
			}
		}
	}

	/** A point across the blade, sunk by the cup as it gets near the rim. */
	private static Vector3f sheet(Vector3f c, Vector3f side, Vector3f normal, float width, float cup, float v) {
		// At the centre (v = 0) there is no offset; at either edge the point rises by cup × width,
		// e.g. 0.22 × 15 = 3.3 blocks for an outer petal.
		return new Vector3f(c)
				.add(new Vector3f(side).mul(v * width * 0.5f))
				.add(new Vector3f(normal).mul(cup * width * v * v));
	}

	private static void leaves(Matrix4f m, VertexConsumer vc, View v, float a) {
		for (int i = 0; i < LEAVES.length; i++) {
			float h = LEAVES[i];
			float unfurl = BloomEntity.smooth((v.growth - h) / 0.15f);
			float alpha = a * unfurl * v.stemAlpha(h);
			if (alpha <= 0.01f) {
				continue;
			}
			// Successive leaves step 2.4 radians around the stem, so they spiral instead of
			// stacking.
			float az = i * 2.4f + 0.5f;
			Vector3f radial = new Vector3f(Mth.cos(az), 0, Mth.sin(az));
			// The root sits 2 blocks out from the axis at its height fraction.
			Vector3f root = new Vector3f(v.base).add(new Vector3f(radial).mul(2.0f)).add(0, 46.0f * v.growth * h, 0);
			float sway = 0.08f * Mth.sin(v.time * 0.05f + i);
			Vector3f dir = new Vector3f(radial).mul(0.85f).add(0, 0.5f + sway, 0);
			Vector3f side = new Vector3f(radial.z, 0, -radial.x);
			// Length drops 1.5 per leaf from 16 and scales with unfurl; width is 55% of length,
			// and bend −y curls the leaf downward.
			float len = (16.0f - i * 1.5f) * unfurl;
			blade(m, vc, root, dir, new Vector3f(0, -1, 0), side, len, len * 0.55f, 0.9f * unfurl, 0.18f, 1, 1, 1, alpha);
		}
	}

	private static void petals(Matrix4f m, VertexConsumer vc, View v, float a) {
		// No petals before half growth; budIn rises from 0 at growth 0.6 to 1 at 1.0.
		if (v.growth < 0.5f) {
			return;
		}
		Vector3f crown = v.crown();
		float budIn = BloomEntity.smooth((v.growth - 0.6f) / 0.4f);
		// Running petal index across rings, numbering all petals 0 to 21 in departure order.
		int first = 0;
		for (int ring = 0; ring < RINGS.length; ring++) {
			float[] q = RINGS[ring];
			int n = (int) q[0];
			// Opening is lerped from 6° toward the ring's angle, with open capped at 1.2, so it
			// can overshoot: open 1.2 on the outer ring gives 6 + 1.2 × 74 = 94.8°.
			float opened = (float) Math.toRadians(Mth.lerp(Math.min(1.2f, v.open), 6.0f, q[2]));
			for (int i = 0; i < n; i++) {
				float az = q[5] + (float) Math.PI * 2 * i / n + v.time * 0.003f;
				// Late in life each petal in turn drifts outward, rises and fades; the last of the 22 is
				// gone at 274 + 21 × 1.1 + 22 = 319.1, inside LIFE.
				float leave = v.t - (274.0f + (first + i) * 1.1f);
				float drift = Math.max(0.0f, leave);
				float alpha = a * budIn * Mth.clamp(1.0f - drift / 22.0f, 0.0f, 1.0f);
				if (alpha <= 0.01f) {
					continue;
				}
				// A departing petal also swings around the stem as it drifts.
				az += drift * 0.03f;
				Vector3f radial = new Vector3f(Mth.cos(az), 0, Mth.sin(az));
				Vector3f side = new Vector3f(-radial.z, 0, radial.x);
				float flutter = 0.03f * Mth.sin(v.time * 0.12f + i * 1.7f + ring);
				float tilt = opened + flutter + drift * 0.04f;
				// The petal direction leans from vertical toward radial by the tilt angle.
				Vector3f dir = new Vector3f(0, Mth.cos(tilt), 0).add(new Vector3f(radial).mul(Mth.sin(tilt)));
				// Drift pushes the root outward and upward, and each inner ring sits 0.4 lower.
				Vector3f root = new Vector3f(crown)
						.add(new Vector3f(radial).mul(1.5f + ring * 0.3f))
						.add(new Vector3f(radial).mul(drift * 0.9f))
						.add(0, drift * 0.5f - ring * 0.4f, 0);
				// Petals grow from 35% to full length as budIn goes from 0 to 1.
				float len = q[1] * (0.35f + 0.65f * budIn);
				blade(m, vc, root, dir, radial, side, len, q[4],
						q[3] * (0.3f + 0.7f * Math.min(1.0f, v.open)), 0.22f, 1, 1, 1, alpha);
			}
			first += n;
		}
	}

	// --- stamens ----------------------------------------------------------------

	private static void stamens(Matrix4f m, VertexConsumer vc, View v, float dim) {
		if (v.open <= 0.01f) {
			return;
		}
		Vector3f c = v.crown();
		float k = Math.min(1.0f, v.open) * (1.0f - v.fade) * dim;
		// Seeded from the entity id, so a Bloom keeps the same stamens every frame; motes use a
		// different multiplier.
		RandomSource random = RandomSource.create(v.bloom.getId() * 97L);
		// Positions are camera-relative, so the eye is the origin.
		Vector3f eye = new Vector3f();
		for (int i = 0; i < 28; i++) {
			float az = random.nextFloat() * (float) Math.PI * 2 + v.time * 0.004f;
			float tilt = 0.2f + 0.5f * random.nextFloat();
			float len = 5.0f + 4.0f * random.nextFloat();
			Vector3f tip = new Vector3f(c).add(
					Mth.cos(az) * Mth.sin(tilt) * len, Mth.cos(tilt) * len, Mth.sin(az) * Mth.sin(tilt) * len);
			Geo.strand(m, vc, c, tip, eye, 0.08f, GOLD[0], GOLD[1], GOLD[2], 0.8f * k, 0.8f * k);
			// a1 and a2 span a plane facing the camera, so each anther disc is seen face-on.
			Vector3f toEye = new Vector3f(tip).negate().normalize();
			Vector3f a1 = new Vector3f(toEye).cross(0, 1, 0).normalize();
			Vector3f a2 = new Vector3f(toEye).cross(a1).normalize();
			Geo.discIn(m, vc, tip, a1, a2, 0.45f, 10, WHITE[0], WHITE[1], WHITE[2], k, 0.0f);
		}
		// A bright disc at the core.
		Vector3f toEye = new Vector3f(c).negate().normalize();
		Vector3f a1 = new Vector3f(toEye).cross(0, 1, 0).normalize();
		Vector3f a2 = new Vector3f(toEye).cross(a1).normalize();
		Geo.discIn(m, vc, new Vector3f(c).add(0, 1.5f, 0), a1, a2, 4.5f, 24, GOLD[0], GOLD[1], GOLD[2], 0.7f * k, 0.0f);
	}

	// --- burst ----------------------------------------------------------

	private static void burst(Matrix4f m, VertexConsumer vc, View v, float dim) {
		// Active only while t is between 270 and 300.
		float since = v.t - 270.0f;
		if (since < 0 || since > 30) {
			return;
		}
		Vector3f c = v.crown();
		// Brightness decays from the start, e.g. e^−1 ≈ 0.37 at since 5.
		float k = (float) Math.exp(-since / 5.0f) * dim;
		Vector3f ex = new Vector3f(1, 0, 0);
		Vector3f ez = new Vector3f(0, 0, 1);
		// The ring expands from 4 toward 54, reaching about 35.6 at since 6; the band is 9 wide,
		// its inner edge clamped at 0, and its alpha falls linearly to 0 at since 30.
		float r = 4.0f + 50.0f * (1.0f - (float) Math.exp(-since / 6.0f));
		Geo.ringIn(m, vc, c, ex, ez, Math.max(0.0f, r - 9.0f), r, 96,
				0.0f, 1.0f, GOLD[0], GOLD[1], GOLD[2], 0.0f, 0.45f * (1.0f - since / 30.0f) * dim);
		Vector3f toEye = new Vector3f(c).negate().normalize();
		Vector3f a1 = new Vector3f(toEye).cross(0, 1, 0).normalize();
		Vector3f a2 = new Vector3f(toEye).cross(a1).normalize();
		Geo.discIn(m, vc, c, a1, a2, 6.0f + since * 1.2f, 32, WHITE[0], WHITE[1], WHITE[2], k, 0.0f);
	}

	// --- the ground field ----------------------------------------------------------

	private static void circle(Matrix4f m, VertexConsumer vc, View v, int detail, float dim) {
		// Capped at 1, so a strong field cannot overdrive the alphas.
		float k = Math.min(1.0f, v.field * dim * 1.6f);
		if (k <= 0.01f) {
			return;
		}
		// The circle radius grows to 48 over the first 20 of t; t = 10 gives 24.
		float R = 48.0f * Mth.clamp(v.t / 20.0f, 0.0f, 1.0f);
		float spin = v.time * 0.004f;
		int segs = detail >= 2 ? 128 : 72;
		Geo.band(m, vc, v.ground, 0.08f, R - 1.2f, R, segs, spin, 1, GREEN[0], GREEN[1], GREEN[2], 0.2f * k, 0.8f * k);
		Geo.band(m, vc, v.ground, 0.08f, R * 0.9f - 0.5f, R * 0.9f, segs, -spin, 1, GOLD[0], GOLD[1], GOLD[2], 0.5f * k, 0.5f * k);
		Geo.ticks(m, vc, v.ground, 0.08f, R * 0.78f, R * 0.86f, R * 0.89f, 48, 4, spin * 2, 0.12f, 1, GREEN[0], GREEN[1], GREEN[2], 0.7f * k);
		Geo.band(m, vc, v.ground, 0.08f, 6.0f, 8.0f, segs, 0.0f, 1, GOLD[0], GOLD[1], GOLD[2], 0.6f * k, 0.6f * k);
		Geo.disc(m, vc, v.ground, 0.06f, R, segs, GREEN[0], GREEN[1], GREEN[2], 0.22f * k, 0.0f);
		if (v.t >= 90.0f && v.t < 270.0f) {
			// Between t 90 and 270, a pulse starts every 40 and moves for 22, then pauses for 18;
			// t = 101 gives q 0.5, r 27 and alpha 0.5 × dim.
			float q = ((v.t - 90.0f) % 40.0f) / 22.0f;
			if (q < 1.0f) {
				float r = 6.0f + 42.0f * q;
				float a = (1.0f - q) * dim;
				Geo.band(m, vc, v.ground, 0.12f, Math.max(0.0f, r - 3.0f), r, segs, 0.0f, 1, GOLD[0], GOLD[1], GOLD[2], 0.0f, a);
			}
		}
	}

	// --- motes ------------------------------------------------------------

	private static void motes(Matrix4f m, VertexConsumer vc, View v, Camera camera, float dim, boolean soft) {
		float k = v.field * dim;
		if (k <= 0.01f || v.open <= 0.05f) {
			return;
		}
		// Right is the negated left vector, so quads face the camera.
		Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1);
		Vector3f up = new Vector3f(camera.getUpVector());
		Vector3f crown = v.crown();
		RandomSource random = RandomSource.create(v.bloom.getId() * 131L);
		// The same pulse phase as the ground circle; 2.0 puts it outside [0, 1), so no mote is
		// boosted.
		float wave = v.t >= 90.0f ? ((v.t - 90.0f) % 40.0f) / 22.0f : 2.0f;
		for (int j = 0; j < MOTES; j++) {
			float speed = 0.004f + 0.006f * random.nextFloat();
			float phase = random.nextFloat();
			float a0 = random.nextFloat() * (float) Math.PI * 2;
			float size = 0.18f + 0.35f * random.nextFloat();
			int hue = random.nextInt(3);
			// Each mote cycles outward: q goes from 0 to 1, and the radius from 3 to 48.
			float q = (v.time * speed + phase) % 1.0f;
			float r = 3.0f + q * 45.0f;
			// Motes within 0.08 of the wave front are pushed out 3 blocks and grown 1.6×.
			if (wave < 1.0f && Math.abs(q - wave) < 0.08f) {
				r += 3.0f;
				size *= 1.6f;
			}
			// Height falls from one above the crown at q = 0 to one above the base at q = 1.
			float y = (crown.y - v.base.y) * (float) Math.pow(1.0f - q, 0.8) + 1.0f;
			float ang = a0 + q * 5.0f + v.time * 0.02f;
			float x = v.base.x + Mth.cos(ang) * r;
			float z = v.base.z + Mth.sin(ang) * r;
			// sin(πq) fades each mote in and out, peaking at q = 0.5.
			float alpha = k * Mth.sin((float) Math.PI * q) * 0.6f;
			float[] c = hue == 0 ? GOLD : hue == 1 ? PINK : GREEN;
			// Soft motes map the whole texture onto a billboard 1.6× their size; the others are
			// four-vertex diamonds at ±right and ±up with fixed texture coordinates.
			if (soft) {
				Geo.billboard(m, vc, x, v.base.y + y, z, right, up, size * 1.6f, 0, 0, 1, 1,
						c[0], c[1], c[2], alpha);
			} else {
				Vector3f p = new Vector3f(x, v.base.y + y, z);
				Vector3f rr = new Vector3f(right).mul(size * 0.4f);
				Vector3f uu = new Vector3f(up).mul(size * 0.4f);
				Sculpt.vertex(m, vc, new Vector3f(p).sub(rr), c[0], c[1], c[2], alpha, 0.5f, 0.5f);
				Sculpt.vertex(m, vc, new Vector3f(p).sub(uu), c[0], c[1], c[2], alpha, 0.5f, 0.5f);
				Sculpt.vertex(m, vc, new Vector3f(p).add(rr), c[0], c[1], c[2], alpha, 0.5f, 0.5f);
				Sculpt.vertex(m, vc, new Vector3f(p).add(uu), c[0], c[1], c[2], alpha, 0.5f, 0.5f);
			}
		}
	}
}

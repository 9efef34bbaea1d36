/*
 * Draws the thunder dragon's effects for each dragon in range after translucent blocks: storm
 * clouds, a plasma haze around the body, lightning-line sketches of body and head, falling strike
 * bolts, and the dive, impact and pour bursts. render builds one View per dragon within VIEW
 * blocks of the camera. Each View derives a camera-relative path from the entity, lays a chain of
 * Station frames along it with lay, and rebuilds its Falling bolts from the per-dragon Memory kept
 * in MEMORY. The views are then drawn in up to four batches, each with its own render type,
 * through the shared BUFFERS source, which is flushed at the end. Random patterns come from
 * RandomSource seeds built from an entity id or strike number plus a coarse tick count, so they
 * hold still for a few ticks and then jump.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ThunderDragonEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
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

public final class DragonRenderer {
  private static final ResourceLocation FLARE = EvdaLix.id("textures/entity/flare.png");
  private static final ResourceLocation PLASMA =
      EvdaLix.id("textures/entity/plasma_body.png");
  private static final ResourceLocation CLOUD =
      EvdaLix.id("textures/entity/storm_cloud.png");

  /**
   * Colour triples in 0..1 RGB, read by index 0..2 in bolt and the Geo calls.
   */
  private static final float[] CYAN = {0.55f, 0.85f, 1.0f};
  private static final float[] WHITE_BLUE = {0.88f, 0.96f, 1.0f};
  private static final float[] VIOLET = {0.7f, 0.55f, 1.0f};

  /**
   * Base radius scale of the main body and its head; SMALL plays the same role for falling strike
   * bodies.
   */
  private static final float SIZE = 2.6f;
  private static final float SMALL = 1.1f;
  /**
   * Main-body samples are spaced STEP / 3.2 apart, about 0.39 path units.
   */
  private static final float STEP = 1.25f;
  /**
   * Render distance in blocks, compared squared against distanceToSqr so no square root is taken.
   */
  private static final double VIEW = 400.0;
  /**
   * Ticks for a falling strike's leading point to reach the ground: Falling.of advances its head
   * by since / FALL_TICKS, and landing and halos start once this many ticks have passed.
   */
  private static final float FALL_TICKS = 6f;
  /**
   * Age in ticks after which a strike mark is dropped and its Falling is no longer built.
   */
  private static final float STRIKE_LIFE = 16f;

  /**
   * Private 1 MiB (1 << 20 bytes) vertex buffer, so endBatch here flushes only what this class
   * wrote.
   */
  private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(1 << 20);
  private static final MultiBufferSource.BufferSource BUFFERS =
      MultiBufferSource.immediate(BUILDER);

  /**
   * Per-dragon state that must survive between frames; weak keys let an entry go once the dragon
   * object is no longer reachable elsewhere, so no explicit cleanup is done here.
   */
  private static final Map<ThunderDragonEntity, Memory> MEMORY = new WeakHashMap<>();

  /**
   * strikes is the highest strike count already turned into a mark; marks holds the live ones in
   * the order they were recorded.
   */
  private static final class Memory {
    int strikes;
    final List<StrikeMark> marks = new ArrayList<>();
  }

  /**
   * at and from are offsets from the dragon's position when recorded, swing is the sideways bulge
   * of the fall path, time is the View time of recording, and n is the strike count that created
   * it, reused as a seed and size factor.
   */
  private record StrikeMark(Vector3f at, Vector3f from, float swing, float time, int n) {
  }

  /**
   * One batch's drawing callback, handed the consumer for that batch's render type.
   */
  private interface Pass {
    void draw(VertexConsumer consumer);
  }

  private DragonRenderer() {
  }

  /**
   * Called for each level render stage but acts only at AFTER_TRANSLUCENT_BLOCKS; returns early
   * when no thunder dragon is reported present, no level is loaded, or no dragon is in range.
   */
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
    if (!GsPresence.any(GsPresence.THUNDER_DRAGON)) return;

    Minecraft minecraft = Minecraft.getInstance();
    ClientLevel level = minecraft.level;
    if (level == null) return;

    Camera camera = event.getCamera();
    Vec3 eye = camera.getPosition();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    int detail = GsConfig.CLIENT.detail.get();

    List<View> views = new ArrayList<>();
    // Views are built before any drawing, so remember() runs once per dragon per call even though
    // several passes read each view.
    for (Entity entity : level.entitiesForRendering()) {
      if (entity instanceof ThunderDragonEntity dragon
              && dragon.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
        views.add(new View(dragon, partial, eye));
      }
    }
    if (views.isEmpty()) return;

    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    Matrix4f m = pose.last().pose();
    // With a shader pack active, glow alpha is scaled by 0.65, the storm is toned down and the
    // flare pass is skipped.
    boolean pack = Shaders.packInUse();
    float dim = pack ? 0.65f : 1f;

    // The batch order matters for blending: clouds, then body haze, then all glow lines, then
    // flare sprites, each flushed before the next begins.
    batch(GsRenderTypes.matter(CLOUD), vc -> views.forEach(v -> storm(m, vc, v, pack)));

    batch(GsRenderTypes.matter(PLASMA), vc -> views.forEach(v -> {
      if (v.body != null) haze(m, vc, v.body, v.time, 1f);
      for (Falling f : v.falling) haze(m, vc, f.body, v.time, f.alpha);
    }));

    batch(GsRenderTypes.glow(), vc -> views.forEach(v -> {
      eyeOfStorm(m, vc, v, detail, dim);
      if (v.body != null) {
        // The jaw opens wider (0.7 instead of 0.2) once flight passes 250; multiplying the entity
        // id by 7919 gives each dragon its own bolt pattern.
        Shape main = new Shape(v.body, v.headOut, SIZE,
            v.flight > 250f ? 0.7f : 0.2f,
            v.dragon.getId() * 7919L, v.time, detail, dim);
        lightning(m, vc, main);
      }
      // Each falling strike gets a smaller body sketch whose brightness follows its fade alpha,
      // plus its ground burst.
      for (Falling f : v.falling) {
        lightning(m, vc, new Shape(f.body, f.headOut, SMALL, 0.5f,
            f.mark.n * 104729L, v.time, detail, dim * f.alpha));
        landing(m, vc, v, f, dim);
      }
      meteor(m, vc, v, dim);
      impact(m, vc, v, dim);
      pour(m, vc, v, dim);
    }));

    if (!pack) {
      // Negating the camera's left vector gives the screen-right axis the billboards need.
      Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
      Vector3f up = new Vector3f(camera.getUpVector());
      batch(GsRenderTypes.glow(FLARE), vc -> views.forEach(v -> halos(m, vc, v, right, up)));
    }

    // popPose restores the stack; the final endBatch flushes anything still pending in BUFFERS.
    pose.popPose();
    BUFFERS.endBatch();
  }

  /**
   * Gets the consumer, runs the pass, then ends only that render type, so its vertices are drawn
   * before the next pass starts.
   */
  private static void batch(RenderType type, Pass pass) {
    VertexConsumer vc = BUFFERS.getBuffer(type);
    pass.draw(vc);
    BUFFERS.endBatch(type);
  }

  /**
   * Per-frame snapshot of one dragon in camera-relative coordinates. time is ticks plus the
   * partial tick, flight and storm are read at that partial tick, body is null while flight is
   * zero or less, last is the path's end point, and cloud sits 48 blocks above the dragon.
   */
  private static final class View {
    final ThunderDragonEntity dragon;
    final Memory memory;
    final float time, flight;
    final Vector3f base, cloud;
    final float storm;
    final Station[] body;
    final boolean headOut;
    final Vector3f last;
    final List<Falling> falling = new ArrayList<>();

    View(ThunderDragonEntity dragon, float partial, Vec3 eye) {
      this.dragon = dragon;
      time = dragon.tickCount + partial;
      flight = dragon.flight(partial);
      // Fetched or created before remember(), which updates the shared Memory in place.
      memory = MEMORY.computeIfAbsent(dragon, d -> new Memory());

      // Subtracting the eye puts everything relative to the camera, which is why later code treats
      // the origin as the viewer.
      base = new Vector3f((float) (dragon.getX() - eye.x), (float) (dragon.getY() - eye.y),
          (float) (dragon.getZ() - eye.z));
      cloud = new Vector3f(base).add(0, 48f, 0);
      storm = dragon.storm(partial);
      last = new Vector3f(dragon.finalPoint()).add(base);
      // The head is drawn only while flight is strictly between 0 and 275; beyond 275 the path has
      // ended and the body rushes on past it.
      headOut = flight > 0 && flight < 275f;
      // Must come after base is set, since layMain samples at(), which adds base.
      body = flight > 0 ? layMain() : null;

      // Runs before the loop, so a strike seen this frame already falls and expired marks are gone
      // before Falling.of reads them.
      remember();
      for (StrikeMark mark : memory.marks) {
        Falling f = Falling.of(this, mark);
        if (f != null) falling.add(f);
      }
    }

    /**
     * Point at path parameter t, made camera-relative by adding base; the path comes from the
     * entity's entry, turn and final point.
     */
    Vector3f at(float t) {
      return ThunderDragonEntity.at(t, dragon.entry(), dragon.turn(),
          dragon.finalPoint()).add(base);
    }

    /**
     * Adds at most one mark per call, even if the strike count jumped by more than one, and it
     * uses the latest strikeAt. The hit is stored relative to the dragon's current position, so
     * later frames re-anchor it through base.
     */
    private void remember() {
      int seen = dragon.strikes();
      if (seen > memory.strikes) {
        memory.strikes = seen;
        Vec3 hit = dragon.strikeAt().subtract(dragon.position());
        Vector3f at = new Vector3f((float) hit.x, (float) hit.y, (float) hit.z);
        // The bolt starts 44 blocks up, over a point 55% of the way from the dragon to the hit.
        Vector3f from = new Vector3f(at).mul(0.55f).add(0, 44, 0);
        // Alternating sign, with size cycling through 8, 11 and 14: strike 3 gives -8, strike 4
        // gives +11, strike 5 gives -14.
        float swing = (seen % 2 == 0 ? 1f : -1f) * (8 + 3f * (seen % 3));
        memory.marks.add(new StrikeMark(at, from, swing, time, seen));
      }
      // Marks older than STRIKE_LIFE ticks are dropped here; Falling.of rejects the same ages, so
      // the two limits must agree.
      Iterator<StrikeMark> it = memory.marks.iterator();
      while (it.hasNext()) if (time - it.next().time > STRIKE_LIFE) it.remove();
    }

    /**
     * Samples 120 points from the leading point backward, so pts[0] is the head; stops near the
     * path start (s at most 0.4) and skips samples past its end at 275. Example: at flight 280 the
     * clock is 295, so samples above 275 are skipped and the head is gone. Once flight passes
     * about 286.7, the clock exceeds 275 + 120 × 0.39, every sample is skipped, lay gets no points
     * and body becomes null.
     */
    private Station[] layMain() {
      List<Vector3f> pts = new ArrayList<>();
      int n = Mth.ceil(120f);
      // past the release point the body rushes on four times as fast
      float clock = flight <= 275f ? flight
          : 275f + (flight - 275f) * 4f;
      for (int k = 0; k <= n; k++) {
        float s = clock - k * STEP / 3.2f;
        if (s <= 0.4f) break;
        if (s > 275f) continue;
        pts.add(at(s));
      }
      return lay(pts, SIZE, 150f);
    }
  }

  private record Falling(StrikeMark mark, Station[] body, boolean headOut,
      float alpha, Vector3f ground) {
    /**
     * Rebuilds the falling bolt for this frame from its mark. Returns null when the mark is
     * outside 0..STRIKE_LIFE ticks old, or when fewer than three sample points exist yet.
     */
    static Falling of(View v, StrikeMark mark) {
      float since = v.time - mark.time;
      if (since < 0 || since > STRIKE_LIFE) return null;

      Vector3f from = new Vector3f(mark.from).add(v.base);
      Vector3f to = new Vector3f(mark.at).add(v.base);
      Vector3f run = new Vector3f(to).sub(from);
      // Horizontal perpendicular to the fall line, used for the sideways wobble; a straight
      // vertical fall has none, so the x axis is used.
      Vector3f side = new Vector3f(-run.z, 0, run.x);
      if (side.lengthSquared() < 1e-6f) side.set(1, 0, 0);
      side.normalize();

      // head is the fraction of the fall the leading point has covered, passing 1 after
      // FALL_TICKS; points trail it over 0.85 of the path. Example: since 0.1 gives head ≈ 0.017,
      // only k = 0 is not negative, one point results, lay returns null, and nothing falls yet.
      float head = since / FALL_TICKS;
      float span = 0.85f;
      List<Vector3f> pts = new ArrayList<>();
      int n = 46;
      for (int k = 0; k <= n; k++) {
        float u = head - span * k / n;
        if (u < 0) break;
        if (u > 1f) continue;
        // The easing u²(1.6 − 0.6u) starts slowly and reaches 1 at u = 1 (0.325 at u = 0.5); both
        // sine terms are zero at the ends, so the bolt leaves from and lands on its exact points.
        Vector3f p = new Vector3f(from).lerp(to, u * u * (1.6f - 0.6f * u))
            .add(new Vector3f(side).mul(mark.swing * Mth.sin(Mth.PI * u)))
            .add(new Vector3f(side).mul(mark.swing * 0.35f * Mth.sin(Mth.TWO_PI * u)));
        pts.add(p);
      }

      Station[] body = lay(pts, SMALL, run.length() * span);
      if (body == null) return null;
      // Full strength until 11 ticks, then 1 − (since − 11) / 5, reaching 0 at 16 ticks, the
      // mark's lifetime.
      float alpha = since < 11f ? 1f
          : 1f - (since - FALL_TICKS - 5f) / 5f;
      // headOut stays true only until the leading point lands.
      return new Falling(mark, body, head < 1f, Mth.clamp(alpha, 0f, 1f), to);
    }
  }

  /**
   * One frame along a body: at is the centre, fwd points toward the head, up and side complete the
   * frame, s is the arc length from the head, u is s as a fraction of body length capped at 1, and
   * r is the cross-section radius.
   */
  private static final class Station {
    final Vector3f at, fwd, up, side;
    final float s, u, r;

    Station(Vector3f at, Vector3f fwd, Vector3f up, Vector3f side,
            float s, float u, float r) {
      this.at = at;
      this.fwd = fwd;
      this.up = up;
      this.side = side;
      this.s = s;
      this.u = u;
      this.r = r;
    }

    /**
     * Point offset from the centre by f along fwd, u along up and sd along side.
     */
    Vector3f off(float f, float u, float sd) {
      return new Vector3f(at).add(new Vector3f(fwd).mul(f)).add(new Vector3f(up).mul(u))
          .add(new Vector3f(side).mul(sd));
    }

    /**
     * Point on this station's circle of radius r·k; angle 0 lies along up and π/2 along side.
     */
    Vector3f round(float t, float k) {
      return off(0, Mth.cos(t) * r * k, Mth.sin(t) * r * k);
    }
  }

  /**
   * Turns an ordered point list, head first, into stations, or returns null for fewer than three
   * points. Each up vector is derived from the previous one, so the frame twists smoothly instead
   * of snapping as the direction changes.
   */
  private static Station[] lay(List<Vector3f> pts, float size, float length) {
    if (pts.size() < 3) return null;
    Station[] out = new Station[pts.size()];
    Vector3f carried = new Vector3f(0, 1, 0);
    float s = 0;
    for (int i = 0; i < pts.size(); i++) {
      Vector3f p = pts.get(i);
      if (i > 0) s += p.distance(pts.get(i - 1));
      // fwd points from each point toward the previous one, toward the head; the first point uses
      // the direction away from its neighbour, and coincident points fall back to straight down.
      Vector3f fwd = i == 0 ? new Vector3f(pts.get(0)).sub(pts.get(1))
          : new Vector3f(pts.get(i - 1)).sub(p);
      if (fwd.lengthSquared() < 1e-8f) fwd.set(0, -1, 0);
      fwd.normalize();
      // carry the previous up vector along so the frame does not flip
      Vector3f up = new Vector3f(carried).add(0, 0.12f, 0);
      // Removing the part along fwd leaves up perpendicular to the body; the 0.12 added just above
      // keeps it leaning skyward.
      up.sub(new Vector3f(fwd).mul(fwd.dot(up)));
      // If up was parallel to fwd nothing is left, so the x axis minus its fwd part is used
      // instead.
      if (up.lengthSquared() < 1e-6f)
        up = new Vector3f(1, 0, 0).sub(new Vector3f(fwd).mul(fwd.x));
      up.normalize();
      carried = up;
      Vector3f side = new Vector3f(fwd).cross(up).normalize();
      // length is floored at 1 so the division never hits zero; the radius profile takes s in
      // units of size.
      float u = Math.min(1f, s / Math.max(1f, length));
      out[i] = new Station(new Vector3f(p), fwd, up, side, s, u,
          size * shape(s / size, u));
    }
    return out;
  }

  /**
   * Radius multiplier from arc length s, in body sizes, and fraction u. The first 2.5 units are
   * head at 1.25; the neck grows from 1.15 to 1.30 over the next 6; from s 6 to 20 it blends into
   * a body tapering from 2 to 0.12 at the tail. Example: s 13, u 0.3 gives neck 1.30, body ≈ 1.68,
   * blend 0.5, result ≈ 1.49.
   */
  private static float shape(float s, float u) {
    if (s < 2.5f) return 1.25f;
    float neck = 1.15f + 0.15f * Mth.clamp((s - 2.5f) / 6f, 0, 1);
    float body = 2f * (float) Math.pow(Math.max(0, 1f - u), 0.7)
        + 0.12f;
    float k = Mth.clamp((s - 6f) / 14f, 0, 1);
    return Mth.lerp(k, neck, Math.min(body, 2f));
  }

  /**
   * One ring per station, inner radius 0.9r and outer r, with s / 20 advancing along the body, all
   * passed with the time to Sculpt.energy in one call.
   */
  private static void haze(Matrix4f m, VertexConsumer vc, Station[] b, float time,
                           float alpha) {
    Sculpt.Ring[] rings = new Sculpt.Ring[b.length];
    for (int i = 0; i < b.length; i++) {
      Station st = b[i];
      rings[i] = new Sculpt.Ring(st.at, st.up, st.side,
          st.r * 0.9f, st.r, st.s / 20f, alpha);
    }
    Sculpt.energy(m, vc, rings,
        14, 1f, -time * 0.02f, 1.15f,
        0.5f, 0.6f, 1f, 0.16f, 0f, 0.8f, 0.25f, time);
  }

  /**
   * Everything one lightning sketch needs: stations, whether to draw the head, size, jaw opening,
   * seed, time, detail level and brightness.
   */
  private record Shape(Station[] b, boolean headOut, float size, float open,
                       long seed, float time, int detail, float dim) {
    /**
     * The time term is truncated to two-tick steps, so each salted sequence repeats unchanged for
     * two ticks and then changes; distinct salts keep the parts from sharing random numbers.
     */
    RandomSource random(int salt) {
      return RandomSource.create(seed + salt * 31L + (long) (time / 2f) * 1009L);
    }
  }

  /**
   * Draws nothing at brightness 0.01 or less; the head is added only while headOut.
   */
  private static void lightning(Matrix4f m, VertexConsumer vc, Shape sh) {
    if (sh.dim <= 0.01f) return;
    spine(m, vc, sh);
    outline(m, vc, sh);
    forks(m, vc, sh);
    legs(m, vc, sh);
    if (sh.headOut) head(m, vc, sh);
  }

  /**
   * Three strands wind around the centre line at 0.28 of the radius, 120° apart, each drawn as
   * bolts spanning six stations, with the last bolt clamped to the final station.
   */
  private static void spine(Matrix4f m, VertexConsumer vc, Shape sh) {
    Station[] b = sh.b;
    final int chunk = 6;
    for (int strand = 0; strand < 3; strand++) {
      RandomSource random = sh.random(10 + strand);
      for (int i = 0; i + 1 < b.length; i += chunk) {
        Station a = b[i], z = b[Math.min(b.length - 1, i + chunk)];
        // The phase advances with time and arc length, so the strands spiral and turn.
        float ta = strand * Mth.TWO_PI / 3f + sh.time * 0.2f + a.s * 0.05f;
        float tz = strand * Mth.TWO_PI / 3f + sh.time * 0.2f + z.s * 0.05f;
        // Thinner toward the tail: width factor 1.2 at the head, 0.2 at u = 1.
        float w = sh.size * 0.12f * (1.2f - a.u);
        bolt(m, vc, a.round(ta, 0.28f), z.round(tz, 0.28f),
            random, 3, 0.16f, w, sh.dim, 0, WHITE_BLUE);
      }
    }
  }

  /**
   * Four edge lines at 0.95 of the radius, then seven-segment rib rings from station 3, every 5
   * stations at detail 2 or more and every 8 otherwise.
   */
  private static void outline(Matrix4f m, VertexConsumer vc, Shape sh) {
    Station[] b = sh.b;
    final int chunk = 4;
    // Angles for the top, the bottom and the two sides of the body.
    float[] lines = {0f, Mth.PI, Mth.HALF_PI, -Mth.HALF_PI};
    for (int l = 0; l < lines.length; l++) {
      RandomSource random = sh.random(20 + l);
      for (int i = 0; i + 1 < b.length; i += chunk) {
        Station a = b[i], z = b[Math.min(b.length - 1, i + chunk)];
        float w = sh.size * 0.055f;
        bolt(m, vc, a.round(lines[l], 0.95f), z.round(lines[l], 0.95f),
            random, 2, 0.30f, w, sh.dim * 0.85f, 0, l == 0 ? WHITE_BLUE : CYAN);
      }
    }

    RandomSource random = sh.random(30);
    int every = sh.detail >= 2 ? 5 : 8;
    for (int i = 3; i < b.length; i += every) {
      Station st = b[i];
      int n = 7;
      float spin = sh.time * 0.3f + i;
      Vector3f prev = st.round(spin, 0.98f);
      for (int k = 1; k <= n; k++) {
        // Radius jitters between 0.92 and 1.04 of r per point, while each ring starts at 0.98.
        Vector3f next = st.round(spin + Mth.TWO_PI * k / n, 0.92f + 0.12f * random.nextFloat());
        bolt(m, vc, prev, next, random, 1, 0.35f, sh.size * 0.04f, sh.dim * 0.7f, 0, CYAN);
        prev = next;
      }
    }
  }

  private static void forks(Matrix4f m, VertexConsumer vc, Shape sh) {
    Station[] b = sh.b;
    RandomSource random = sh.random(40);
    // Fork count scales with body length. Example: 121 stations at detail 2 gives 28·121/120 = 28
    // by integer division, plus 4, for 32 forks.
    int count = (sh.detail >= 2 ? 28 : 16) * b.length / 120 + 4;
    for (int i = 0; i < count; i++) {
      Station st = b[random.nextInt(b.length)];
      float t = random.nextFloat() * Mth.TWO_PI;
      Vector3f from = st.round(t, 1f);
      Vector3f out = new Vector3f(from).sub(st.at).normalize();
      // Each fork reaches outward 0.8 to 2.4 radii and drifts back toward the tail by up to one
      // radius; one in four is violet.
      Vector3f to = new Vector3f(from)
          .add(out.mul(st.r * (0.8f + 1.6f * random.nextFloat())))
          .add(new Vector3f(st.fwd).mul(-st.r * random.nextFloat()));
      bolt(m, vc, from, to, random, 3, 0.35f, sh.size * 0.04f, sh.dim * 0.8f, 1,
          random.nextInt(4) == 0 ? VIOLET : WHITE_BLUE);
    }
  }

  /**
   * Two leg pairs at 18% and 50% of the station list; a pair is skipped if its station lies beyond
   * 85% of body length or the body has fewer than 12 stations.
   */
  private static void legs(Matrix4f m, VertexConsumer vc, Shape sh) {
    Station[] b = sh.b;
    RandomSource random = sh.random(50);
    float k = sh.size;
    for (float at : new float[]{0.18f, 0.5f}) {
      Station st = b[Math.min(b.length - 1,
          Math.round(at * (b.length - 1)))];
      if (st.u > 0.85f || b.length < 12) continue;
      for (int s = -1; s <= 1; s += 2) {
        // The two sides swing half a cycle (π) apart, so the legs alternate.
        float swing = 0.4f * Mth.sin(sh.time * 0.12f
            + at * 9f + (s > 0 ? 0 : Mth.PI));
        Vector3f hip = st.off(0, -st.r * 0.25f, s * st.r * 0.8f);
        Vector3f knee = new Vector3f(hip)
            .add(new Vector3f(st.side).mul(s * 2.2f * k))
            .add(new Vector3f(st.up).mul(-1.4f * k))
            .add(new Vector3f(st.fwd).mul((swing * 2.2f - 0.6f) * k));
        Vector3f ankle = new Vector3f(knee)
            .add(new Vector3f(st.up).mul(-2f * k))
            .add(new Vector3f(st.fwd).mul((1f + swing) * k));
        Vector3f foot = new Vector3f(ankle)
            .add(new Vector3f(st.fwd).mul(0.9f * k))
            .add(new Vector3f(st.up).mul(-0.4f * k));

        bolt(m, vc, hip, knee, random, 3, 0.2f, 0.09f * k, sh.dim, 0, WHITE_BLUE);
        bolt(m, vc, knee, ankle, random, 3, 0.2f, 0.08f * k, sh.dim, 0, WHITE_BLUE);
        bolt(m, vc, ankle, foot, random, 2, 0.2f, 0.07f * k, sh.dim, 0, WHITE_BLUE);
        for (int c = -1; c <= 1; c++) {
          Vector3f claw = new Vector3f(foot)
              .add(new Vector3f(st.fwd).mul(1.2f * k))
              .add(new Vector3f(st.side).mul(c * 0.6f * k))
              .add(new Vector3f(st.up).mul(-0.7f * k));
          bolt(m, vc, foot, claw, random, 2, 0.3f, 0.05f * k, sh.dim, 0, CYAN);
        }
      }
    }
  }

  // skull cross-sections: offset along forward, offset along up, half width, half height
  private static final float[][] SKULL = {
      {-1.6f, 0.00f, 1.25f, 1.25f},
      {-0.6f, 0.15f, 1.75f, 1.60f},
      {0.4f, 0.30f, 1.75f, 1.45f},
      {1.4f, 0.20f, 1.45f, 1.05f},
      {2.4f, 0.05f, 1.15f, 0.80f},
      {3.3f, -0.05f, 0.95f, 0.62f},
      {4.0f, -0.10f, 0.78f, 0.52f},
      {4.6f, -0.18f, 0.20f, 0.15f}
  };

  /**
   * Head built at the first station, scaled to 1.35 × size and set back half a scale along fwd,
   * with SKULL giving its shape.
   */
  private static void head(Matrix4f m, VertexConsumer vc, Shape sh) {
    Station h = sh.b[0];
    float scale = sh.size * 1.35f;
    Vector3f fwd = h.fwd, up = h.up, side = h.side;
    Vector3f base = new Vector3f(h.at).add(new Vector3f(fwd).mul(-0.5f * scale));
    RandomSource random = sh.random(60);

    // Jaw angle in radians: 0.25 plus the Shape's opening plus a small wobble; jawF is fwd rotated
    // downward by this angle.
    float open = 0.25f + sh.open + 0.06f * Mth.sin(sh.time * 0.19f);
    Vector3f jawF = new Vector3f(fwd).mul(Mth.cos(open))
        .sub(new Vector3f(up).mul(Mth.sin(open))).normalize();
    Vector3f hinge = new Vector3f(base).add(new Vector3f(fwd).mul(-0.2f * scale))
        .add(new Vector3f(up).mul(-0.75f * scale));

    // Rows 1, 3 and 5 of SKULL become three cross-section rings of seven segments.
    for (int i = 1; i < SKULL.length - 1; i += 2) {
      float[] q = SKULL[i];
      Vector3f c = new Vector3f(base).add(new Vector3f(fwd).mul(q[0] * scale))
          .add(new Vector3f(up).mul(q[1] * scale));
      int n = 7;
      Vector3f prev = null;
      for (int k = 0; k <= n; k++) {
        float t = Mth.TWO_PI * k / n;
        Vector3f p = new Vector3f(c)
            .add(new Vector3f(up).mul(Mth.cos(t) * q[3] * scale))
            .add(new Vector3f(side).mul(Mth.sin(t) * q[2] * scale));
        if (prev != null) bolt(m, vc, prev, p, random, 1, 0.3f, 0.05f * scale, sh.dim * 0.8f, 0, CYAN);
        prev = p;
      }
    }

    // Each triple is width factor, height factor and side sign: the first is the top centre line,
    // the other two run along each flank at 0.7 width and 0.2 height.
    float[][] lines = {{0, 1, 0}, {0.7f, 0.2f, 1}, {0.7f, 0.2f, -1}};
    for (float[] line : lines) {
      Vector3f prev = null;
      for (float[] q : SKULL) {
        Vector3f p = new Vector3f(base).add(new Vector3f(fwd).mul(q[0] * scale))
            .add(new Vector3f(up).mul((q[1] + line[1] * q[3]) * scale))
            .add(new Vector3f(side).mul(line[2] * q[2] * line[0] * scale));
        if (prev != null) bolt(m, vc, prev, p, random, 2, 0.25f, 0.07f * scale, sh.dim, 0, WHITE_BLUE);
        prev = p;
      }
    }

    // Jaw on each side: from the hinge out to the side, then forward along jawF to a shared chin
    // point.
    for (int s = -1; s <= 1; s += 2) {
      Vector3f a = new Vector3f(hinge).add(new Vector3f(side).mul(s * 1.1f * scale));
      Vector3f b = new Vector3f(hinge).add(new Vector3f(jawF).mul(2.6f * scale))
          .add(new Vector3f(side).mul(s * 0.75f * scale));
      Vector3f c = new Vector3f(hinge).add(new Vector3f(jawF).mul(4.0f * scale));
      bolt(m, vc, a, b, random, 2, 0.25f, 0.07f * scale, sh.dim, 0, WHITE_BLUE);
      bolt(m, vc, b, c, random, 2, 0.25f, 0.06f * scale, sh.dim, 0, WHITE_BLUE);
    }

    // Horns: four segments per side, each thinner and bent further upward by the added up
    // component; the second segment also sprouts a spike from its start.
    for (int s = -1; s <= 1; s += 2) {
      Vector3f p = new Vector3f(base).add(new Vector3f(up).mul(1.2f * scale))
          .add(new Vector3f(side).mul(s * 0.75f * scale))
          .add(new Vector3f(fwd).mul(-0.4f * scale));
      Vector3f dir = new Vector3f(fwd).mul(-0.85f)
          .add(new Vector3f(up).mul(0.5f))
          .add(new Vector3f(side).mul(s * 0.25f)).normalize();
      for (int seg = 0; seg < 4; seg++) {
        Vector3f q = new Vector3f(p).add(new Vector3f(dir).mul(1.4f * scale));
        bolt(m, vc, p, q, random, 2, 0.2f, 0.08f * scale * (1f - seg * 0.2f),
            sh.dim, 0, WHITE_BLUE);
        if (seg == 1)
          bolt(m, vc, p, new Vector3f(p).add(new Vector3f(up).mul(1.6f * scale))
              .add(new Vector3f(fwd).mul(0.3f * scale)), random, 2, 0.25f,
              0.05f * scale, sh.dim, 0, CYAN);
        dir.add(new Vector3f(up).mul(0.15f)).normalize();
        p = q;
      }
    }

    // Whiskers: ten segments per side trailing back, waving with a travelling sine and fading
    // toward the tip.
    for (int s = -1; s <= 1; s += 2) {
      Vector3f p = new Vector3f(base).add(new Vector3f(fwd).mul(3.8f * scale))
          .add(new Vector3f(side).mul(s * 0.9f * scale));
      for (int seg = 0; seg < 10; seg++) {
        Vector3f q = new Vector3f(p).add(new Vector3f(fwd).mul(-1.3f * scale))
            .add(new Vector3f(side).mul(s * 0.4f * scale))
            .add(new Vector3f(up).mul(0.8f * scale * Mth.sin(sh.time * 0.3f - seg * 0.6f + s)));
        bolt(m, vc, p, q, random, 1, 0.3f, 0.05f * scale * (1f - seg / 11f),
            sh.dim * (1f - seg / 12f), 0, CYAN);
        p = q;
      }
    }

    // Eyes are discs turned toward the camera, which sits at the origin, so the direction to it is
    // the negated centre.
    for (int s = -1; s <= 1; s += 2) {
      Vector3f c = new Vector3f(base).add(new Vector3f(fwd).mul(1.0f * scale))
          .add(new Vector3f(up).mul(0.85f * scale))
          .add(new Vector3f(side).mul(s * 1.3f * scale));
      Vector3f toEye = new Vector3f(c).negate().normalize();
      Vector3f a1 = new Vector3f(toEye).cross(up).normalize();
      Vector3f a2 = new Vector3f(toEye).cross(a1).normalize();
      Geo.discIn(m, vc, c, a1, a2, 0.55f * scale, 12, 1, 1, 1, sh.dim, 0f);
    }
  }

  /**
   * Ground burst for a falling strike, starting FALL_TICKS after its mark: an expanding ring and a
   * flash disc fade over 10 ticks, and five bolts spread across the ground.
   */
  private static void landing(Matrix4f m, VertexConsumer vc, View v, Falling f, float dim) {
    float since = v.time - f.mark.time - FALL_TICKS;
    if (since < 0) return;
    float k = Mth.clamp(1f - since / 10f, 0, 1);
    Vector3f ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);
    Vector3f g = new Vector3f(f.ground).add(0, 0.2f, 0);

    // The ring grows faster for later strikes; strike 5 grows 2.4 blocks per tick from 3.
    float r = 3f + since * (1.8f + 0.12f * f.mark.n);
    Geo.ringIn(m, vc, g, ex, ez, r * 0.85f, r, 64, 0f, 1f, CYAN[0], CYAN[1], CYAN[2], 0f, k * 0.9f * dim);
    Geo.discIn(m, vc, g, ex, ez, 6f + 0.5f * f.mark.n, 40, WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2],
        k * k * dim, 0f);

    // The seed changes every two ticks, so the ground bolts flicker in steps.
    RandomSource random = RandomSource.create(f.mark.n * 271L + (long) (v.time / 2f));
    for (int i = 0; i < 5; i++) {
      float a = random.nextFloat() * Mth.TWO_PI;
      Vector3f to = new Vector3f(g).add(Mth.cos(a) * (3f + 6f * random.nextFloat()),
          0, Mth.sin(a) * (3f + 6f * random.nextFloat()));
      drawBolt(m, vc, new Vector3f(g).add(0, 2, 0), to, random, 3, 0.3f, 0.12f,
          0.8f * k * dim, 1);
    }
  }

  /**
   * Four stacked cloud layers above the dragon, each turning at its own rate; skipped at storm
   * strength 0.01 or less. Radius runs from 25.6 at no storm to 64 at full strength; at 0.5 it is
   * 44.8.
   */
  private static void storm(Matrix4f m, VertexConsumer vc, View v, boolean pack) {
    float k = v.storm;
    if (k <= 0.01f) return;
    float radius = 64f * (0.4f + 0.6f * k);
    float tone = pack ? 0.55f : 1f;

    // height offset, radius scale, spin speed, opacity
    float[][] layers = {
        {-5f, 1.00f, 0.004f, 0.90f},
        {-2f, 0.90f, -0.006f, 0.80f},
        {1.5f, 0.78f, 0.008f, 0.75f},
        {4.5f, 0.60f, -0.011f, 0.70f}
    };
    for (float[] layer : layers) {
      Vector3f c = new Vector3f(v.cloud).add(0, layer[0], 0);
      cloudDisc(m, vc, c, radius * layer[1], v.time * layer[2], tone,
          layer[3] * k * (pack ? 1.20f : 1f));
    }
  }

  /**
   * The disc is 7 annuli of 40 quads, four vertices each; falloff sets each ring edge's opacity.
   */
  private static void cloudDisc(Matrix4f m, VertexConsumer vc, Vector3f c,
                                float radius, float spin, float tone, float a) {
    int rings = 7, segs = 40;
    for (int i = 0; i < rings; i++) {
      float r0 = radius * i / rings, r1 = radius * (i + 1) / rings;
      float a0 = a * falloff(i / (float) rings);
      float a1 = a * falloff((i + 1) / (float) rings);
      for (int j = 0; j < segs; j++) {
        float t0 = Mth.TWO_PI * j / segs, t1 = Mth.TWO_PI * (j + 1) / segs;
        cloudVertex(m, vc, c, r0, t0, radius, spin, tone, a0);
        cloudVertex(m, vc, c, r1, t0, radius, spin, tone, a1);
        cloudVertex(m, vc, c, r1, t1, radius, spin, tone, a1);
        cloudVertex(m, vc, c, r0, t1, radius, spin, tone, a0);
      }
    }
  }

  // opacity across the disc: clear in the middle, fading out toward the rim
  private static float falloff(float t) {
    // Zero inside 6% of the radius, ramping to full by 16%; from 55% out it drops quadratically,
    // e.g. 0.69 at t = 0.8 and 0 at the rim.
    float hole = Mth.clamp((t - 0.06f) / 0.1f, 0f, 1f);
    float edge = 1f - (float) Math.pow(Math.max(0, (t - 0.55f) / 0.45f), 2);
    return hole * edge;
  }

  /**
   * Texture coordinates turn with spin, with one texture width spanning 1.4 radii; the surface
   * sags by 0.05 r² / radius, 3.2 blocks at the rim of a 64-block disc.
   */
  private static void cloudVertex(Matrix4f m, VertexConsumer vc, Vector3f c,
                                  float r, float t, float radius, float spin, float tone, float a) {
    float x = Mth.cos(t) * r, z = Mth.sin(t) * r;
    float cs = Mth.cos(spin), sn = Mth.sin(spin);
    float u = 0.5f + (x * cs - z * sn) / (radius * 1.4f);
    float w = 0.5f + (x * sn + z * cs) / (radius * 1.4f);
    Sculpt.vertex(m, vc, new Vector3f(c).add(x, -0.05f * r * r / radius, z),
        tone, tone, tone, a, u, w);
  }

  /**
   * A bright ring and disc beneath the cloud centre, four faint counter-rotating rings, and a few
   * cloud flashes with bolts.
   */
  private static void eyeOfStorm(Matrix4f m, VertexConsumer vc, View v, int detail, float dim) {
    float k = v.storm;
    if (k <= 0.01f) return;
    float radius = 64f * (0.4f + 0.6f * k);
    Vector3f ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);
    Vector3f eyeC = new Vector3f(v.cloud).add(0, -5.5f, 0);
    float spin = v.time * 0.02f;
    // Before flight starts this follows storm strength; during flight it shrinks from 1 and holds
    // at 0.4 from flight 18 on.
    float emerge = v.flight < 0 ? k : Math.max(0.4f, 1f - v.flight / 30f);

    Geo.ringIn(m, vc, eyeC, ex, ez, 7f, 9f + 3f * emerge, 64, spin * 3f, 1f,
        CYAN[0], CYAN[1], CYAN[2], 0.9f * k * dim, 0f);
    Geo.discIn(m, vc, eyeC, ex, ez, 7.5f, 48, WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2],
        0.45f * emerge * k * dim * dim, 0f);

    for (int i = 0; i < 4; i++) {
      float rr = radius * (0.25f + 0.17f * i);
      Geo.ringIn(m, vc, new Vector3f(v.cloud).add(0, -5f, 0), ex, ez, rr, rr + 0.5f, 96,
          -spin * (2 + i), 0.3f, CYAN[0], CYAN[1], CYAN[2], 0.3f * k * dim, 0.3f * k * dim);
    }

    // Reseeded every three ticks; phase is the fraction of that window, so each flash starts
    // bright, decays as (1 − phase)², and gets a new layout at the next reseed. About 60% of
    // flashes are full strength, the rest 0.35.
    RandomSource random =
        RandomSource.create(v.dragon.getId() * 7919L + (long) (v.time / 3f));
    int flashes = detail >= 2 ? 7 : 4;
    for (int i = 0; i < flashes; i++) {
      float a = random.nextFloat() * Mth.TWO_PI;
      float rr = radius * (0.12f + 0.75f * random.nextFloat());
      float phase = (v.time / 3f) % 1f;
      float flash = (1f - phase) * (1f - phase)
          * (random.nextFloat() < 0.6f ? 1f : 0.35f);
      Vector3f at = new Vector3f(v.cloud).add(Mth.cos(a) * rr, -4f, Mth.sin(a) * rr);
      Geo.discIn(m, vc, at, ex, ez, radius * 0.18f, 28, CYAN[0], CYAN[1], CYAN[2],
          0.22f * flash * k * dim * dim, 0f);
      float b = a + (random.nextFloat() - 0.5f) * 1.2f;
      float rb = radius * (0.12f + 0.75f * random.nextFloat());
      Vector3f to = new Vector3f(v.cloud).add(Mth.cos(b) * rb, -5.5f, Mth.sin(b) * rb);
      drawBolt(m, vc, new Vector3f(at).add(0, -1.5f, 0), to, random, 5, 0.25f, 0.10f,
          0.8f * flash * k * dim, 1);
    }
  }

  /**
   * Starts at the path end (flight 275), runs at full strength for POUR ticks, then fades over 30
   * more.
   */
  private static void pour(Matrix4f m, VertexConsumer vc, View v, float dim) {
    float since = v.flight - 275f;
    if (since < 0 || since > ThunderDragonEntity.POUR + 30) return;
    float pouring = since < ThunderDragonEntity.POUR ? 1f
        : 1f - (since - ThunderDragonEntity.POUR) / 30f;
    Vector3f c = v.last;
    Vector3f ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);

    float beat = 0.6f + 0.4f * Mth.sin(since * 1.3f);
    Geo.discIn(m, vc, new Vector3f(c).add(0, 0.3f, 0), ex, ez, 14f * beat, 48,
        WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2], 0.6f * pouring * dim, 0f);
    for (int i = 0; i < 3; i++) {
      // Three ripple rings 12 blocks apart grow 2.2 blocks per tick and wrap from 38 back to 2,
      // fading as they grow. Example: at since 10 the first ring has radius 24 and alpha 1 − 24/38
      // ≈ 0.37, times pouring and dim.
      float rr = (since * 2.2f + i * 12f) % 36f + 2f;
      float aa = (1f - rr / 38f) * pouring * dim;
      Geo.ringIn(m, vc, new Vector3f(c).add(0, 0.3f, 0), ex, ez, rr - 1.6f, rr, 72,
          0f, 1f, CYAN[0], CYAN[1], CYAN[2], 0f, aa);
    }

    RandomSource random = RandomSource.create(v.dragon.getId() * 31L + (long) (v.time / 2f));
    for (int i = 0; i < 6; i++) {
      float a = random.nextFloat() * Mth.TWO_PI;
      Vector3f to = new Vector3f(c).add(Mth.cos(a) * (6f + 12f * random.nextFloat()), 0.2f,
          Mth.sin(a) * (6f + 12f * random.nextFloat()));
      drawBolt(m, vc, new Vector3f(c).add(0, 4f, 0), to, random, 4, 0.3f, 0.35f,
          0.9f * pouring * dim, 1);
    }

    // In the 30 ticks after pouring ends, a thick bolt from below the cloud to the end point fades
    // out while a ring spreads toward 64 blocks.
    float end = since - ThunderDragonEntity.POUR;
    if (end >= 0 && end < 30) {
      float k = 1f - end / 30f;
      drawBolt(m, vc, new Vector3f(v.cloud).add(0, -5f, 0), c,
          RandomSource.create(9991L + (long) (end / 2f)), 7, 0.12f, 1.6f, k * dim, 3);
      float rr = 4f + 60f * (1f - (float) Math.exp(-end / 7f));
      Geo.ringIn(m, vc, new Vector3f(c).add(0, 0.3f, 0), ex, ez, rr - 4f, rr, 96,
          0f, 1f, CYAN[0], CYAN[1], CYAN[2], 0f, k * dim);
    }
  }

  /**
   * A streak from the path point at 262 to the head during flight 262 to 275, then to the end
   * point while it fades over the next 0.4 of that span, to about flight 280.2. The first part
   * needs a body.
   */
  private static void meteor(Matrix4f m, VertexConsumer vc, View v, float dim) {
    float u = (v.flight - 262f) / 13f;
    if (u < 0 || u > 1.4f || v.body == null && u <= 1) return;
    Vector3f top = v.at(261.99f);
    Vector3f head = u <= 1 ? v.at(v.flight) : new Vector3f(v.last);
    float k = u <= 1 ? u : 1f - (u - 1f) / 0.4f;
    // The eye vector is the origin because coordinates are camera-relative.
    Vector3f eye = new Vector3f();
    Geo.taper(m, vc, top, head, eye, 1.5f, 9f * k, CYAN[0], CYAN[1], CYAN[2], 0.05f * dim, 0.45f * k * dim);
    Geo.taper(m, vc, top, head, eye, 0.4f, 3f * k, WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2],
        0.1f * dim, 0.8f * k * dim);
  }

  /**
   * Runs for seventy ticks after the path end: a flash sphere, a sky bolt and light column for 16
   * ticks, two shock rings, ground bolts for 28 ticks, and a crater disc fading over the whole
   * span.
   */
  private static void impact(Matrix4f m, VertexConsumer vc, View v, float dim) {
    float since = v.flight - 275f;
    if (since < 0 || since > 70f) return;
    Vector3f c = v.last;
    Vector3f ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);
    Vector3f g = new Vector3f(c).add(0, 0.3f, 0);

    float flash = (float) Math.exp(-since / 5f) * dim;
    if (flash > 0.01f) {
      // Sphere radius rises from 2 toward 47 while the flash decays with a five-tick time
      // constant.
      float r = 45f * (1f - (float) Math.exp(-since / 2.5f)) + 2f;
      sphere(m, vc, new Vector3f(c).add(0, -r * 0.2f, 0), r, WHITE_BLUE, flash * 0.9f, flash * 0.15f);
      sphere(m, vc, new Vector3f(c).add(0, -r * 0.2f, 0), r * 0.55f, new float[]{1, 1, 1}, flash, flash * 0.4f);
    }
    if (since < 16) {
      float k = 1f - since / 16f;
      Vector3f sky = new Vector3f(c).add(0, 120, 0);
      bolt(m, vc, sky, c, RandomSource.create(4242L + (long) (since / 2f)), 7, 0.10f, 2.6f, k * dim, 3, WHITE_BLUE);
      Geo.columnPlain(m, vc, c.x, c.z, c.y, c.y + 130f, 9f * (0.4f + 0.6f * k), 3f, 32, since * 0.1f,
          CYAN[0], CYAN[1], CYAN[2], 0.55f * k * dim, 0f);
    }

    // The first ring reaches about 143 blocks and fades out by tick 45; the second is narrower,
    // reaches about 93 and fades out by tick 60. Each draws a wide cyan band and a thinner white
    // edge.
    for (int w = 0; w < 2; w++) {
      float reach = w == 0 ? 140f : 90f;
      float speed = w == 0 ? 9f : 14f;
      float r = reach * (1f - (float) Math.exp(-since / speed)) + 3f;
      float a = Mth.clamp(1f - since / (w == 0 ? 45f : 60f), 0, 1) * dim;
      float width = w == 0 ? 7f : 4f;
      Geo.ringIn(m, vc, g, ex, ez, Math.max(0, r - width), r, 128, 0f, 1f,
          CYAN[0], CYAN[1], CYAN[2], 0f, a);
      Geo.ringIn(m, vc, g, ex, ez, Math.max(0, r - width * 0.3f), r, 128, 0f, 1f,
          1f, 1f, 1f, 0f, a * 0.8f);
    }

    if (since < 28) {
      float k = 1f - since / 28f;
      // The seed changes every two ticks; the 36 bolts start 4 blocks from the centre and reach a
      // radius that grows toward 126.
      RandomSource random = RandomSource.create(v.dragon.getId() * 977L + (long) (since / 2f));
      float r = 120f * (1f - (float) Math.exp(-since / 9f)) + 6f;
      for (int i = 0; i < 36; i++) {
        float a = random.nextFloat() * Mth.TWO_PI;
        float len = r * (0.5f + 0.5f * random.nextFloat());
        Vector3f to = new Vector3f(g).add(Mth.cos(a) * len, 0.5f, Mth.sin(a) * len);
        bolt(m, vc, new Vector3f(g).add(Mth.cos(a) * 4f, 1f, Mth.sin(a) * 4f), to,
            random, 5, 0.22f, 0.35f, 0.9f * k * dim, 2,
            random.nextInt(4) == 0 ? VIOLET : WHITE_BLUE);
      }
    }

    float crater = Mth.clamp(1f - since / 70f, 0, 1) * dim;
    Geo.discIn(m, vc, g, ex, ez, 28f, 64, CYAN[0], CYAN[1], CYAN[2], 0.55f * crater, 0f);
  }

  /**
   * Latitude and longitude quads, 14 by 28. Each vertex's alpha blends from aRim at the silhouette
   * to aFacing where the surface faces the camera, judged from the direction to the sphere's
   * centre.
   */
  private static void sphere(Matrix4f m, VertexConsumer vc, Vector3f c, float r,
                             float[] col, float aFacing, float aRim) {
    int rings = 14, segs = 28;
    Vector3f toEye = new Vector3f(c).negate().normalize();
    for (int i = 0; i < rings; i++) {
      float p0 = Mth.PI * i / rings, p1 = Mth.PI * (i + 1) / rings;
      for (int j = 0; j < segs; j++) {
        float q0 = Mth.TWO_PI * j / segs, q1 = Mth.TWO_PI * (j + 1) / segs;
        float[][] corners = {{p0, q0}, {p1, q0}, {p1, q1}, {p0, q1}};
        for (float[] k : corners) {
          Vector3f n = new Vector3f(Mth.sin(k[0]) * Mth.cos(k[1]), Mth.cos(k[0]),
              Mth.sin(k[0]) * Mth.sin(k[1]));
          float a = Mth.lerp(Math.abs(n.dot(toEye)), aRim, aFacing);
          Sculpt.vertex(m, vc, new Vector3f(n).mul(r).add(c), col[0], col[1], col[2], a, 0.5f, 0.5f);
        }
      }
    }
  }

  /**
   * Skips faint bolts at alpha 0.01 or less; Bolt.generate fills the arc list, and each arc is
   * drawn twice.
   */
  private static void bolt(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f to,
                           RandomSource random, int levels, float chaos, float width,
                           float alpha, int branches, float[] col) {
    if (alpha <= 0.01f) return;
    List<Bolt.Arc> out = new ArrayList<>();
    Bolt.generate(out, from, to, random, levels, chaos, width, alpha, branches);
    // Camera-relative coordinates put the viewer at the origin.
    Vector3f eye = new Vector3f();
    for (Bolt.Arc a : out) {
      // wide faint glow first, then the bright core on top
      Geo.strand(m, vc, a.from(), a.to(), eye, a.width() * 3.5f,
          col[0] * 0.45f, col[1] * 0.60f, col[2], a.alpha() * 0.20f, a.alpha() * 0.20f);
      Geo.strand(m, vc, a.from(), a.to(), eye, a.width(),
          col[0], col[1], col[2], a.alpha(), a.alpha());
    }
  }

  /**
   * Shorthand for bolt in white-blue.
   */
  private static void drawBolt(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f to,
                               RandomSource random, int levels, float chaos, float width,
                               float alpha, int branches) {
    bolt(m, vc, from, to, random, levels, chaos, width, alpha, branches, WHITE_BLUE);
  }

  /**
   * Flare sprites: one of size 70 above the end point for 20 ticks after impact, decaying as
   * e^(−t/4), and one of size 12 + n at each landed strike, fading as k² over 8 ticks.
   */
  private static void halos(Matrix4f m, VertexConsumer vc, View v,
                            Vector3f right, Vector3f up) {
    float afterImpact = v.flight - 275f;
    if (afterImpact >= 0 && afterImpact < 20) {
      float k = (float) Math.exp(-afterImpact / 4f);
      Geo.billboard(m, vc, v.last.x, v.last.y + 8f, v.last.z, right, up, 70f,
          0f, 0f, 1f, 1f, WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2], 0.7f * k);
    }
    for (Falling f : v.falling) {
      float since = v.time - f.mark.time - FALL_TICKS;
      if (since < 0) continue;
      float k = Mth.clamp(1f - since / 8f, 0, 1);
      Geo.billboard(m, vc, f.ground.x, f.ground.y + 2f, f.ground.z, right, up,
          12f + f.mark.n, 0f, 0f, 1f, 1f, WHITE_BLUE[0], WHITE_BLUE[1], WHITE_BLUE[2],
          0.3f * k * k);
    }
  }
}

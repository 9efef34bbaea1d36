#version 150

// One crystal garden ray-marched inside its box: seven hexagonal petals and a central spike,
// from the same seeded hash as StillCrystals' mesh. The scene snapshot (Sampler0) is seen through
// it, bent by Refract; Crack cuts lines into it, Glint makes it sparkle, SunDir lights it.

uniform sampler2D Sampler0;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Base;
uniform float Size;
uniform int Seed;
uniform float Grow;
uniform float Crack;
uniform float Glint;
uniform vec3 BoxLo;
uniform vec3 BoxHi;
uniform float Refract;
uniform vec3 SunDir;
uniform vec2 ScreenSize;
uniform float Clock;

in vec3 worldPos;
in vec3 eyePos;

out vec4 fragColor;

const int PETALS = 7;
const float PI = 3.14159265;

uint hash(uint x) {
    x ^= x >> 16u;
    x *= 0x7feb352du;
    x ^= x >> 15u;
    x *= 0x846ca68bu;
    x ^= x >> 16u;
    return x;
}

float rnd(int i) {
    return float(hash(uint(Seed * 131 + i)) >> 8u) / 16777216.0;
}

// distance to one petal: a hexagonal prism to its shoulder, then a point to its apex
float petal(vec3 p, int i) {
    float a; float tilt; float len; float rad;
    if (i == PETALS) {
        a = rnd(40) * 2.0 * PI; tilt = 0.06; len = Size * 1.05; rad = Size * 0.15;
    } else {
        a = 2.0 * PI * float(i) / float(PETALS) + (rnd(i * 3) - 0.5) * 0.6;
        tilt = 0.34 + 0.5 * rnd(i * 3 + 1);
        len = Size * (0.55 + 0.45 * rnd(i * 3 + 2));
        rad = Size * (0.09 + 0.06 * rnd(i + 20));
    }
    float twist = rnd(i + 30) * PI / 3.0;
    len *= Grow;
    rad *= 0.35 + 0.65 * Grow;
    vec3 u = vec3(sin(tilt) * cos(a), cos(tilt), sin(tilt) * sin(a));
    vec3 helper = abs(u.y) < 0.95 ? vec3(0.0, 1.0, 0.0) : vec3(1.0, 0.0, 0.0);
    vec3 ax = normalize(cross(u, helper));
    vec3 bx = cross(u, ax);
    float h = dot(p, u);
    vec2 q = vec2(dot(p, ax), dot(p, bx));
    // the hexagon's flat faces sit at rad
    float hex = 0.0;
    for (int k = 0; k < 3; k++) {
        float ang = float(k) * PI / 3.0 - twist + PI / 6.0;
        hex = max(hex, abs(dot(q, vec2(cos(ang), sin(ang)))));
    }
    float shoulder = len * 0.68;
    float r = h < shoulder ? rad : rad * max(len - h, 0.0) / max(len - shoulder, 0.001);
    float side = hex - r;
    float ends = max(-h, h - len);
    return max(side, ends);
}

float garden(vec3 p) {
    float d = 1e9;
    for (int i = 0; i <= PETALS; i++) d = min(d, petal(p - Base, i));
    return d;
}

vec3 normalAt(vec3 p) {
    vec2 e = vec2(0.01, 0.0);
    return normalize(vec3(garden(p + e.xyy) - garden(p - e.xyy),
                          garden(p + e.yxy) - garden(p - e.yxy),
                          garden(p + e.yyx) - garden(p - e.yyx)));
}

void main() {
    if (Grow <= 0.01) discard;
    vec3 dir = normalize(worldPos - eyePos);
    // where the ray enters and leaves the box
    vec3 inv = 1.0 / dir;
    vec3 t0 = (BoxLo - eyePos) * inv;
    vec3 t1 = (BoxHi - eyePos) * inv;
    float tNear = max(max(min(t0.x, t1.x), min(t0.y, t1.y)), min(t0.z, t1.z));
    float tFar = min(min(max(t0.x, t1.x), max(t0.y, t1.y)), max(t0.z, t1.z));
    float t = max(tNear, 0.0);
    bool hit = false;
    for (int i = 0; i < 96 && t < tFar; i++) {
        float d = garden(eyePos + dir * t);
        if (d < 0.004) { hit = true; break; }
        t += max(d * 0.8, 0.004);
    }
    if (!hit) discard;

    vec3 p = eyePos + dir * t;
    vec3 n = normalAt(p);
    // the scene behind, bent by the surface
    vec2 screen = gl_FragCoord.xy / ScreenSize;
    vec3 bent = refract(dir, n, 0.75);
    vec2 offset = (ModelViewMat * vec4(bent - dir, 0.0)).xy * 0.08 * Refract;
    vec3 behind = texture(Sampler0, clamp(screen + offset, 0.0, 1.0)).rgb;

    vec3 ice = vec3(0.62, 0.84, 1.0);
    vec3 c = mix(behind, behind * ice, 0.55);
    float fresnel = pow(1.0 - abs(dot(n, dir)), 3.0);
    c += ice * fresnel * 0.6;
    vec3 sun = normalize(SunDir);
    c += vec3(1.0) * pow(max(dot(reflect(dir, n), sun), 0.0), 24.0) * 0.8;
    c *= 0.75 + 0.25 * max(dot(n, sun), 0.0);

    vec3 local = (p - Base) / max(Size, 0.001);
    // cracks: thin bright lines through the body, more with Crack
    float lines = abs(sin(dot(local, vec3(17.0, 23.0, 11.0)) + rnd(50) * 6.0))
                * abs(sin(dot(local, vec3(-13.0, 29.0, 19.0)) + rnd(51) * 6.0));
    c += vec3(0.9, 0.97, 1.0) * Crack * smoothstep(0.06, 0.0, lines) * 0.8;
    // glints: small twinkles that come and go with the clock
    float tw = fract(sin(dot(floor(local * 12.0), vec3(12.9898, 78.233, 37.719)) + floor(Clock * 4.0)) * 43758.5453);
    c += vec3(1.0) * step(0.985, tw) * Glint * 2.0;

    vec4 clip = ProjMat * ModelViewMat * vec4(p, 1.0);
    gl_FragDepth = clip.z / clip.w * 0.5 + 0.5;
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}

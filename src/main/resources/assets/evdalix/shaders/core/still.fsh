#version 150

// The Stilled World's screen pass over a copy of the frame: what is seen through the field's
// sphere (Centre, Radius; eye-relative) turns grey and cold, its edge (Shell) glows, the thaw
// pulse (Thaw, negative for none) rings outward after the shatter, and Flash whitens it all.

uniform sampler2D Sampler0;
uniform mat4 View;
uniform mat4 Projection;
uniform vec3 Centre;
uniform vec3 Eye;
uniform float Radius;
uniform float Thaw;
uniform float Strength;
uniform float Shell;
uniform float Flash;
uniform float Clock;
uniform vec2 ScreenSize;

in vec2 texCoord;

out vec4 fragColor;

// length of the ray's path through a sphere, from the eye (origin) along dir
float chord(vec3 dir, vec3 centre, float r) {
    float b = dot(centre, dir);
    float h = b * b - dot(centre, centre) + r * r;
    if (h <= 0.0) return 0.0;
    h = sqrt(h);
    return max(b + h, 0.0) - max(b - h, 0.0);
}

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

void main() {
    vec3 c = texture(Sampler0, texCoord).rgb;

    // the view ray of this pixel, eye-relative
    vec2 ndc = gl_FragCoord.xy / max(ScreenSize, vec2(1.0)) * 2.0 - 1.0;
    vec4 far = inverse(Projection * View) * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w);

    float r = max(Radius, 0.001);
    bool inside = length(Centre) < r;
    float through = chord(dir, Centre, r);
    float stilled = inside ? 1.0 : clamp(through / r, 0.0, 1.0);

    // grey and cold
    float grey = dot(c, vec3(0.299, 0.587, 0.114));
    vec3 cold = grey * vec3(0.78, 0.9, 1.08);
    c = mix(c, cold, stilled * Strength * 0.85);

    // the shell: bright where the ray only grazes the sphere
    if (through > 0.0) {
        c += vec3(0.55, 0.8, 1.0) * exp(-through / (r * 0.12)) * Shell * 0.6 * Strength;
    }
    // frost glints fixed to the world through the wrapped eye position
    vec3 cell = floor((Eye + dir * 6.0) * 3.0);
    float glint = step(0.996, hash(cell + floor(Clock * 2.0)));
    c += vec3(0.8, 0.92, 1.0) * glint * stilled * Shell * 0.5;

    // the thaw pulse after the shatter
    if (Thaw >= 0.0) {
        float t = chord(dir, Centre, Thaw);
        float fade = clamp(1.0 - Thaw / (r * 1.3), 0.0, 1.0);
        if (t > 0.0) c += vec3(0.85, 0.95, 1.0) * exp(-t / (Thaw * 0.1 + 0.5)) * fade;
    }

    c = mix(c, vec3(0.88, 0.95, 1.0), clamp(Flash, 0.0, 1.0));
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}

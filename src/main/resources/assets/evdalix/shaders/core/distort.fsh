#version 150

// One full-screen pass over a copy of the frame: the smear toward Centre, the heat shimmer,
// the grey wash, the red wash, and the tint (Spill) of the flash and the washes.

uniform sampler2D Sampler0;
uniform vec2 Centre;
uniform float Strength;
uniform float Wobble;
uniform float Clock;
uniform float Ratio;
uniform float Drain;
uniform float Blood;
uniform vec3 Spill;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 uv = texCoord;
    // the shimmer: a small moving wave offset
    uv += vec2(sin(uv.y * 48.0 + Clock * 7.0), cos(uv.x * 40.0 + Clock * 5.0)) * Wobble;

    // the smear: samples walked toward the centre, stronger with Strength
    vec2 toCentre = Centre - uv;
    vec3 c = vec3(0.0);
    for (int i = 0; i < 12; i++) {
        c += texture(Sampler0, clamp(uv + toCentre * Strength * float(i) / 12.0, 0.0, 1.0)).rgb;
    }
    c /= 12.0;

    vec2 d = uv - Centre;
    d.x *= Ratio;
    float dist = length(d);
    // the flash: a glow of the tint around the centre
    c += Spill * Strength * 0.8 * exp(-dist * 5.0);

    float grey = dot(c, vec3(0.299, 0.587, 0.114));
    // the grey wash, a little tinted
    c = mix(c, grey * mix(vec3(1.0), Spill, 0.4), clamp(Drain, 0.0, 1.0));
    // the red wash, heavier toward the edges
    float edge = smoothstep(0.15, 0.85, dist);
    c = mix(c, grey * Spill * 1.2, clamp(Blood * mix(0.35, 1.0, edge), 0.0, 1.0));

    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}

#version 150

// The crystal's bounding box, in eye-relative coordinates.

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec3 worldPos;
out vec3 eyePos;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    worldPos = Position;
    eyePos = (inverse(ModelViewMat) * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
}

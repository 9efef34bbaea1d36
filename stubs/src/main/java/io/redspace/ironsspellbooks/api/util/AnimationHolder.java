// Stand-in for Iron's AnimationHolder: names a caster animation.
package io.redspace.ironsspellbooks.api.util;

public class AnimationHolder {
    private final String path;
    private final boolean playOnce;

    public AnimationHolder(String path, boolean playOnce) {
        this.path = path;
        this.playOnce = playOnce;
    }

    public String getPath() { return path; }
    public boolean isPlayOnce() { return playOnce; }
}

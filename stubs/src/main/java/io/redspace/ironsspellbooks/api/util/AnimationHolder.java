// Stand-in for Iron's AnimationHolder: names a caster animation.
package io.redspace.ironsspellbooks.api.util;

public class AnimationHolder {

    public AnimationHolder(String path, boolean playOnce) {
    }
}

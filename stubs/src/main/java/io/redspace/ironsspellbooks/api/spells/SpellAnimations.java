// Stand-in for Iron's SpellAnimations: the caster animations the mod's spells name.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.util.AnimationHolder;

public class SpellAnimations {
    public static final AnimationHolder ANIMATION_LONG_CAST = new AnimationHolder("long_cast", false);
    public static final AnimationHolder CHARGE_RAISED_HAND = new AnimationHolder("charge_raised_hand", false);
}

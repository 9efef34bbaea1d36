package com.evdalix;

import net.minecraft.world.level.GameRules;

/**
 * The rule is registered in the static initializer, so init must run before worlds read it.
 */
public final class GsGameRules {

    /**
     * Game rule {@code evdalixOnePerBook}, on by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ONE_PER_BOOK =
            GameRules.register("evdalixOnePerBook", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(true));

    private GsGameRules() {}

    /** Loads the class. */
    public static void init() {}
}

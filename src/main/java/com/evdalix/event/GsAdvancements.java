package com.evdalix.event;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The advancements that hang off the Apex spells, granted from one place.
 *
 * <p>Every path here has to match an advancement the server knows, or the grant
 * is a silent no-op.
 */
public final class GsAdvancements {

    /**
     * Thresholds count as met at or above their value. PACKED also sets closed_casket at PACKED /
     * 2 = 5, so changing PACKED moves that one too. ROOMFUL is shared by three spells.
     */
    private static final int SCORCHED = 8;
    private static final int STORM_CROWD = 10;
    private static final int CONGREGATION = 60;
    private static final int ROOM = 12;
    private static final int PACKED = 10;
    private static final int ROOMFUL = 8;

    private GsAdvancements() {
    }

    /** Grants root and full_circle, and congregation when the cast killed. */
    public static void fired(ServerPlayer caster, boolean killed) {
        award(caster, "root");
        award(caster, "full_circle");
        if (killed) {
            award(caster, "congregation");
        }
    }

    /** Grants sunfall, and solar_eclipse for a large catch. */
    public static void sunfell(ServerPlayer caster, int caught) {
        award(caster, "sunfall");
        if (caught >= SCORCHED) {
            award(caster, "solar_eclipse");
        }
    }

    /**
     * Grants skybreak, one_strike for a large catch, and nowhere_to_hide when
     * something was caught and none of it was sheltered.
     *
     * @param caught how many were struck.
     * @param sheltered of those, how many were sheltered.
     */
    public static void skybroke(ServerPlayer caster, int caught, int sheltered) {
        award(caster, "skybreak");
        if (caught >= STORM_CROWD) {
            award(caster, "one_strike");
        }
        // Nothing caught never counts as nothing sheltered.
        if (caught > 0 && sheltered == 0) {
            award(caster, "nowhere_to_hide");
        }
    }

    /** Grants world_tree, and well_fed for a tree that reached its last generation. */
    public static void treeBloomed(ServerPlayer caster, int generation, int maxGeneration) {
        award(caster, "world_tree");
        // feed() never goes past the cap, so in practice this fires only on equality.
        if (generation >= maxGeneration) {
            award(caster, "well_fed");
        }
    }

    /** Grants heaven_gate, and standing_judgement for a large count judged. */
    public static void gateHeld(ServerPlayer caster, int judged) {
        award(caster, "heaven_gate");
        if (judged >= CONGREGATION) {
            award(caster, "standing_judgement");
        }
    }

    /** Grants the_gaze, and no_ones_side for many held. */
    public static void gazed(ServerPlayer caster, int held, int looked) {
        award(caster, "the_gaze");
        if (held >= ROOM) {
            award(caster, "no_ones_side");
        }
    }

    /** Grants colosseum, and full_house for many killed. */
    public static void penned(ServerPlayer caster, int killed) {
        award(caster, "colosseum");
        if (killed >= PACKED) {
            award(caster, "full_house");
        }
    }

    /** Grants voidgrip, and off_your_feet for many slammed. */
    public static void gripped(ServerPlayer caster, int slammed) {
        award(caster, "voidgrip");
        if (slammed >= ROOMFUL) {
            award(caster, "off_your_feet");
        }
    }

    /** Grants reckoning, and nothing_left for many struck. */
    public static void reckoned(ServerPlayer caster, int struck) {
        award(caster, "reckoning");
        if (struck >= ROOMFUL) {
            award(caster, "nothing_left");
        }
    }

    /** Grants black_coffin, and closed_casket for many caught. */
    public static void coffined(ServerPlayer caster, int caught) {
        award(caster, "black_coffin");
        // Integer division: 10 / 2 = 5.
        if (caught >= PACKED / 2) {
            award(caster, "closed_casket");
        }
    }

    /** Grants thousand_blades, and not_one_missed when every launched blade landed. */
    public static void armed(ServerPlayer caster, int landed, int launched) {
        award(caster, "thousand_blades");
        // Zero launched never earns it, even though 0 >= 0.
        if (launched > 0 && landed >= launched) {
            award(caster, "not_one_missed");
        }
    }

    /** Grants phoenix, and from_the_ashes for many kills. */
    public static void reborn(ServerPlayer caster, int kills) {
        award(caster, "phoenix");
        if (kills >= PACKED) {
            award(caster, "from_the_ashes");
        }
    }

    /** Grants thunder_dragon, and eye_of_the_storm for many kills. */
    public static void unleashed(ServerPlayer caster, int strikes, int kills) {
        award(caster, "thunder_dragon");
        if (kills >= ROOMFUL) {
            award(caster, "eye_of_the_storm");
        }
    }

    /** Grants full_bloom, and in_full_flower for many kills. */
    public static void bloomed(ServerPlayer caster, int kills) {
        award(caster, "full_bloom");
        if (kills >= PACKED) {
            award(caster, "in_full_flower");
        }
    }

    /** Grants ice_age, and absolute_zero for many kills. */
    public static void froze(ServerPlayer caster, int kills) {
        award(caster, "ice_age");
        if (kills >= PACKED) {
            award(caster, "absolute_zero");
        }
    }

    /** Grants crimson_threads, and bled_dry for many kills. */
    public static void bledDry(ServerPlayer caster, int kills) {
        award(caster, "crimson_threads");
        if (kills >= PACKED) {
            award(caster, "bled_dry");
        }
    }

    /** Grants dimension_cut, and world_cleaver for many kills. */
    public static void cleaved(ServerPlayer caster, int kills) {
        award(caster, "dimension_cut");
        if (kills >= PACKED) {
            award(caster, "world_cleaver");
        }
    }

    /** Grants stilled_world, and times_up for many kills. */
    public static void stilled(ServerPlayer caster, int kills) {
        award(caster, "stilled_world");
        if (kills >= PACKED) {
            award(caster, "times_up");
        }
    }

    /** Grants glaciation. */
    public static void glaciated(ServerPlayer caster, int sealed, float peak) {
        award(caster, "glaciation");
    }

    /** Grant every criterion of one. A no-op for a player who already has it. */
    public static void award(ServerPlayer player, String path) {
        ResourceLocation id = com.evdalix.EvdaLix.id(path);
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        // The advancement is unknown to the server, so nothing is granted.
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Skips an advancement the player has already completed.
        if (progress.isDone()) {
            return;
        }
        // Grants each criterion still missing, so advancements with several criteria complete too.
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }
}

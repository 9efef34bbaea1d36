/*
 * Builds two NeoForge config specs once, when this class is first loaded. Each builder is handed
 * to a constructor that defines its values section by section, and configure returns both the
 * object holding those value handles and the finished spec. Game code reads settings through the
 * handles; the Colosseum, for example, reads COMMON.damageMultiplier. The common settings shape
 * how the spells behave, and the client settings shape only what gets drawn.
 */
package com.evdalix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Common and client config specs. The common config holds the spells' dials
 * (damage, targets, timing, whether they hold); the client config is
 * presentation only.
 */
public final class GsConfig {

    public static final Common COMMON;
    public static final ModConfigSpec COMMON_SPEC;
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // configure runs Common's constructor against this builder and then builds the spec, so
        // every value field is assigned before COMMON_SPEC exists.
        Pair<Common, ModConfigSpec> c = new ModConfigSpec.Builder().configure(Common::new);
        COMMON = c.getLeft();
        COMMON_SPEC = c.getRight();
        // A separate builder, so the client keys land in their own spec rather than alongside the
        // common ones.
        Pair<Client, ModConfigSpec> cl = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = cl.getLeft();
        CLIENT_SPEC = cl.getRight();
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private GsConfig() {}

    public static final class Common {

        // --- general ---------------------------------------------------------

        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.IntValue maxTargets;
        public final ModConfigSpec.BooleanValue onePerBook;

        // --- sigil -----------------------------------------------------------

        public final ModConfigSpec.IntValue chargeSeconds;
        public final ModConfigSpec.BooleanValue sigilBinds;
        public final ModConfigSpec.BooleanValue scorchesGround;

        // --- the gaze --------------------------------------------------------

        public final ModConfigSpec.BooleanValue gazeHolds;

        // --- black coffin ---------------------------------------------------

        public final ModConfigSpec.BooleanValue coffinHolds;

        // --- the nine domains -----------------------------------------------

        public final ModConfigSpec.BooleanValue fieldsPave;

        // --- glaciation -----------------------------------------------------

        public final ModConfigSpec.BooleanValue glaciationBreaksBlocks;
        public final ModConfigSpec.BooleanValue glaciationFreezesGround;
        public final ModConfigSpec.BooleanValue glaciationThaws;

        /**
         * Package-private, so instances come only from configure above. Each push names a section
         * and must be matched by a pop before the next one; a missing pop would nest every later
         * key under the wrong path.
         */
        Common(final ModConfigSpec.Builder b) {
            b.comment("Every spell in this mod").push("general");

            // The Colosseum multiplies this into every lance, bleed and fall hit. At power 20 and
            // 1.0, a lance deals 20 × 0.22 × 1.0 = 4.4; at 1.5 it deals 6.6; at the floor of 0.0
            // every hit is zero.
            damageMultiplier = b
                .comment("Scales everything these spells deal.")
                .defineInRange("damageMultiplier", 1.0, 0.0, 10.0);

            // The lower bound of 1 keeps the cap from ever reaching zero.
            maxTargets = b
                .comment("Hard cap on how many things one casting may hit.")
                .defineInRange("maxTargets", 64, 1, 512);

            onePerBook = b
                .comment("A spell book may hold only one Apex Arcana ultimate (Iron's own spells are never",
                        "limited). Turn this off to let a book carry as many as it has slots. There is also",
                        "a gamerule, /gamerule evdalixOnePerBook, so it can be changed per world in game;",
                        "the limit applies only while both this and the gamerule are on.")
                .define("onePerBook", true);

            b.pop();

            b.comment("Grand Sigil").push("sigil");

            // At the default of 7, five sevenths gives 5 seconds of runes and 2 seconds of
            // wind-up. At the floor of 3, that becomes about 2.14 and 0.86 seconds.
            chargeSeconds = b
                .comment("How long the ritual takes, from the circle being drawn to the",
                        "column landing. The twelve runes light across the first five",
                        "sevenths of it; the wind-up is the rest.")
                .defineInRange("chargeSeconds", 7, 3, 120);

            // The key is binds under sigil, so the entry in the file is sigil.binds, not the field
            // name.
            sigilBinds = b
                .comment("Whether the circle holds the creature it was drawn under.",
                        "This is the spell: turn it off and the ritual still runs and the",
                        "column still lands, but the target can walk out of the ring -- which",
                        "ends it, because the circle only ever hits that one thing.")
                .define("binds", true);

            scorchesGround = b
                .comment("Whether the column of light leaves a ring of fire when it fires.",
                        "Off by default: this is the only thing the spell does to the world.")
                .define("scorchesGround", false);

            b.pop();

            b.comment("The Gaze").push("gaze");

            // This is stored as gaze.holds. The identical key in the coffin section does not
            // clash, because each sits under its own pushed path.
            gazeHolds = b
                .comment("Whether being watched stops you moving and casting.",
                        "This is the spell: turn it off and the eye still opens and",
                        "still burns everything under it, but nothing is held. Worth",
                        "turning off on a PvP server that would rather not have a", "fourteen-second lockdown in it.")
                .define("holds", true);

            b.pop();

            b.comment("Black Coffin").push("coffin");

            // This is the coffin's own holds key, kept apart from the gaze's by the coffin section
            // pushed above it.
            coffinHolds = b
                .comment("Whether being shut in the box stops you walking out of it.",
                        "This is the spell: the lances are four seconds long and they only",
                        "land on something that is still there. Turn it off and the box",
                        "still closes and still drives its lances, but anything quick",
                        "enough can leave through the wall. Spells are never taken away --",
                        "being sealed in a box with four seconds to answer it is a better",
                        "fight than being sealed in a box.")
                .define("holds", true);

            b.pop();

            b.comment("The nine domains").push("fields");

            // This is stored as fields.pave, one switch shared by all nine domains rather than one
            // switch each.
            fieldsPave = b
                .comment("Whether a domain repaves the ground inside it.",
                        "This is what the nine field spells are: the buff and the debuff are",
                        "one piece of terrain read from two sides. Turn it off and they still",
                        "hold and still favour their caster, but the floor does not change.",
                        "Nothing is ever destroyed either way -- every block is written down",
                        "with what was under it and put back when the domain ends.")
                .define("pave", true);

            b.pop();

            b.comment("Glaciation").push("glaciation");

            // This is stored as glaciation.breaksBlocks. Unlike the frozen ground, nothing records
            // these blocks, so turning it on is the one setting here whose effect on the world is
            // permanent.
            glaciationBreaksBlocks = b
                .comment("Whether the falling seracs break the floor they land on.",
                        "Off by default: these blocks are destroyed for good, never put back.")
                .define("breaksBlocks", false);

            glaciationFreezesGround = b
                .comment("Whether the landed glacier turns the ground around it to ice and snow.")
                .define("freezesGround", true);

            glaciationThaws = b
                .comment("Whether the frozen ground is put back as it was when the glacier shatters.",
                        "Only blocks that are still ice or snow are put back.")
                .define("thaws", true);

            // Closing the last common section, so Common's constructor ends with no section left
            // open.
            b.pop();
        }
    }

    /**
     * Built from its own builder into CLIENT_SPEC, so these values stay separate from the common
     * spec and set only what this machine draws.
     */
    public static final class Client {

        public final ModConfigSpec.BooleanValue screenDistortion;
        public final ModConfigSpec.BooleanValue screenFlash;
        public final ModConfigSpec.IntValue detail;

        Client(final ModConfigSpec.Builder b) {
            b.comment("What this machine draws").push("visuals");

            // The key sits under visuals, matching the section this constructor pushes.
            screenDistortion = b
                .comment("The radial smear across the screen when the circle fires.",
                        "This one copies the framebuffer and runs a shader over it. If another",
                        "mod owns the pipeline -- Optifine, Iris, a shaderpack -- turn it off.")
                .define("screenDistortion", true);

            screenFlash = b
                .comment("The white wash over the screen at the moment of firing.")
                .define("screenFlash", true);

            // With a range of 0 to 2 and a default of 2, the default is already the finest level;
            // nothing above it can be set.
            detail = b
                .comment("How finely the circles are tessellated.",
                        "2 is what the spell was drawn for; 1 halves the segment counts;",
                        "0 draws the rings and the beam and skips the ornament.")
                .defineInRange("detail", 2, 0, 2);

            // Closes visuals, balancing the single push in this constructor.
            b.pop();
        }
    }
}

/*
 * Defines two client display toggles in a ForgeConfigSpec built once in the static initializer
 * under a marrelics section. The getters return each value's current setting.
 */
package com.taldania.marrelics.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ClientConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue FIRST_PERSON_SHIELDS;
    public static final ForgeConfigSpec.BooleanValue RELIC_SHADOWS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Every define between push and pop lands under the marrelics section, so these keys are
        // read as marrelics.firstPersonShields and marrelics.relicShadows.
        builder.push("marrelics");

        FIRST_PERSON_SHIELDS = builder
                .comment("Draw a shield bubble around you when the camera is inside it — that is, on",
                        "yourself in first person. Turn off and your own bubble is only drawn from",
                        "outside, in third person and to everyone else; other players' shields are",
                        "unaffected either way.",
                        "Off is worth trying if you find the film over the view distracting in a fight,",
                        "or if a shader pack does something strange with it.")
                .define("firstPersonShields", true);

        RELIC_SHADOWS = builder
                .comment("Let the models of worn relics cast shadows under a shader pack.",
                        "A shader pack draws every entity once more each frame for its shadow map. Off, the",
                        "relics are left out of that drawing: a crown, a necklace or a flask casts no shadow",
                        "of its own, and the frame is spared drawing each of them a second time. The Illusion",
                        "Cape's cloth casts its shadow either way.")
                .define("relicShadows", false);

        builder.pop();
        // Built only after both values are defined, since the spec freezes whatever the builder
        // holds at this point.
        SPEC = builder.build();
    }

    private ClientConfig() {
    }

    public static boolean firstPersonShields() {
        // Reads the live value on each call rather than caching it; in Forge, reading before the
        // config file is loaded fails.
        return FIRST_PERSON_SHIELDS.get();
    }

    public static boolean relicShadows() {
        return RELIC_SHADOWS.get();
    }
}

/*
 * Holds the keyframe data for the Spectral Werewolf's two clips, the looping 0.5-second run and
 * the one-shot 0.4-second bite, along with the list of bone paths that channels address and an ALL
 * array holding both clips. Each Clip is built once, during static initialization, from an array
 * of Channels. Each Channel pairs a bone path with a ROTATION or POSITION target and a
 * time-ordered Keyframe array, built through the k helpers. In every channel shown, the last
 * keyframe time equals the clip length. In RUN, each channel's first and last values are equal, so
 * the loop closes without a jump. In BITE, every channel starts and ends at zero, so the pose at
 * the end matches the pose at the start.
 */
package com.taldania.marrelics.client.model;

/**
 * Keyframed clips for the Spectral Werewolf model.
 * <p>
 * Every channel names its bone by the full slash-separated path
 * ("body/pelvis/abdomen/torso/neck/head") and targets either its rotation or
 * its position.
 */
public final class SpectralWerewolfAnimations {


    /**
     * The constructor is private and does nothing, so the class is never instantiated and all of
     * its data is read through static fields. One bone may appear in two channels, one for each
     * target. For example, RUN uses "body" for both ROTATION and POSITION, and BITE does the same
     * for "neck" and "jaw". The rotation values look like radians: the jaw's 0.78540 is the 45
     * degrees named in the bite comment. In RUN, the right-side limb channels repeat the left-side
     * values with inner times shifted by +0.03. For example, 0.09 becomes 0.12 and 0.42 becomes
     * 0.45, while 0.00 and 0.50 stay fixed so the loop still meets at the clip length.
     */
    private SpectralWerewolfAnimations() {
    }

    /**
     * Every bone path of the model, each parent listed before its children.
     */
    public static final String[] BONE_PATHS = {
            "body",
            "body/pelvis",
            "body/pelvis/abdomen",
            "body/pelvis/abdomen/torso",
            "body/pelvis/abdomen/torso/dorsal_mane_front",
            "body/pelvis/abdomen/torso/dorsal_mane_mid",
            "body/pelvis/abdomen/torso/dorsal_mane_rear",
            "body/pelvis/abdomen/torso/dorsal_mane_trailing",
            "body/pelvis/abdomen/torso/left_dorsal_mane",
            "body/pelvis/abdomen/torso/left_shoulder_ruff",
            "body/pelvis/abdomen/torso/left_mane_mantle",
            "body/pelvis/abdomen/torso/right_dorsal_mane",
            "body/pelvis/abdomen/torso/right_shoulder_ruff",
            "body/pelvis/abdomen/torso/right_mane_mantle",
            "body/pelvis/abdomen/torso/neck",
            "body/pelvis/abdomen/torso/neck/nape_mane",
            "body/pelvis/abdomen/torso/neck/throat_ruff",
            "body/pelvis/abdomen/torso/neck/left_neck_ruff",
            "body/pelvis/abdomen/torso/neck/right_neck_ruff",
            "body/pelvis/abdomen/torso/neck/head",
            "body/pelvis/abdomen/torso/neck/head/left_brow",
            "body/pelvis/abdomen/torso/neck/head/left_eye",
            "body/pelvis/abdomen/torso/neck/head/right_brow",
            "body/pelvis/abdomen/torso/neck/head/right_eye",
            "body/pelvis/abdomen/torso/neck/head/muzzle",
            "body/pelvis/abdomen/torso/neck/head/muzzle/nose",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/upper_fang_outer_left",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/upper_tooth_inner_left",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/upper_tooth_inner_right",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/upper_fang_outer_right",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/left_upper_side_fang",
            "body/pelvis/abdomen/torso/neck/head/muzzle/upper_fangs/right_upper_side_fang",
            "body/pelvis/abdomen/torso/neck/head/jaw",
            "body/pelvis/abdomen/torso/neck/head/jaw/mouth_glow",
            "body/pelvis/abdomen/torso/neck/head/jaw/lower_fangs",
            "body/pelvis/abdomen/torso/neck/head/jaw/lower_fangs/lower_fang_left",
            "body/pelvis/abdomen/torso/neck/head/jaw/lower_fangs/lower_tooth_left",
            "body/pelvis/abdomen/torso/neck/head/jaw/lower_fangs/lower_tooth_right",
            "body/pelvis/abdomen/torso/neck/head/jaw/lower_fangs/lower_fang_right",
            "body/pelvis/abdomen/torso/neck/head/jaw/chin_ruff",
            "body/pelvis/abdomen/torso/neck/head/left_ear",
            "body/pelvis/abdomen/torso/neck/head/left_cheek_ruff",
            "body/pelvis/abdomen/torso/neck/head/right_ear",
            "body/pelvis/abdomen/torso/neck/head/right_cheek_ruff",
            "body/pelvis/abdomen/torso/neck/head/crown_ruff",
            "body/pelvis/abdomen/torso/left_arm",
            "body/pelvis/abdomen/torso/left_arm/left_forearm",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_elbow_ruff",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_1",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_1/left_front_digit_1_claw",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_2",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_2/left_front_digit_2_claw",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_3",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_3/left_front_digit_3_claw",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_4",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_4/left_front_digit_4_claw",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_thumb",
            "body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_thumb/left_thumb_claw",
            "body/pelvis/abdomen/torso/right_arm",
            "body/pelvis/abdomen/torso/right_arm/right_forearm",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_elbow_ruff",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_1",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_1/right_front_digit_1_claw",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_2",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_2/right_front_digit_2_claw",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_3",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_3/right_front_digit_3_claw",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_4",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_4/right_front_digit_4_claw",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_thumb",
            "body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_thumb/right_thumb_claw",
            "body/pelvis/abdomen/abdomen_mane",
            "body/pelvis/abdomen/left_rib_1",
            "body/pelvis/abdomen/left_rib_2",
            "body/pelvis/abdomen/left_rib_3",
            "body/pelvis/abdomen/right_rib_1",
            "body/pelvis/abdomen/right_rib_2",
            "body/pelvis/abdomen/right_rib_3",
            "body/pelvis/left_thigh",
            "body/pelvis/left_thigh/left_shin",
            "body/pelvis/left_thigh/left_shin/left_hock",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_1",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_1/left_hind_digit_1_claw",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_2",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_2/left_hind_digit_2_claw",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_3",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_3/left_hind_digit_3_claw",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_4",
            "body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_4/left_hind_digit_4_claw",
            "body/pelvis/right_thigh",
            "body/pelvis/right_thigh/right_shin",
            "body/pelvis/right_thigh/right_shin/right_hock",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_1",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_1/right_hind_digit_1_claw",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_2",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_2/right_hind_digit_2_claw",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_3",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_3/right_hind_digit_3_claw",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_4",
            "body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_4/right_hind_digit_4_claw",
            "body/pelvis/tail_base",
            "body/pelvis/tail_base/tail_mid",
            "body/pelvis/tail_base/tail_mid/tail_tip",
            "body/pelvis/tail_base/tail_mid/tail_tip/tail_wisp"
    };

    // ----- Looping gallop cycle ----------------------------------------------
    public static final SpectralWerewolfAnimator.Clip RUN = new SpectralWerewolfAnimator.Clip(
            "run", 0.5F, true,
            new SpectralWerewolfAnimator.Channel[]{
                    new SpectralWerewolfAnimator.Channel("body", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.03491F, 0.0F, 0.0F), k(0.09F, 0.06981F, 0.0F, 0.0F),
                            k(0.135F, 0.03491F, 0.0F, 0.0F), k(0.19F, -0.05236F, 0.0F, 0.0F), k(0.26F, -0.03491F, 0.0F, 0.0F),
                            k(0.33F, 0.08727F, 0.0F, 0.0F), k(0.37F, 0.06981F, 0.0F, 0.0F),
                            k(0.42F, 0.05236F, 0.0F, 0.0F), k(0.5F, 0.03491F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body", SpectralWerewolfAnimator.Target.POSITION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00F, -0.6F, 0.3F), k(0.09F, 0.00F, 1.0F, 0.1F),
                            k(0.135F, 0.00F, 0.3F, 0.0F), k(0.19F, 0.00F, -0.1F, -0.3F), k(0.26F, 0.00F, -1.0F, -0.5F),
                            k(0.33F, 0.00F, 0.3F, -0.2F), k(0.37F, 0.00F, 0.4F, 0.0F),
                            k(0.42F, 0.00F, 0.3F, 0.3F), k(0.5F, 0.00F, -0.6F, 0.3F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.13963F, 0.0F, 0.0F), k(0.09F, -0.06981F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.06981F, 0.0F, 0.0F),
                            k(0.26F, 0.13963F, 0.0F, 0.0F), k(0.33F, 0.06981F, 0.0F, 0.0F),
                            k(0.37F, 0.000f, 0.0F, 0.0F), k(0.42F, -0.06981F, 0.0F, 0.0F),
                            k(0.50F, -0.13963F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.10472F, 0.0F, 0.0F), k(0.09F, 0.03491F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, -0.06981F, 0.0F, 0.0F),
                            k(0.26F, -0.10472F, 0.0F, 0.0F), k(0.33F, -0.03491F, 0.0F, 0.0F),
                            k(0.37F, 0.03491F, 0.0F, 0.0F), k(0.42F, 0.06981F, 0.0F, 0.0F), k(0.50F, 0.10472F, 0.0F, 0.0F)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.17453F, 0.0F, 0.0F),  k(0.09F, 0.10472F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, -0.10472F, 0.0F, 0.0F),
                            k(0.26F, -0.17453F, 0.0F, 0.0F), k(0.33F, -0.03491F, 0.0F, 0.0F),
                            k(0.37F, 0.03491F, 0.0F, 0.0F),  k(0.42F, 0.10472F, 0.0F, 0.0F),
                            k(0.50F, 0.17453F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.06981F, 0.0F, 0.0F), k(0.09F, -0.03491F, 0.0F, 0.0F),
                            k(0.135F, 0.0000F, 0.0F, 0.0F), k(0.19F, 0.03491F, 0.0F, 0.0F),
                            k(0.26F, 0.10472F, 0.0F, 0.0F), k(0.33F, 0.03491F, 0.0F, 0.0F),
                            k(0.37F, 0.0000F, 0.0F, 0.0F),  k(0.42F, -0.03491F, 0.0F, 0.0F),
                            k(0.50F, -0.06981F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.10472F, 0.0F, 0.0F), k(0.09F, -0.06981F, 0.0F, 0.0F),
                            k(0.135F, -0.03491F, 0.0F, 0.0F), k(0.19F, 0.03491F, 0.0F, 0.0F),
                            k(0.26F, 0.06981F, 0.0F, 0.0F), k(0.33F, 0.13963F, 0.0F, 0.0F),
                            k(0.37F, 0.06981F, 0.0F, 0.0F),  k(0.42F, -0.03491F, 0.0F, 0.0F),
                            k(0.50F, -0.10472F, 0.0F, 0.0F)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/left_ear", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.20944F, 0.0F, 0.0F), k(0.09F, -0.24435F, 0.0F, 0.0F),
                            k(0.135F, -0.27925F, 0.0F, 0.0F), k(0.19F, -0.31416F, 0.0F, 0.0F),
                            k(0.26F, -0.34907F, 0.0F, 0.0F), k(0.33F, -0.31416F, 0.0F, 0.0F),
                            k(0.37F, -0.27925F, 0.0F, 0.0F), k(0.42F, -0.24435F, 0.0F, 0.0F),
                            k(0.50F, -0.20944F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/right_ear", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.20944F, 0.0F, 0.0F), k(0.09F, -0.24435F, 0.0F, 0.0F),
                            k(0.135F, -0.27925F, 0.0F, 0.0F), k(0.19F, -0.31416F, 0.0F, 0.0F),
                            k(0.26F, -0.34907F, 0.0F, 0.0F), k(0.33F, -0.31416F, 0.0F, 0.0F),
                            k(0.37F, -0.27925F, 0.0F, 0.0F), k(0.42F, -0.24435F, 0.0F, 0.0F),
                            k(0.50F, -0.20944F, 0.0F, 0.0F)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/tail_base", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.06981F, 0.06981F, 0.0F), k(0.08F, 0.17453F, 0.13963F, 0.0F),
                            k(0.16F, 0.20944F, 0.03491F, 0.0F),  k(0.24F, 0.00000F, -0.10472F, 0.0F),
                            k(0.32F, -0.20944F, -0.13963F, 0.0F), k(0.41F, -0.17453F, -0.03491F, 0.0F),
                            k(0.50F, -0.06981F, 0.06981F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/tail_base/tail_mid", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.15708F, 0.0F, 0.0F), k(0.05F, -0.06981F, 0.06981F, 0.0F),
                            k(0.13F, 0.17453F, 0.13963F, 0.0F),  k(0.21F, 0.20944F, 0.03491F, 0.0F),
                            k(0.29F, 0.00000F, -0.10472F, 0.0F),  k(0.37F, -0.20944F, -0.13963F, 0.0F),
                            k(0.50F, -0.15708F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/tail_base/tail_mid/tail_tip", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.20944F, -0.08727F, 0.0F), k(0.10F, -0.06981F, 0.06981F, 0.0F),
                            k(0.18F, 0.17453F, 0.13963F, 0.0F),  k(0.26F, 0.20944F, 0.03491F, 0.0F),
                            k(0.34F, 0.00000F, -0.10472F, 0.0F),  k(0.42F, -0.20944F, -0.13963F, 0.0F),
                            k(0.50F, -0.20944F, -0.08727F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/tail_base/tail_mid/tail_tip/tail_wisp", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.17453F, -0.13963F, 0.0F), k(0.15F, -0.06981F, 0.06981F, 0.0F),
                            k(0.23F, 0.17453F, 0.13963F, 0.0F),   k(0.31F, 0.20944F, 0.03491F, 0.0F),
                            k(0.39F, 0.00000F, -0.10472F, 0.0F),   k(0.47F, -0.20944F, -0.13963F, 0.0F),
                            k(0.50F, -0.17453F, -0.13963F, 0.0F)}),

                    // Left fore limb.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, -0.17453F, 0.0F, 0.0F),
                            k(0.135F, -0.34907F, 0.0F, 0.0F), k(0.19F, -0.52360F, 0.0F, 0.0F),
                            k(0.26F, -0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.17453F, 0.0F, 0.0F),
                            k(0.37F, 0.0000F, 0.0F, 0.0F),  k(0.42F, 0.20944F, 0.0F, 0.0F), k(0.50F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 1.22173F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.95993F, 0.0F, 0.0F),
                            k(0.135F, 0.69813F, 0.0F, 0.0F), k(0.19F, 0.43633F, 0.0F, 0.0F),
                            k(0.26F, -0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, 0.13963F, 0.0F, 0.0F),
                            k(0.37F, 0.31416F, 0.0F, 0.0F),  k(0.42F, 0.38397F, 0.0F, 0.0F), k(0.50F, 1.22173F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.78540F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, -0.87266F, 0.0F, 0.0F),
                            k(0.135F, -0.61087F, 0.0F, 0.0F), k(0.19F, -0.34907F, 0.0F, 0.0F),
                            k(0.26F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, 0.03491F, 0.0F, 0.0F),
                            k(0.37F, -0.31416F, 0.0F, 0.0F), k(0.42F, -0.45379F, 0.0F, 0.0F), k(0.50F, -0.78540F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),

                    // Right fore limb: same motion, slightly behind the left.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, -0.17453F, 0.0F, 0.0F),
                            k(0.165F, -0.34907F, 0.0F, 0.0F), k(0.22F, -0.52360F, 0.0F, 0.0F),
                            k(0.29F, -0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.17453F, 0.0F, 0.0F),
                            k(0.40F, 0.0000F, 0.0F, 0.0F),  k(0.45F, 0.20944F, 0.0F, 0.0F), k(0.50F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 1.22173F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.95993F, 0.0F, 0.0F),
                            k(0.165F, 0.69813F, 0.0F, 0.0F), k(0.22F, 0.43633F, 0.0F, 0.0F),
                            k(0.29F, -0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, 0.13963F, 0.0F, 0.0F),
                            k(0.40F, 0.31416F, 0.0F, 0.0F),  k(0.45F, 0.38397F, 0.0F, 0.0F), k(0.50F, 1.22173F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.78540F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, -0.87266F, 0.0F, 0.0F),
                            k(0.165F, -0.61087F, 0.0F, 0.0F), k(0.22F, -0.34907F, 0.0F, 0.0F),
                            k(0.29F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, 0.03491F, 0.0F, 0.0F),
                            k(0.40F, -0.31416F, 0.0F, 0.0F), k(0.45F, -0.45379F, 0.0F, 0.0F), k(0.50F, -0.78540F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),

                    // Hind limbs: the right runs the same motion slightly
                    // behind the left.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, -0.31416F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.38397F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.52360F, 0.0F, 0.0F),  k(0.33F, 0.08727F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, -0.20944F, 0.0F, 0.0F), k(0.42F, -0.43633F, 0.0F, 0.0F), k(0.50F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, -0.20944F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.43633F, 0.0F, 0.0F),  k(0.33F, 1.04720F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 1.01229F, 0.0F, 0.0F),  k(0.42F, 0.95993F, 0.0F, 0.0F), k(0.50F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, -0.08727F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, -0.38397F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.26180F, 0.0F, 0.0F),  k(0.33F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 0.61087F, 0.0F, 0.0F),  k(0.42F, 0.52360F, 0.0F, 0.0F), k(0.50F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.05236F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.29671F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, -0.95993F, 0.0F, 0.0F),  k(0.33F, -0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, -0.69813F, 0.0F, 0.0F),  k(0.42F, -0.69813F, 0.0F, 0.0F), k(0.50F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, -0.31416F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.38397F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.52360F, 0.0F, 0.0F),  k(0.36F, 0.08727F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, -0.20944F, 0.0F, 0.0F), k(0.45F, -0.43633F, 0.0F, 0.0F), k(0.50F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, -0.20944F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.43633F, 0.0F, 0.0F),  k(0.36F, 1.04720F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 1.01229F, 0.0F, 0.0F),  k(0.45F, 0.95993F, 0.0F, 0.0F), k(0.50F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, -0.08727F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, -0.38397F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.26180F, 0.0F, 0.0F),  k(0.36F, 0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 0.61087F, 0.0F, 0.0F),  k(0.45F, 0.52360F, 0.0F, 0.0F), k(0.50F, 0.43633F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.05236F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.29671F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, -0.95993F, 0.0F, 0.0F),  k(0.36F, -0.69813F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, -0.69813F, 0.0F, 0.0F),  k(0.45F, -0.69813F, 0.0F, 0.0F), k(0.50F, -0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),


                    // Front and hind digits.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.13963F, 0.0F, 0.0F), k(0.19F, 0.08727F, 0.0F, 0.0F),
                            k(0.26F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.13963F, 0.0F, 0.0F),
                            k(0.37F, -0.10472F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.00000F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.34907F, 0.0F, 0.0F), k(0.33F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 0.20944F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.13963F, 0.0F, 0.0F), k(0.19F, 0.08727F, 0.0F, 0.0F),
                            k(0.26F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.13963F, 0.0F, 0.0F),
                            k(0.37F, -0.10472F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.00000F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.34907F, 0.0F, 0.0F), k(0.33F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 0.20944F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.13963F, 0.0F, 0.0F), k(0.19F, 0.08727F, 0.0F, 0.0F),
                            k(0.26F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.13963F, 0.0F, 0.0F),
                            k(0.37F, -0.10472F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.00000F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.34907F, 0.0F, 0.0F), k(0.33F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 0.20944F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.13963F, 0.0F, 0.0F), k(0.19F, 0.08727F, 0.0F, 0.0F),
                            k(0.26F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.13963F, 0.0F, 0.0F),
                            k(0.37F, -0.10472F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/left_thigh/left_shin/left_hock/left_hind_paw/left_hind_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.00000F, 0.0F, 0.0F),
                            k(0.135F, 0.00000F, 0.0F, 0.0F), k(0.19F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.26F, 0.34907F, 0.0F, 0.0F), k(0.33F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.37F, 0.20944F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_thumb", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.09F, 0.17453F, 0.0F, 0.0F),
                            k(0.135F, 0.13963F, 0.0F, 0.0F), k(0.19F, 0.08727F, 0.0F, 0.0F),
                            k(0.26F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.33F, -0.13963F, 0.0F, 0.0F),
                            k(0.37F, -0.10472F, 0.0F, 0.0F), k(0.42F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k(0.165F, 0.13963F, 0.0F, 0.0F), k(0.22F, 0.08727F, 0.0F, 0.0F),
                            k(0.29F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.13963F, 0.0F, 0.0F),
                            k(0.40F, -0.10472F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.00000F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.34907F, 0.0F, 0.0F), k(0.36F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 0.20944F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k( 0.165F, 0.13963F, 0.0F, 0.0F), k(0.22F, 0.08727F, 0.0F, 0.0F),
                            k(0.29F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.13963F, 0.0F, 0.0F),
                            k(0.40F, -0.10472F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.00000F, 0.0F, 0.0F),
                            k( 0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.34907F, 0.0F, 0.0F), k(0.36F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 0.20944F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k(0.165F, 0.13963F, 0.0F, 0.0F), k(0.22F, 0.08727F, 0.0F, 0.0F),
                            k(0.29F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.13963F, 0.0F, 0.0F),
                            k(0.40F, -0.10472F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.00000F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.34907F, 0.0F, 0.0F), k(0.36F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 0.20944F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k( 0.165F, 0.13963F, 0.0F, 0.0F), k(0.22F, 0.08727F, 0.0F, 0.0F),
                            k(0.29F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.13963F, 0.0F, 0.0F),
                            k(0.40F, -0.10472F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/right_thigh/right_shin/right_hock/right_hind_paw/right_hind_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.00000F, 0.0F, 0.0F),
                            k(0.165F, 0.00000F, 0.0F, 0.0F), k(0.22F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.29F, 0.34907F, 0.0F, 0.0F), k(0.36F, 0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.40F, 0.20944F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_thumb", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.12F, 0.17453F, 0.0F, 0.0F),
                            k(0.165F, 0.13963F, 0.0F, 0.0F), k(0.22F, 0.08727F, 0.0F, 0.0F),
                            k(0.29F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.36F, -0.13963F, 0.0F, 0.0F),
                            k(0.40F, -0.10472F, 0.0F, 0.0F), k(0.45F, 0.17453F, 0.0F, 0.0F), k(0.50F, 0.17453F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)})
            });

    // ----- One-shot bite: lunge, jaw swings to 45 deg and back ---------------
    public static final SpectralWerewolfAnimator.Clip BITE = new SpectralWerewolfAnimator.Clip(
            "bite", 0.4F, false,
            new SpectralWerewolfAnimator.Channel[]{
                    // Whole-body lunge.
                    new SpectralWerewolfAnimator.Channel("body", SpectralWerewolfAnimator.Target.POSITION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.0F, 0.00F, 0.00F), k(0.10F, 0.0F, -0.30F, -0.50F), k(0.18F, 0.0F, -.9F, -1.50F),
                            k(0.25F, 0.0F, -0.10F, -1.50F), k(0.30F, 0.0F, -0.20F, -0.60F), k(0.40F, 0.0F, 0.00F, 0.00F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.01745F, 0.0F, 0.0F),
                            k(0.18F, -0.03491F, 0.0F, 0.0F), k(0.25F, -0.01745F, 0.0F, 0.0F),
                            k(0.30F, 0.01745F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, 0.01745F, 0.0F, 0.0F),
                            k(0.18F, 0.03491F, 0.0F, 0.0F), k(0.25F, 0.03491F, 0.0F, 0.0F),
                            k(0.30F, -0.01745F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, 0.06981F, 0.0F, 0.0F),
                            k(0.18F, 0.20944F, 0.0F, 0.0F), k(0.25F, 0.13963F, 0.0F, 0.0F),
                            k(0.30F, -0.05236F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),

                    // Neck and head.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.06981F, 0.0F, 0.0F),
                            k(0.18F, -0.13963F, 0.0F, 0.0F), k(0.25F, -0.06981F, 0.0F, 0.0F),
                            k(0.30F, 0.03491F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck", SpectralWerewolfAnimator.Target.POSITION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.0F, 0.00F, 0.00F), k(0.10F, 0.0F, 0.00F, -0.6F),
                            k(0.18F, 0.0F, 0.00F, -1.0F), k(0.25F, 0.0F, 0.00F, -0.8F),
                            k(0.30F, 0.0F, 0.00F, -0.2F), k(0.40F, 0.0F, 0.00F, 0.00F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.17453F, 0.0F, 0.0F),
                            k(0.18F, -0.13963F, 0.0F, 0.0F), k(0.25F, 0.20944F, 0.0F, 0.0F),
                            k(0.30F, -0.13963F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),

                    // Jaw: linear swing out and back, then a short positional recoil.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/jaw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.10F, 0.61087F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.18F, 0.78540F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.25F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.30F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.40F, 0.00000F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/jaw", SpectralWerewolfAnimator.Target.POSITION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.0F, 0.00F, 0.00F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.10F, 0.0F, 0.00F, 0.00F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.18F, 0.0F, 0.00F, 0.00F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.25F, 0.0F, -1.4F, -0.30F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.30F, 0.0F, -0.8F, -0.15F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.40F, 0.0F, 0.00F, 0.00F, SpectralWerewolfAnimator.Interpolation.LINEAR)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/left_ear", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.20944F, 0.0F, 0.0F),
                            k(0.18F, -0.31416F, 0.0F, 0.0F), k(0.25F, -0.31416F, 0.0F, 0.0F),
                            k(0.30F, -0.13963F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/neck/head/right_ear", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.20944F, 0.0F, 0.0F),
                            k(0.18F, -0.31416F, 0.0F, 0.0F), k(0.25F, -0.31416F, 0.0F, 0.0F),
                            k(0.30F, -0.13963F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),

                    new SpectralWerewolfAnimator.Channel("body/pelvis/tail_base", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, 0.05236F, 0.0F, 0.0F),
                            k(0.18F, 0.10472F, 0.0F, 0.0F), k(0.25F, 0.06981F, 0.0F, 0.0F),
                            k(0.30F, -0.05236F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),

                    // Left fore limb.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.26180F, 0.0F, 0.0F),
                            k(0.18F, -0.52360F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, 0.08727F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.13963F, 0.0F, 0.0F),
                            k(0.18F, -0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.25F, 0.52360F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.30F, 0.20944F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00F, 0.0F, 0.0F), k(0.10F, 0.22689F, 0.0F, 0.0F),
                            k(0.18F, 0.43633F, 0.0F, 0.0F), k(0.25F, -0.34907F, 0.0F, 0.0F),
                            k(0.30F, -0.29671F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_front_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/left_arm/left_forearm/left_front_paw/left_thumb", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),

                    // Right fore limb, same as the left.
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.26180F, 0.0F, 0.0F),
                            k(0.18F, -0.52360F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, 0.08727F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00000F, 0.0F, 0.0F), k(0.10F, -0.13963F, 0.0F, 0.0F),
                            k(0.18F, -0.26180F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR), k(0.25F, 0.52360F, 0.0F, 0.0F, SpectralWerewolfAnimator.Interpolation.LINEAR),
                            k(0.30F, 0.20944F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.00F, 0.00F, 0.0F, 0.0F), k(0.10F, 0.22689F, 0.0F, 0.0F),
                            k(0.18F, 0.43633F, 0.0F, 0.0F), k(0.25F, -0.34907F, 0.0F, 0.0F),
                            k(0.30F, -0.29671F, 0.0F, 0.0F), k(0.40F, 0.00000F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_1", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_2", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_3", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_front_digit_4", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)}),
                    new SpectralWerewolfAnimator.Channel("body/pelvis/abdomen/torso/right_arm/right_forearm/right_front_paw/right_thumb", SpectralWerewolfAnimator.Target.ROTATION, new SpectralWerewolfAnimator.Keyframe[]{
                            k(0.0F, 0.0000F, 0.0F, 0.0F), k(0.1F, 0.08727F, 0.0F, 0.0F),
                            k(0.18F, 0.17453F, 0.0F, 0.0F), k(0.25F, -0.17453F, 0.0F, 0.0F),
                            k(0.30F, -0.08727F, 0.0F, 0.0F), k(0.4F, 0.0F, 0.0F, 0.0F)})
            });

    /** All clips. */
    public static final SpectralWerewolfAnimator.Clip[] ALL = {
            RUN, BITE
    };

    /** Catmull-Rom keyframe. */
    private static SpectralWerewolfAnimator.Keyframe k(float time, float x, float y, float z) {
        // Builds a keyframe with CATMULLROM interpolation, which is the default for every k call
        // without a fifth argument. Each call creates a new Keyframe. In RUN, the limb and digit
        // channels mix these keys with LINEAR ones built by the other overload, placed at the loop
        // ends (0.00 and 0.50) and at chosen inner times. For example, the left arm's 0.26 key,
        // where it reaches -0.69813, is LINEAR. Changing which helper a key uses changes how that
        // part of the channel is blended.
        return new SpectralWerewolfAnimator.Keyframe(time, x, y, z, SpectralWerewolfAnimator.Interpolation.CATMULLROM);
    }

    /** Keyframe with an explicit interpolation. */
    private static SpectralWerewolfAnimator.Keyframe k(float time, float x, float y, float z,
            SpectralWerewolfAnimator.Interpolation interpolation) {
        // Passes time, values and the given interpolation straight to the Keyframe constructor. It
        // is used wherever a key must differ from the Catmull-Rom default. The BITE jaw rotation
        // builds every key this way with LINEAR, so the jaw goes from 0 at 0.00 to 0.61087 at 0.10
        // and 0.78540 at 0.18, then back to 0 by 0.25. Its separate POSITION channel then moves
        // from (0, -1.4, -0.30) at 0.25 to (0, -0.8, -0.15) at 0.30, and returns to zero at 0.40.
        return new SpectralWerewolfAnimator.Keyframe(time, x, y, z, interpolation);
    }
}

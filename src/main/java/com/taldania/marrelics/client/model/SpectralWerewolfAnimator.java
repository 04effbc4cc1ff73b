package com.taldania.marrelics.client.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Keyframe animator for model parts addressed by slash-separated name paths
 * ("body", "head/jaw", ...). Sampled channel values are added, scaled by the
 * given weight, onto whatever rotation or position the part already holds.
 */
public final class SpectralWerewolfAnimator {

    public enum Target {
        ROTATION,
        POSITION
    }

    public enum Interpolation {
        LINEAR,
        CATMULLROM,
        STEP
    }

    /**
     * One sample of a channel; the interpolation mode applies to the segment
     * ending at this keyframe.
     */
    public record Keyframe(float time, float x, float y, float z, Interpolation interpolation) {
    }

    public record Channel(String bonePath, Target target, Keyframe[] keyframes) {
    }

    public record Clip(String name, float length, boolean loop, Channel[] channels) {
    }

    private final Map<String, ModelPart> parts = new HashMap<>();

    /**
     * @param root       the part the paths are resolved from
     * @param boneNames  part paths the clips reference; paths that do not resolve
     *                   are left out, and channels using them are ignored
     */
    public SpectralWerewolfAnimator(ModelPart root, String[] boneNames) {
        // Each path is walked one segment at a time from the root; a single missing segment drops
        // the whole path, so a channel never lands on a partly resolved parent.
        for (String path : boneNames) {
            ModelPart part = root;
            boolean found = true;
            for (String segment : path.split("/")) {
                if (part.m_233562_(segment)) {
                    part = part.m_171324_(segment);
                } else {
                    found = false;
                    break;
                }
            }
            if (found) {
                this.parts.put(path, part);
            }
        }
    }

    /**
     * Samples the clip at the given time and adds the result, scaled by the
     * influence, onto the current pose of each resolved part.
     */
    public void apply(Clip clip, float time, float influence) {
        // A zero or negative influence would add nothing or invert the pose, so sampling is
        // skipped outright.
        if (influence <= 0f || clip.channels().length == 0) {
            return;
        }
        // Looping clips wrap the time; others clamp it to the clip, so past the end they hold the
        // last pose. Java's remainder keeps the sign of the time, so a negative time gives a
        // negative result here.
        float t = clip.loop() ? time % clip.length() : Mth.m_14036_(time, 0.0f, clip.length());
        // Moves a negative remainder back into range, e.g. time -0.5 with length 2 gives -0.5,
        // then 1.5.
        if (clip.loop() && t < 0f) {
            t += clip.length();
        }
        for (Channel channel : clip.channels()) {
            ModelPart part = this.parts.get(channel.bonePath());
            if (part == null) {
                continue;
            }
            Keyframe[] keys = channel.keyframes();
            if (keys.length == 0) {
                continue;
            }
            int i = 0;
            // Finds the last keyframe at or before t. Keyframes must be sorted by time; a time
            // before the first key stays on index 0.
            while (i + 1 < keys.length && keys[i + 1].time() <= t) {
                i++;
            }
            // On the last keyframe j equals i, so the value holds at that key.
            int j = Math.min(keys.length - 1, i + 1);
            float dt = 0f;
            if (j != i) {
                float span = keys[j].time() - keys[i].time();
                // Keys sharing a time would divide by zero, so a near-zero span samples the
                // earlier key instead.
                dt = span > 1.0e-6f ? Mth.m_14036_((t - keys[i].time()) / span, 0.0f, 1.0f) : 0f;
            }

            float sx;
            float sy;
            float sz;
            // The mode is read from the keyframe that ends the segment, not the one that starts
            // it.
            Interpolation mode = keys[j].interpolation();
            if (mode == Interpolation.STEP || dt <= 0f) {
                sx = keys[i].x();
                sy = keys[i].y();
                sz = keys[i].z();
            } else if (mode == Interpolation.CATMULLROM) {
                // Wrapping needs at least three keys: the neighbour before the first key becomes
                // the second-to-last one, on the assumption that the last key repeats the first.
                boolean wrap = clip.loop() && keys.length >= 3;
                Keyframe p0 = i > 0 ? keys[i - 1] : keys[wrap ? keys.length - 2 : 0];
                Keyframe p1 = keys[i];
                Keyframe p2 = keys[j];
                // Without wrapping, the end keys are repeated as their own outer neighbours.
                Keyframe p3 = j + 1 < keys.length ? keys[j + 1] : keys[wrap ? 1 : keys.length - 1];
                sx = Mth.m_216244_(dt, p0.x(), p1.x(), p2.x(), p3.x());
                sy = Mth.m_216244_(dt, p0.y(), p1.y(), p2.y(), p3.y());
                sz = Mth.m_216244_(dt, p0.z(), p1.z(), p2.z(), p3.z());
            } else {
                sx = Mth.m_14179_(dt, keys[i].x(), keys[j].x());
                sy = Mth.m_14179_(dt, keys[i].y(), keys[j].y());
                sz = Mth.m_14179_(dt, keys[i].z(), keys[j].z());
            }

            // Values are added, not assigned, so the caller must reset the pose each frame or the
            // offsets pile up.
            if (channel.target() == Target.ROTATION) {
                part.f_104203_ += sx * influence;
                part.f_104204_ += sy * influence;
                part.f_104205_ += sz * influence;
            } else {
                part.f_104200_ += sx * influence;
                part.f_104201_ += sy * influence;
                part.f_104202_ += sz * influence;
            }
        }
    }

    /**
     * Tells whether a path resolved when the animator was built.
     */
    public boolean hasPart(String bonePath) {
        return this.parts.containsKey(bonePath);
    }
}

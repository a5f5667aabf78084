// Stand-in for the host API (Mojang's PoseStack): a stack of translate/scale poses (no rotation kept).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** Current pose: translation x, y, z then scale x, y, z. */
    private float[] pose = {0, 0, 0, 1, 1, 1};
    private final Deque<float[]> saved = new ArrayDeque<>();

    public void pushPose() {
        saved.push(pose.clone());
    }

    public void popPose() {
        pose = saved.pop();
    }

    public void translate(double x, double y, double z) {
        pose[0] += (float) x * pose[3];
        pose[1] += (float) y * pose[4];
        pose[2] += (float) z * pose[5];
    }

    public void scale(float x, float y, float z) {
        pose[3] *= x;
        pose[4] *= y;
        pose[5] *= z;
    }

    /** Host side: the current {tx, ty, tz, sx, sy, sz}. */
    public float[] current() {
        return pose.clone();
    }
}

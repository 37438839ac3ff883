// Stand-in for the ad SDK constants the app passes.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1, HORIZONTAL = 2;

    public enum RitScenes { CUSTOMIZE_SCENES }
}

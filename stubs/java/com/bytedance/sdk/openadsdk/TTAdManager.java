// Stand-in for the ad SDK manager: asks for no permission; its TTAdNative never has an ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) { return new TTAdNative(); }

    public void requestPermissionIfNecessary(Context context) { }
}

// Stand-in for the ad SDK's ad request: the builder keeps nothing, since no ad is ever served.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public static class Builder {
        public Builder setCodeId(String id) { return this; }
        public Builder setSupportDeepLink(boolean b) { return this; }
        public Builder setImageAcceptedSize(int w, int h) { return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { return this; }
        public Builder setRewardName(String n) { return this; }
        public Builder setRewardAmount(int n) { return this; }
        public Builder setUserID(String id) { return this; }
        public Builder setMediaExtra(String s) { return this; }
        public Builder setOrientation(int o) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}

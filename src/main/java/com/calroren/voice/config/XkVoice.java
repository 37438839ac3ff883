package com.calroren.voice.config;

import cn.bmob.v3.BmobObject;

/**
 * Bmob row with the ad switch for one app version and channel.
 */
public class XkVoice extends BmobObject {
    private String version;
    private String channel;
    private boolean ad;

    public String getChannel() {
        return channel;
    }

    public boolean isAd() {
        return ad;
    }
}

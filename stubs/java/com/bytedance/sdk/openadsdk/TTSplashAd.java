// Stand-in for the ad SDK splash ad type; never instantiated, since no ad is served.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {
    View getSplashView();
    void setSplashInteractionListener(AdInteractionListener l);
    int getInteractionType();
    void setDownloadListener(TTAppDownloadListener l);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onAdSkip();
        void onAdTimeOver();
    }
}

/*
 * Sets up shared state before any screen runs. The static block gives every SmartRefreshLayout a
 * classic header and footer, and onCreate prepares DataManager's preferences.
 */
package com.calroren.voice;

import android.app.Application;

import com.calroren.voice.data.DataManager;
import com.calroren.voice.util.SpUtil;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class VoiceApplication extends Application {
    static {
        // The static block runs when the class loads, before any layout asks for a default header
        // or footer.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new ClassicsHeader(context));
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new ClassicsFooter(context));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any DataManager setting is read, since its preferences are null
        // until init.
        DataManager.getInstance().init(this);
        // BaiduVoiceManager reads the stored token, so it is fetched at every start.
        SpUtil.getBaiduToken(this);
    }
}

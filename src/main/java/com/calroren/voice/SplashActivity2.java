/*
 * Shows a splash screen that decides, from a Bmob query, whether to show a splash ad before
 * opening MainActivity. onCreate sets up the full-screen window, creates the ad loader, reads
 * optional intent extras and then starts the query in getAd. The query looks for an XkVoice record
 * matching this app's version code and channel, and saves its ad flag with SpUtil. When the flag
 * is true, loadSplashAd requests an ad and places its view in the container. Every other result
 * ends in goToMainActivity. mForceGoMain, set in onStop and read in onResume, sends a user who
 * left the screen and came back straight on to MainActivity.
 */
package com.calroren.voice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.calroren.voice.config.TTAdManagerHolder;
import com.calroren.voice.config.XkVoice;
import com.calroren.voice.ui.main.MainActivity;
import com.calroren.voice.util.SpUtil;
import com.calroren.voice.util.UIUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.xuankong.voice.R;

import java.util.List;

public class SplashActivity2 extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Passed as the last argument of loadSplashAd; if no ad arrives within it, the listener's
     * onTimeout opens MainActivity.
     */
    private static final int AD_TIME_OUT = 3000;
    /**
     * Replaced by the "splash_rit" intent extra when that extra is non-empty, otherwise kept as
     * is.
     */
    private String mCodeId = "YOUR_SPLASH_CODE_ID";

    /**
     * Set from the "is_express" intent extra and read only in loadSplashAd, where it picks which
     * of the two AdSlot forms is built.
     */
    private boolean mIsExpress = false; //是否请求模板广告

    private TTAdNative mTTAdNative;
    private FrameLayout mSplashContainer;
    /**
     * Becomes true once the activity is stopped, for example when the user switches away while the
     * ad is showing, so the next onResume moves on to MainActivity instead of staying on the
     * splash.
     */
    private boolean mForceGoMain;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断当前android版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            //设置状态栏为透明色，并且处于全屏状态
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The layout must be set before findViewById below, or the splash container lookup returns
        // null.
        setContentView(R.layout.activity_splash);
        QMUIStatusBarHelper.translucent(this);
        setTitle("");

        mSplashContainer = findViewById(R.id.splash_container);

        // Created before getAd runs, because the query callback may call loadSplashAd, which uses
        // mTTAdNative.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
        // Runs before getAd so that mCodeId and mIsExpress already hold the intent's values when
        // the query result triggers an ad load.
        getExtraInfo();
        getAd();
    }

    private void getExtraInfo() {
        Intent intent = getIntent();


        // With no intent, the defaults of mCodeId and mIsExpress stay in effect.
        if (intent == null) {
            return;
        }

        String codeId = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(codeId)) {
            mCodeId = codeId;
        }
        mIsExpress = intent.getBooleanExtra("is_express", false);
    }

    @Override
    public void onResume() {
        //判断是否该跳转到主页面
        if (mForceGoMain) {
            // The navigation happens before super.onResume, so a returning user is sent on at
            // once.
            goToMainActivity();
        }
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
        mForceGoMain = true;
    }
    private void loadSplashAd() {
        AdSlot adSlot;
        if (mIsExpress) {
            //个性化模板广告需要传入期望广告view的宽、高，单位dp，请传入实际需要的大小，
            //比如：广告下方拼接logo、适配刘海屏等，需要考虑实际广告大小
            float expressViewWidth = UIUtils.getScreenWidthDp(this);
            // Width and height are measured from this activity, so the requested template size
            // follows the current device.
            float expressViewHeight = UIUtils.getHeight(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                    .build();
        } else {
            // Without the express flag, only the image size is given, with no template view size.
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }

        //加载开屏广告
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, String.valueOf(message));
                // A failed ad load must not strand the user on an empty splash screen, so it goes
                // straight to MainActivity.
                goToMainActivity();
            }

            @Override
            public void onTimeout() {
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(TAG,"开屏广告请求成功");
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // The view is attached only while the activity is still alive; if there is no view
                // or the activity is already finishing, the user is sent on instead.
                if (view != null && mSplashContainer != null && !SplashActivity2.this.isFinishing()) {
                    // The container is cleared first so that only this ad's view is shown.
                    mSplashContainer.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    mSplashContainer.addView(view);
                } else {
                    goToMainActivity();
                }

                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(TAG,"onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TAG,"onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d(TAG,"onAdSkip");
                        goToMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d(TAG,"onAdTimeOver");
                        goToMainActivity();
                    }
                });
                // 下载类广告
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;
                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }
                    });
                }
            }
        }, AD_TIME_OUT);
    }
    /**
     * startActivity comes before finish, and finish removes this splash from the back stack, so
     * pressing back in MainActivity does not return here.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Clears any ad view from the container before the activity closes.
        mSplashContainer.removeAllViews();
        this.finish();
    }

    /**
     * Bmob query for this build's XkVoice record; its callback is the only place that decides
     * between showing an ad and going straight on.
     */
    private void getAd() {
        BmobQuery<XkVoice> query = new BmobQuery<XkVoice>();
        // The version code is matched as a string, for example version code 12 is queried as "12".
        query.addWhereEqualTo("version",  ""+ SpUtil.getVersionCode(this));
        query.addWhereEqualTo("channel", SpUtil.CHANNEL);
        query.findObjects(new FindListener<XkVoice>() {
            @Override
            public void done(List<XkVoice> object, BmobException e) {
                if (e == null) {
                    // When several records match, only the first one in the returned list is used.
                    if (object.size()>0) {
                        XkVoice xkVoice = object.get(0);
                        // The flag is stored before it is acted on, so the saved value matches
                        // what this launch did.
                        SpUtil.saveSp(SplashActivity2.this,xkVoice.isAd());
                        Log.e(TAG,"广告开关："+xkVoice.getChannel()+","+xkVoice.isAd());
                        if (xkVoice.isAd()) {
                            loadSplashAd();
                        } else {
                            goToMainActivity();
                        }
                    } else {
                        // No matching record is treated the same as ads being off.
                        goToMainActivity();
                    }
                } else {
                    // A query error also leads to MainActivity, so the splash screen never waits
                    // on a failed network call.
                    goToMainActivity();
                }
            }
        });
    }

}

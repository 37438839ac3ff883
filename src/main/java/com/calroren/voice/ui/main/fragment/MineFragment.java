/*
 * Builds a settings and help screen. onCreateView inflates the layout, prepares the ad SDK, may
 * request a reward video, and wires each row to an activity, a dialog or the floating-window
 * toggle. The floating-window setting is stored in DataManager. Both openFloat and the
 * reward-verify callback flip that setting, redraw the switch through updateFloatSwitch, and start
 * or stop the service through FloatDialogHelper, asking for overlay permission first when turning
 * it on. onResume refreshes the delay label from the stored delay seconds, and the privacy
 * dialog's listener either records consent or ends every app task and exits the process.
 */
package com.calroren.voice.ui.main.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;

import com.calroren.voice.DelayActivity;
import com.calroren.voice.ShopActivity;
import com.calroren.voice.config.TTAdManagerHolder;
import com.calroren.voice.data.DataManager;
import com.calroren.voice.floatdialg.FloatDialogHelper;
import com.calroren.voice.ui.MyRecordActivity;
import com.calroren.voice.ui.main.BootStrapActivity;
import com.calroren.voice.ui.main.PrivacyPopupDialog;
import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.util.AppMarketUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.xuankong.voice.R;

import java.util.List;

/**
 * Keeps the inflated root in inflate, and updateFloatSwitch searches that root again on every
 * call, so that method only works after onCreateView has run.
 */
public class MineFragment extends Fragment {

    private static final String TAG = "MineFragment";
    View inflate;
    private ImageView btn_wf;
    private ImageView btn_jc;

    private RelativeLayout re1;
    private RelativeLayout re2;
    private RelativeLayout re3;
    private RelativeLayout re4;
    private RelativeLayout re5;
    private LinearLayout mine_list_switch_box;
    /**
     * Set only in onRewardVideoAdLoad and replaced by each later load; it stays null until the
     * first ad material arrives.
     */
    private TTRewardVideoAd mttRewardVideoAd;
    private TTAdNative mTTAdNative;
    /**
     * Read by loadAd to choose the AdSlot shape; getExtraInfo sets it from the host intent.
     */
    private boolean mIsExpress = false; //是否请求模版广告
    private ImageButton mine_list_switch_button;
    private TextView textView;
    /**
     * A new dialog replaces this one on every tap of re4, and onPopUpDialogClickListener dismisses
     * whichever instance is current.
     */
    public PrivacyPopupDialog privacyPopupDialog;
    /**
     * The hosting activity, cached in onCreateView and used later by the click handlers and the ad
     * callbacks.
     */
    FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.activity_setup, container, false);
        QMUITopBar topBar = inflate.findViewById(R.id.topbar);

        topBar.setTitle("使用帮助");
        activity = getActivity();
        // Hands the hosting activity to a static field on RbFileHepler, so that class sees
        // whichever activity last created this view.
        RbFileHepler.context = activity;
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //申请部分权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = ttAdManager.createAdNative(activity);

        // Must run before loadAd below, because loadAd reads mIsExpress, which getExtraInfo sets
        // from the host intent.
        getExtraInfo();

        LoginData data = UserCenter.getInstance(getContext()).getData();
        if (data != null && !data.isVip()) {
            Log.e("--", "vip");
        } else {
            loadAd("YOUR_AD_CODE_ID", TTAdConstant.VERTICAL);
        }
        re1 = inflate.findViewById(R.id.re1);
        re2 = inflate.findViewById(R.id.re2);
        re3 = inflate.findViewById(R.id.re3);
        re4 = inflate.findViewById(R.id.re4);
        re5 = inflate.findViewById(R.id.re5);
        btn_wf = inflate.findViewById(R.id.btn_wf);
        btn_jc = inflate.findViewById(R.id.btn_jc);
        textView = inflate.findViewById(R.id.mine_list_textview2);
        mine_list_switch_box = inflate.findViewById(R.id.mine_list_switch_box);
        mine_list_switch_button = inflate.findViewById(R.id.mine_list_switch_button);
        // Each row and button opens an activity, a dialog or the float toggle; re3, the switch
        // button and its box all call openFloat, so any of the three flips the same setting.
        inflate.findViewById(R.id.re00).setOnClickListener(view1 -> startActivity(new Intent(getContext(), ShopActivity.class)));
        re1.setOnClickListener(view1 -> {
            Intent intent = new Intent();
            intent.setClass(activity, MyRecordActivity.class);
            startActivity(intent);
        });

        re2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, DelayActivity.class);
                startActivity(intent);
            }
        });
        re3.setOnClickListener(view1 -> openFloat());

        mine_list_switch_button.setOnClickListener(view1 -> openFloat());
        mine_list_switch_box.setOnClickListener(view1 -> openFloat());

        re4.setOnClickListener(view1 -> {
            privacyPopupDialog = new PrivacyPopupDialog(getContext(), onPopUpDialogClickListener);
            privacyPopupDialog.show();
        });

        re5.setOnClickListener(view1 -> AppMarketUtil.openAppPage(activity));
        btn_wf.setOnClickListener(view1 -> onButtonRightTextClicked());
        btn_jc.setOnClickListener(view1 -> {
            Intent intent = new Intent();
            intent.setClass(activity, BootStrapActivity.class);
            startActivity(intent);
        });
        return inflate;
    }

    /**
     * Only VIP users reach the toggle; anyone else gets a toast and nothing is saved. Turning the
     * setting on needs overlay permission: without it the permission dialog appears and the stored
     * flag stays false, so the switch still reads off until the user taps again after granting.
     */
    private void openFloat() {
        LoginData data1 = UserCenter.getInstance(getContext()).getData();
        if (data1 != null && data1.isVip()) {
            boolean configShowFloatDialog = DataManager.getInstance().isConfigShowFloatDialog();
            if (configShowFloatDialog) {
                // This branch runs only when the setting is on, so it always stores false. It
                // saves before updateFloatSwitch because updateFloatSwitch reads the stored flag to
                // draw the switch.
                DataManager.getInstance().saveConfigFloatDialog(!configShowFloatDialog);
                updateFloatSwitch();
                FloatDialogHelper.stopFloatService(activity);
            } else {
                //开启服务，检查权限
                boolean hasPermission = FloatDialogHelper.hasPermission(activity);
                if (hasPermission == false) {
                    //未授权悬浮窗权限
                    showFloatDialogPermissonDialog();

                } else {
                    //已授权悬浮窗权限
                    DataManager.getInstance().saveConfigFloatDialog(!configShowFloatDialog);
                    updateFloatSwitch();
                    FloatDialogHelper.startFloatService(activity);
                }
            }
        } else {
            Toast.makeText(getContext(), "VIP专属功能，快去开启vip使用吧！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this fragment, so a delay changed in DelayActivity shows as soon
        // as the user comes back.
        textView.setVisibility(View.VISIBLE);
        int configDelaySecond = DataManager.getInstance().getConfigDelaySecond();
        // Zero gets its own fixed text; any other value goes through the %d format, so a stored 3
        // puts 3 into the label.
        if (configDelaySecond == 0) {
            textView.setText("不延迟");
        } else {
            textView.setText(String.format("延迟%d秒", configDelaySecond));
        }
    }

    /**
     * Reads the stored flag instead of taking a parameter, so callers must save first; both views
     * are looked up again through inflate on each call. true selects the button and shows the on
     * text, false shows the off text.
     */
    private void updateFloatSwitch() {
        boolean configShowFloatDialog = DataManager.getInstance().isConfigShowFloatDialog();
        TextView mine_list_textview3 = inflate.findViewById(R.id.mine_list_textview3);
        mine_list_textview3.setVisibility(View.VISIBLE);
        ImageButton mine_list_switch_button = inflate.findViewById(R.id.mine_list_switch_button);
        mine_list_switch_button.setSelected(configShowFloatDialog);
        if (configShowFloatDialog) {
            mine_list_textview3.setText("开");
        } else {
            mine_list_textview3.setText("关");
        }
    }

    public void showFloatDialogPermissonDialog() {
        new QMUIDialog.MessageDialogBuilder(activity)
                .setTitle("悬浮窗权限设置")
                .setMessage("您需要打开系统悬浮窗权限，才能正常使用悬浮窗功能，现在立即去授权？")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        Toast.makeText(activity, "您尚未开启系统悬浮窗权限，将无法正常使用悬浮框功能", Toast.LENGTH_LONG).show();
                    }
                })
                .addAction("去授权", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        //应用跳转到悬浮窗设置页面
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, 0);
                        }
                    }
                })
                .show();
    }

    /**
     * 是否请求模版广告
     */
    private void getExtraInfo() {
        // A null intent leaves mIsExpress at its false default.
        Intent intent = activity.getIntent();
        if (null == intent) {
            return;
        }
        mIsExpress = intent.getBooleanExtra("is_express", false);
    }

    private void loadAd(String codeId, int orientation) {
        //创建广告请求参数AdSlot
        AdSlot adSlot;
        // The two slots are built the same way, except that the template branch also sets a 500 by
        // 500 express view size.
        if (mIsExpress) {
            //模板广告传入期望广告view的宽、高
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    // 是否支持DeepLink
                    .setSupportDeepLink(true)
                    .setRewardName("金币") //奖励的名称
                    .setRewardAmount(3)  //奖励的数量
                    .setExpressViewAcceptedSize(500, 500)
                    .setUserID("user123")//用户id
                    .setMediaExtra("media_extra") //附加参数
                    .setOrientation(orientation) //期望视频的播放方向
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    //是否支持DeepLink
                    .setSupportDeepLink(true)
                    .setRewardName("金币") //奖励的名称
                    .setRewardAmount(3)  //奖励的数量
                    .setUserID("user123")//用户id
                    .setMediaExtra("media_extra") //附加参数
                    .setOrientation(orientation) //期望视频的播放方向
                    .build();
        }
        //请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + code + ", " + message);
            }

            //视频资源缓存到本地的回调
            @Override
            public void onRewardVideoCached() {
                Log.e(TAG, "onRewardVideoCached");
            }

            //视频广告素材加载到的回调
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e(TAG, "onRewardVideoAdLoad");
                // Keeps the newest ad, replacing any earlier one, and attaches the interaction
                // listener before the ad can be played.
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                    }

                    @Override
                    public void onVideoComplete() {
                        // Each finished video requests a fresh ad with the same code id and
                        // vertical orientation, so the next one starts loading at once.
                        loadAd("YOUR_AD_CODE_ID", TTAdConstant.VERTICAL);

                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        // Grants the reward by flipping the float setting as openFloat does, but
                        // without the VIP check. When turning the setting on without overlay
                        // permission, it only opens the permission dialog.
                        boolean configShowFloatDialog = DataManager.getInstance().isConfigShowFloatDialog();
                        if (configShowFloatDialog) {
                            DataManager.getInstance().saveConfigFloatDialog(!configShowFloatDialog);
                            updateFloatSwitch();
                            FloatDialogHelper.stopFloatService(activity);
                        } else {
                            //开启服务，检查权限
                            boolean hasPermission = FloatDialogHelper.hasPermission(activity);
                            if (hasPermission == false) {
                                //未授权悬浮窗权限
                                showFloatDialogPermissonDialog();

                            } else {
                                //已授权悬浮窗权限
                                DataManager.getInstance().saveConfigFloatDialog(!configShowFloatDialog);
                                updateFloatSwitch();
                                FloatDialogHelper.startFloatService(activity);
                            }
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                    }

                    @Override
                    public void onVideoError() {

                    }
                });
            }
        });
    }

    public void onButtonRightTextClicked() {
        // Passes null, so no extra dismiss listener runs.
        popUpHelpDialog(null);
    }

    /**
     * 弹出帮助框
     */
    public void popUpHelpDialog(DialogInterface.OnDismissListener other) {
        QMUIDialog qmuiDialog = new QMUIDialog.CustomDialogBuilder(getContext())
                .setLayout(R.layout.layout_help_dialog)
                .show();
        // Set after show; a null argument leaves the dialog with no dismiss listener.
        qmuiDialog.setOnDismissListener(other);
        // Tapping the lin_help area inside the custom layout closes the dialog.
        LinearLayout lin_help = qmuiDialog.findViewById(R.id.lin_help);
        lin_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qmuiDialog.dismiss();
            }
        });
    }

    /**
     * Tells the two privacy buttons apart by their view tag string; any other tag does nothing.
     */
    View.OnClickListener onPopUpDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            if (tag.equals("disagree")) {
                privacyPopupDialog.dismiss();
                // Disagree removes every task of this app from recents, then System.exit(0) ends
                // the process.
                ActivityManager manager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTaskList) {
                    appTask.finishAndRemoveTask();
                }
                System.exit(0);
            } else if (tag.equals("agree")) {
                privacyPopupDialog.dismiss();
                // Agree only dismisses the dialog and records consent through DataManager.
                DataManager.getInstance().setPrivacyPopupDialogAllowed();
            }
        }
    };
}

/*
 * Runs the voice-recording screen, where one tap on the microphone image both starts and stops a
 * take. Each tap first asks for audio and storage permissions through RxPermissions. If they are
 * granted, the button's selected state decides the action: starting runs a 100 ms Timer that shows
 * the elapsed time and then starts the shared RecordManager, and stopping calls reset(). The
 * result listener registered on each start opens VoiceMakeUpActivity with the finished file's
 * path. The timer field doubles as the "recording in progress" flag that reset() and
 * onDestroyView() rely on. The remaining methods show permission and overlay prompts, and they can
 * send the user to system settings.
 */
package com.calroren.voice.ui.main.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xuankong.voice.R;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderFragment extends Fragment {
    private RelativeLayout relativeLayoutTitleBar;
    /**
     * Holds the mm:ss text; it is written by the timer's posted runnables and set back to "00:00"
     * by reset().
     */
    public TextView textViewTimer;
    private ImageView mainButton;//主按钮
    private ImageView imageView;//图片
    private TextView rec_tv;//录制中
    FragmentActivity activity;
    private RelativeLayout menuRe;//菜单
    private TextView recoder_timer_hint;
    private Toolbar mToolbar;
    private int mColor;
    /**
     * Cleared when a recording starts, then set to the absolute path of the finished file once the
     * recorder delivers it.
     */
    public String currentFilePath = "";
    /**
     * Epoch milliseconds at the moment recording started; each timer tick subtracts it from the
     * current time to get the elapsed duration.
     */
    public long recordingStartTimestamp = 0;
    /**
     * Non-null only while a take runs: it is created on start and cancelled and nulled in reset().
     */
    public Timer timer = null;
    private static final int RECORD_PERMISSIONS_CODE = 1;
    /**
     * Read only by onRequestPermissionsResult, which compares its length against the returned
     * grant array.
     */
    private static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_record, container, false);
        activity = this.getActivity();
        // Gives RbFileHepler this activity through a static field before any recording asks it for
        // a storage folder.
        RbFileHepler.context = activity;

        textViewTimer = view.findViewById(R.id.time_tv);
        mainButton = view.findViewById(R.id.mkf_img);
        mainButton.setOnClickListener(onClickListener);
        rec_tv = view.findViewById(R.id.rec_tv);
        QMUITopBar topBar = view.findViewById(R.id.topbar);
        topBar.setTitle("变声器");

        return view;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (clickedView == mainButton) {
                // Permissions are requested on every tap, so revoking one while the app runs is
                // caught before the next start or stop.
                new RxPermissions(RecorderFragment.this.getActivity())
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    // The selected state is the toggle: selected means a take is
                                    // running, so this tap stops it.
                                    if (mainButton.isSelected()) {
                                        reset();
                                    } else {
                                        mainButton.setSelected(true);
                                        rec_tv.setText("录制中");
                                        // Cancels any timer left over, so that two tasks never
                                        // write the label at the same time.
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                        timer = new Timer();
                                        recordingStartTimestamp = System.currentTimeMillis();
                                        // The task runs with no initial delay and then every 100
                                        // ms, so the label updates well within each displayed
                                        // second.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                                                // elapsed time is formatted as a duration, not a local clock time
                                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                // The elapsed milliseconds are treated as a date
                                                // from the epoch; for example, 65,300 ms formats as
                                                // "01:05" in UTC.
                                                Date curDate = new Date(System.currentTimeMillis() - recordingStartTimestamp);
                                                final String text = formatter.format(curDate);
                                                // TimerTask runs on the Timer's own background
                                                // thread, so the text change is posted to the view's
                                                // UI thread.
                                                textViewTimer.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        textViewTimer.setText(text);
                                                    }
                                                });
                                            }
                                        }, 0, 100);
                                        // The recorder starts only after the timer's base
                                        // timestamp is set, so the display begins near zero.
                                        startVoiceRecorder();
                                    }
                                } else {
                                    Toast.makeText(activity, "录音出现错误:请检查是否有些权限没有提供（录音、文件读写）", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }
    };

    /**
     * Stops a take and returns the UI to idle: it deselects the button, restores the hint, cancels
     * and clears the timer, zeroes the label, and then stops the recorder.
     */
    public void reset() {
        mainButton.setSelected(false);
        rec_tv.setText("点击开始录制");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        textViewTimer.setText("00:00");
        // Stopping the recorder is the step that leads to the result listener opening the make-up
        // screen for the file.
        stopVoiceRecorder();
    }

    /**
     * A recording still running when the view goes is dropped: the timer and the recorder stop,
     * and no make-up screen opens for it.
     */
    @Override
    public void onDestroyView() {
        // A running timer means a take is running; reset() stops both while the views still exist.
        if (timer != null) {
            // The listener is cleared before reset(), because reset() is what stops the recorder
            // and would otherwise deliver the file.
            RecordManager.getInstance().setRecordResultListener(null);
            reset();
        }
        super.onDestroyView();
    }

    /**
     * Configures the singleton RecordManager for a fresh take and starts it; the listeners
     * registered here replace those from any earlier take.
     */
    public void startVoiceRecorder() {

        RecordManager recordManager = RecordManager.getInstance();
        // Stops any recording still in progress, so that start() never runs on a busy recorder.
        recordManager.stop();
        currentFilePath = "";
        Log.e("voice_app", RbFileHepler.getNewRecordFileStorageFolder());
        // Each take is pointed at the folder RbFileHepler returns at that moment.
        recordManager.changeRecordDir(RbFileHepler.getNewRecordFileStorageFolder());

        recordManager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                Log.e("voice_app", "开始录音");
            }

            @Override
            public void onError(String error) {
                Log.e("voice_app", "录音出现错误:" + error);
                // Any recorder error produces the same permission-related toast, whatever the
                // error text says.
                Toast.makeText(activity, "录音出现错误:请检查是否有些权限没有提供（录音、文件读写）", Toast.LENGTH_SHORT).show();
            }
        });
        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                // A missing file, or an empty path, shows an error toast instead of opening the
                // make-up screen.
                if (result.exists()) {
                    currentFilePath = result.getAbsolutePath();
                    if (currentFilePath != null && !currentFilePath.isEmpty()) {
                        Intent intent = new Intent(activity, VoiceMakeUpActivity.class);
                        intent.putExtra("filePath", currentFilePath);
                        // The path travels as the "filePath" extra, which is how
                        // VoiceMakeUpActivity receives the recording.
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, "录音出现错误，无法读取录音文件", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "录音出现错误，无法读取录音文件", Toast.LENGTH_LONG).show();
                }
            }
        });
        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int soundSize) {
                // Sound levels are only logged; nothing in the UI reacts to them.
                Log.e("voice_app", String.format("setRecordSoundSizeListener soundSize is : %d", soundSize));
            }
        });
        recordManager.start();
    }

    /**
     * Stops the shared recorder, and does nothing else to the UI; reset() is the caller that also
     * resets the views.
     */
    public void stopVoiceRecorder() {
        RecordManager recordManager = RecordManager.getInstance();
        recordManager.stop();
    }

    /**
     * 提示用户开启悬浮窗权限
     */
    public void showFloatDialogPermissonDialog() {
        // The cancel action only warns by toast, while the authorize action opens the
        // overlay-permission page for this package.
        new QMUIDialog.MessageDialogBuilder(activity)
                .setTitle("提示")
                .setMessage("您需要打开系统悬浮窗权限，才能正常使用悬浮窗功能，现在立即去授权？")
                .addAction("取消", (dialog, index) -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "您尚未开启系统悬浮窗权限，将无法正常使用悬浮框功能", Toast.LENGTH_LONG).show();
                })
                .addAction("去授权", (dialog, index) -> {
                    dialog.dismiss();
                    // Below Android M the authorize action just closes the dialog, because that
                    // settings page is opened only from M onward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, 0);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only RECORD_PERMISSIONS_CODE results are handled; the loop stops at the first denied
        // entry.
        if (requestCode == RECORD_PERMISSIONS_CODE) {
            // When all three results come back and each is granted, the loop finishes without
            // showing anything; a grant array of any other length goes to the else branch.
            if (grantResults.length == RECORD_PERMISSIONS.length) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // On the first denied entry the settings dialog opens and a toast is
                        // shown, and the method returns at once.
                        showDialog();
                        Toast.makeText(activity, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(activity, "已授权", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showDialog() {
        // The dialog cannot be cancelled by tapping outside it, so the user has to choose yes
        // (open app settings) or no (just dismiss).
        new AlertDialog.Builder(activity)
                .setMessage("变声器需要录音和读写权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToAppSetting();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到手机权限设置的页面处
     */
    private void goToAppSetting() {
        // Opens this app's system details page, identified by a package: URI built from the
        // activity's package name. It uses the fragment's startActivity, so the fragment must
        // still be attached.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    /**
     * 请求用户给予录音权限
     */
    private void requestPermission() {
        // On Android M and later, each permission in the eleven-entry list is checked, and the
        // whole list is requested once for every entry not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WAKE_LOCK,
            };
            for (int i = 0, len = PERMISSIONS_STORAGE.length; i < len; i++) {
                String permission = PERMISSIONS_STORAGE[i];
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // 返回值：
                    // PERMISSION_DENIED：这个权限没有被授予
                    // PERMISSION_GRANTED：这个权限被授予了
                    this.requestPermissions(PERMISSIONS_STORAGE, 101);
                }
            }
        }
    }

}

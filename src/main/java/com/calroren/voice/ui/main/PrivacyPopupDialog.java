/*
 * A dialog that hands both button clicks to the listener given at construction. It never dismisses
 * itself, so the listener must tell the buttons apart and close it.
 */
package com.calroren.voice.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.xuankong.voice.R;

/**
 * The privacy text with two buttons tagged "agree" and "disagree"; both go to the listener.
 */
public class PrivacyPopupDialog extends Dialog {
    private final View.OnClickListener listener;

    public PrivacyPopupDialog(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // A back press or an outside tap cannot close it, so one of the two buttons must be used.
        setCancelable(false);
        findViewById(R.id.privacy_agree).setOnClickListener(listener);
        findViewById(R.id.privacy_disagree).setOnClickListener(listener);
    }
}

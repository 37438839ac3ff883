/*
 * Shows whether the logged-in user is VIP and starts the "vip" payment through UserCenter. The
 * payment callback reports the outcome, refreshes the user info after a successful payment, and
 * redraws the status line either way.
 */
package com.calroren.voice;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.xuankong.voice.R;

/**
 * VIP status from UserCenter and the purchase of VIP through the billing service.
 */
public class ShopActivity extends AppCompatActivity {
    private TextView vipStatus;
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("开通VIP");
        vipStatus = findViewById(R.id.shop_vip_status);
        result = findViewById(R.id.shop_result);
        showVipStatus();
        findViewById(R.id.shop_buy).setOnClickListener(v -> {
            // This text shows until the payment callback replaces it.
            result.setText("正在支付…");
            UserCenter.getInstance(this).pay(this, "vip", paid -> {
                if (paid) {
                    UserCenter.getInstance(this).updateUserInfo();
                    result.setText("支付成功");
                } else {
                    result.setText("支付未完成");
                }
                showVipStatus();
            });
        });
    }

    private void showVipStatus() {
        LoginData data = UserCenter.getInstance(this).getData();
        // No login data counts as an ordinary user.
        vipStatus.setText(data != null && data.isVip() ? "当前：VIP会员" : "当前：普通用户，开通VIP去广告、用付费声音和悬浮窗");
    }
}

/*
 * Robolectric tests for the mine tab of MainActivity. Before each test, the shared singletons are
 * reset to signed out with the float dialog config off, and the activity is set up on the mine
 * tab. The helpers tap a view by id, catch the intent that a tap starts and build the target
 * screen from it, and check a dialog for text. Each test checks that entries open their screens,
 * the delay choice appears on return, the help and privacy dialogs close, and the float switch
 * needs VIP and the overlay permission.
 */
package com.calroren.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pinode.serveradapter.TestVip;
import cn.pinode.serveradapter.model.LoginData;

import com.calroren.voice.data.DataManager;
import com.calroren.voice.ui.main.MainActivity;
import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.xuankong.voice.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own MainActivity
     * controller.
     */
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
    MainActivity a;

    /**
     * Runs both before and after each test, so singleton state such as VIP login and the float
     * setting cannot leak between tests.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestVip.set(null);
        DataManager.getInstance().saveConfigFloatDialog(false);
    }

    @Before
    public void openMineTab() {
        a = c.setup().get();
        tap(R.id.main_tab_mine);
        // Runs the work the tab switch posted, so the mine tab's views exist before a test looks
        // them up.
        shadowOf(a.getMainLooper()).idle();
    }

    void tap(int id) {
        a.findViewById(id).performClick();
    }

    Intent opened(int id) {
        tap(id);
        // Takes the next started intent from the queue, or null if the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> k, int id) {
        Intent i = opened(id);
        // Fails with the wrong class before building, then starts the target with the same intent
        // so its extras arrive.
        assertEquals(k.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(k, i).setup().get();
    }

    static boolean shows(Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The dialog must also still be showing.
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return d.isShowing() && !out.isEmpty();
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Activity shop = open(ShopActivity.class, R.id.re00);
        shop.findViewById(R.id.shop_buy).performClick();
        TextView result = shop.findViewById(R.id.shop_result);
        // Wait gives the purchase flow real time until the result reads "支付未完成".
        Wait.until(() -> "支付未完成".contentEquals(result.getText()));

        // RbFileHepler needs a context before it can make folders. An empty r.wav in a fresh
        // record folder gives the record list a row to click.
        RbFileHepler.context = a;
        File wav = new File(RbFileHepler.getNewRecordFileStorageFolder(), "r.wav");
        assertTrue(wav.createNewFile());
        Activity records = open(com.calroren.voice.ui.MyRecordActivity.class, R.id.re1);
        ListView list = records.findViewById(R.id.record_list);
        shadowOf(list).performItemClick(0);
        Intent make = shadowOf(records).getNextStartedActivity();
        assertEquals(VoiceMakeUpActivity.class.getName(), make.getComponent().getClassName());
        // The first row opens the make-up screen with that recording's absolute path as
        // "filePath".
        assertEquals(wav.getAbsolutePath(), make.getStringExtra("filePath"));

        open(com.calroren.voice.ui.main.BootStrapActivity.class, R.id.btn_jc);
        // R.id.re5 goes through AppMarketUtil, so the started intent carries the market link for
        // this package.
        assertEquals("market://details?id=" + a.getPackageName(), opened(R.id.re5).getDataString());
    }

    @Test
    public void chosenDelayShowsOnReturn() {
        Activity delay = open(DelayActivity.class, R.id.re2);
        ArrayList<View> five = new ArrayList<>();
        delay.findViewById(R.id.delay_list).findViewsWithText(five, "5秒", View.FIND_VIEWS_WITH_TEXT);
        // Picking "5秒" must close the delay screen at once.
        five.get(0).performClick();
        assertTrue(delay.isFinishing());
        // Pausing and resuming the main activity makes the mine tab reread the saved delay into
        // its label.
        c.pause().resume();
        assertEquals("延迟5秒", ((TextView) a.findViewById(R.id.mine_list_textview2)).getText().toString());
    }

    @Test
    public void helpAndPrivacyDialogs() {
        tap(R.id.btn_wf);
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.lin_help).performClick();
        assertFalse(help.isShowing());

        tap(R.id.re4);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.privacy_agree).performClick();
        assertFalse(privacy.isShowing());
        // Agreeing stores privacy_allowed as true in the "config" preferences.
        assertTrue(a.getSharedPreferences("config", 0).getBoolean("privacy_allowed", false));
    }

    @Test
    public void floatSwitchNeedsVipAndPermission() throws Exception {
        tap(R.id.mine_list_switch_button);
        // Without VIP the switch only shows a toast.
        assertEquals("VIP专属功能，快去开启vip使用吧！", ShadowToast.getTextOfLatestToast());

        TestVip.set(new LoginData(true));
        tap(R.id.mine_list_switch_button);
        // With VIP but no overlay permission, a dialog asks the user to set it.
        assertTrue(shows(ShadowDialog.getLatestDialog(), "悬浮窗权限设置"));

        // With the permission granted, the first tap starts a service and shows "开", and the next
        // stops it and shows "关".
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.mine_list_switch_button);
        var app = shadowOf(RuntimeEnvironment.getApplication());
        assertNotNull(app.getNextStartedService());
        TextView state = a.findViewById(R.id.mine_list_textview3);
        assertEquals("开", state.getText().toString());
        tap(R.id.mine_list_switch_button);
        assertNotNull(app.getNextStoppedService());
        assertEquals("关", state.getText().toString());
    }
}

/*
 * Tests SpUtil under Robolectric's application context: location reads through a shadowed
 * LocationManager, a cell-location choice keyed by operator code, a Baidu token fetched into the
 * "data" preferences, and a VIP flag that asks UserCenter again only once the stored updateTime is
 * stale. All tests share that preferences file and the single UserCenter instance.
 */
package com.calroren.voice.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.location.*;
import cn.pinode.serveradapter.TestVip;
import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;
import com.calroren.voice.Wait;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SpUtilTest {
    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences sp = ctx.getSharedPreferences("data", 0);

    ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));

    /**
     * With a null provider no fix is injected, so only the current answer is checked; otherwise
     * the provider's last known fix is set first, and the delta of 0 demands exact values.
     */
    void latLng(double lat, double lng, String provider) {
        if (provider != null) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            lm.setLastKnownLocation(provider, l);
        }
        assertEquals(lat, SpUtil.getLat(ctx), 0);
        assertEquals(lng, SpUtil.getLng(ctx), 0);
    }

    @Test
    public void latLngFromBestProviderElseNetworkElseZero() {
        lm.setProviderEnabled("gps", true);
        lm.setProviderEnabled("network", true);
        // Order matters: with no fix the answer is 0,0; a network fix alone gives 1,2; adding a
        // gps fix gives 3,4, so gps wins once both providers have a fix.
        latLng(0, 0, null);
        latLng(1, 2, "network");
        latLng(3, 4, "gps");
        assertEquals("CdmaCellLocation", SpUtil.randCellLocation("46003"));
        assertEquals("GsmCellLocation", SpUtil.randCellLocation("46000"));
    }

    @Test
    public void baiduTokenFetchedAndStored() throws Exception {
        // The app's own start call lands first.
        Wait.until(() -> SpUtil.getBaiduToke(ctx) != null);
        // Removing access_token straight from "data" leaves nothing stored, so the value checked
        // afterwards can only come from the getBaiduToken call below.
        sp.edit().remove("access_token").commit();
        assertNull(SpUtil.getBaiduToke(ctx));
        // Reads the token that the server hands out straight from the endpoint, so it can be
        // compared with what SpUtil stores.
        String token = new JSONObject(new Scanner(new URL("https://api.voiceapp.example/api/baidu/token").openStream()).next()).getJSONObject("payload").getString("access_token");
        SpUtil.getBaiduToken(ctx);
        Wait.until(() -> token.equals(SpUtil.getBaiduToke(ctx)));
    }

    @Test
    public void vipRefreshesOnlyAfter180s() throws Exception {
        UserCenter uc = UserCenter.getInstance(ctx);
        int[] told = {0};
        uc.setWatchers(d -> told[0]++);
        long now = System.currentTimeMillis() / 1000;
        // updateTime is in seconds: 200 s old is past the 180 s limit, while 100 s old is within
        // it.
        sp.edit().putLong("updateTime", now - 200).commit();
        TestVip.set(null);
        assertFalse(SpUtil.getVip(ctx));
        try {
            TestVip.set(new LoginData(true));
            sp.edit().putLong("updateTime", now - 100).commit();
            // A fresh updateTime is expected to give the VIP answer without notifying the watcher;
            // once updateTime is stale again, one refresh should notify it once and move
            // updateTime to now or later.
            assertTrue(SpUtil.getVip(ctx));
            assertEquals(0, told[0]);
            sp.edit().putLong("updateTime", now - 200).commit();
            assertTrue(SpUtil.getVip(ctx));
            assertEquals(1, told[0]);
            assertTrue(sp.getLong("updateTime", 0) >= now);
        } finally {
            // Runs even when an assertion fails, so later tests do not see a VIP user.
            TestVip.set(null);
        }
    }
}

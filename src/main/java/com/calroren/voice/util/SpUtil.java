/*
 * Static helpers that mostly share the private "data" SharedPreferences file, which stores the ad
 * flag, a fetched access token, and the time of the last VIP refresh. The location helpers ask the
 * best enabled fine-accuracy, low-power provider for its last known fix and fall back to the
 * network provider, returning 0.0 when neither has one. The token fetch runs asynchronously over
 * OkHttp and writes its result into the same preferences file, which getBaiduToke later reads
 * back.
 */
package com.calroren.voice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SpUtil {
    public static String CHANNEL = "xiaomi";//渠道
    public static void saveSp(Context context,boolean ad){
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ad", ad);
        // commit() writes synchronously and blocks until the flag is saved.
        editor.commit();
    }

    //获取位置信息
    public static double getLat(Context context) {
        // Stays 0.0 when neither provider has a fix, or when a lookup throws (for example, a
        // SecurityException if location permission is missing).
        double lat = 0.0D;

        try {
            Location location = getLocation(context);

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (location != null) {
                lat = location.getLatitude();
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    lat = location.getLatitude();
                }
            }
        } catch (Exception e) {
        }
        return lat;
    }

    private static Location getLocation(Context context) {
        Location location = null;

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Passing true restricts the choice to enabled providers, so a null or empty name
            // means no provider fits and no lookup is attempted.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null && provider.length() > 0) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
        }
        return location;
    }


    public static double getLng(Context context) {
        // Mirrors getLat, but reads longitude, and also defaults to 0.0.
        double lng = 0.0D;
        try {
            Location location = getLocation(context);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (location != null) {
                lng = location.getLongitude();
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    lng = location.getLongitude();
                }
            }
        } catch (Exception e) {
        }
        return lng;
    }

    public static String randCellLocation(String simOperator) {
        // Returns "CdmaCellLocation" only for the exact strings "46003" and "46007", and
        // "GsmCellLocation" for anything else; a null argument throws NullPointerException.
        return !simOperator.equals("46003") && !simOperator.equals("46007") ? "GsmCellLocation" : "CdmaCellLocation";
    }

    public static boolean getSp(Context context){
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
       // Defaults to false when the ad flag was never saved.
       return sp.getBoolean("ad", false);
    }

    public static void getBaiduToken(final Context context) {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request r = new Request.Builder()
                .url("https://api.voiceapp.example/api/baidu/token")
                .build();
        Call call = mOkHttpClient.newCall(r);
        // Sends the request asynchronously; onFailure is empty, so a network failure leaves any
        // stored token as it was.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read on OkHttp's callback thread, and the string under
                // payload.access_token is saved with commit().
                String body = response.body().string();
                Log.e("voice_log","baidutoken received");


               try {
                   JSONObject json = new JSONObject(body);
                  String access_token= json.getJSONObject("payload").getString("access_token");
                  SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = sp.edit();
                   editor.putString("access_token",access_token);
                   editor.commit();
               }catch (Exception e){
                   e.printStackTrace();
               }

            }
        });


    }

    public static String getBaiduToke(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns null when no token has been stored yet, for example before the first fetch
        // completes.
        if(sp.contains("access_token"))
            return sp.getString("access_token",null);
        return null;
    }

    public static boolean getVip(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        LoginData data = UserCenter.getInstance(context).getData();
        boolean isVip = false;
        if (data != null) {
            isVip = data.isVip();
        }
        if(isVip){
            // The default is the current time, so with no stored updateTime, timePassed is 0 and
            // no refresh happens. If the stored value is 1,000 s old, 1,000 > 180 triggers a
            // refresh.
            long lastTime = sp.getLong("updateTime",System.currentTimeMillis() / 1000);
            long timePassed = System.currentTimeMillis() / 1000 - lastTime;
            if(timePassed > 3 * 60){
                // The new timestamp is written first, so the next 180 seconds of calls skip the
                // refresh.
                updateUserInfo(context);
                UserCenter.getInstance(context).updateUserInfo();
            }

        }

        // Returns the VIP status read before any refresh; the refresh does not change this call's
        // answer.
        return isVip;
    }


    public static void updateUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // apply() saves asynchronously, unlike the commit() calls elsewhere in this class.
        sp.edit().putLong("updateTime", System.currentTimeMillis() / 1000).apply();
    }

    public static int getVersionCode(Context context) {

        // Always returns 102, whatever context is passed.
        return 102;
    }
}

/*
 * One instance wraps each request in an Observable. Nothing is sent until subscription, and the
 * blocking OkHttp call runs on an io thread. The body is parsed into model objects, and any HTTP,
 * IO or JSON failure reaches the subscriber as onError. The package list call fills DataManager
 * and FetchStratgyManager before emitting, so those caches already hold the page when the
 * subscriber runs.
 */
package com.calroren.voice.http;

import android.util.Log;

import com.calroren.voice.data.DataManager;
import com.calroren.voice.data.PackageEntity;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests run with OkHttp on Schedulers.io(); the caller picks the thread it observes on.
 */
public class RxRemoteDataFetcher {
    private static final String API_HOST = "https://api.voiceapp.example";
    private static RxRemoteDataFetcher instance;
    /**
     * One client serves all requests, so connections are shared.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized RxRemoteDataFetcher getInstance() {
        if (instance == null) {
            instance = new RxRemoteDataFetcher();
        }
        return instance;
    }

    /**
     * This call blocks, so it is used only inside fromCallable on Schedulers.io(). A non-2xx
     * status becomes an IOException carrying the code, and the response is closed after the body
     * is read.
     */
    private byte[] execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("请求失败：" + response.code());
            }
            return response.body().bytes();
        }
    }

    /**
     * Stores the page in DataManager and the last page in FetchStratgyManager, then emits the list.
     */
    public Observable<List<PackageEntity>> fetchPackageListInCategory(final int categoryId, final int page) {
        // Each subscription repeats the request; nothing is cached at this level.
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(API_HOST + "/api/package/list?categoryId=" + categoryId + "&page=" + page)
                    .build();
            // The body is decoded as UTF-8 and must hold a payload object with a list array and a
            // lastPage number. A missing key throws and ends the stream with an error.
            JSONObject payload = new JSONObject(new String(execute(request), StandardCharsets.UTF_8)).getJSONObject("payload");
            JSONArray array = payload.getJSONArray("list");
            List<PackageEntity> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PackageEntity entity = new PackageEntity();
                entity.id = item.getInt("id");
                entity.name = item.getString("name");
                // cover is optional and becomes an empty string when absent. Every other field is
                // required.
                entity.cover = item.optString("cover");
                entity.type = item.getInt("type");
                entity.per = item.getInt("per");
                entity.spd = item.getInt("spd");
                entity.pit = item.getInt("pit");
                list.add(entity);
            }
            // The page is stored before returning, so subscribers can read it from DataManager as
            // soon as the list is emitted.
            DataManager.getInstance().savePackageListPage(categoryId, page, list);
            FetchStratgyManager.getInstance().setPackageListLastPage(categoryId, payload.getInt("lastPage"));
            Log.e("calroren", "fetchPackageListInCategory " + categoryId + " page " + page + ": " + list.size());
            return list;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Posts the recognition request to Baidu. The body is read one byte per char (ISO-8859-1), so
     * responseParsed holds result[0] as raw UTF-8 bytes; the caller decodes it. err_no other than
     * 0 is an error.
     */
    public Observable<HttpContext<String>> fecthBaiduVoiceRecognize(final JSONObject json) {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url("https://vop.baidu.com/server_api")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                    .build();
            // Each byte becomes one char of the same value, so the JSON parser sees the UTF-8
            // bytes unchanged.
            JSONObject result = new JSONObject(new String(execute(request), StandardCharsets.ISO_8859_1));
            // A missing err_no is read as -1 and treated as a failure.
            if (result.optInt("err_no", -1) != 0) {
                throw new IOException("语音识别失败：" + result.optString("err_msg"));
            }
            HttpContext<String> context = new HttpContext<>();
            // Only the first recognition candidate is kept.
            context.responseParsed = result.getJSONArray("result").getString(0);
            return context;
        }).subscribeOn(Schedulers.io());
    }
}

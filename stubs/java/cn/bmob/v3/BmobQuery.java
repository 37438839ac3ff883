// Stand-in for the Bmob SDK query: GET https://api.bmob.cn/1/classes/<T>?where=<json> off the main thread, rows mapped onto T's fields, done() on the main thread.
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import java.lang.reflect.*;
import java.net.URLEncoder;
import java.util.*;
import okhttp3.*;
import org.json.*;

public class BmobQuery<T> {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Map<String, Object> where = new LinkedHashMap<>();

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.put(key, value);
        return this;
    }

    public void findObjects(FindListener<T> listener) {
        String w = new JSONObject(where).toString();
        new Thread(() -> {
            List<T> list = null;
            BmobException err = null;
            try {
                list = query(rowType(listener.getClass()), w);
            } catch (BmobException e) {
                err = e;
            } catch (Exception e) {
                err = new BmobException(-1, String.valueOf(e), e);
            }
            List<T> l = list;
            BmobException x = err;
            new Handler(Looper.getMainLooper()).post(() -> listener.done(l, x));
        }, "bmob-query").start();
    }

    private static Class<?> rowType(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == FindListener.class)
                return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
        }
        throw new IllegalArgumentException("FindListener row type unknown");
    }

    @SuppressWarnings("unchecked")
    private List<T> query(Class<?> type, String w) throws Exception {
        String url = "https://api.bmob.cn/1/classes/" + type.getSimpleName() + "?where=" + URLEncoder.encode(w, "UTF-8");
        String body;
        try (Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            body = r.body().string();
            if (!r.isSuccessful()) throw new BmobException(r.code(), "HTTP " + r.code() + " " + body, null);
        }
        JSONArray rows = new JSONObject(body).getJSONArray("results");
        List<T> out = new ArrayList<>();
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Object o = ctor.newInstance();
            for (Class<?> c = type; BmobObject.class.isAssignableFrom(c); c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    String k = f.getName();
                    Class<?> t = f.getType();
                    if (!row.has(k) || (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) continue;
                    Object v;
                    // Only String, boolean, int, long and double fields, boxed or not, are filled;
                    // any other field keeps its default, whereas the Bmob SDK also fills types
                    // such as BmobFile and BmobDate.
                    if (t == String.class) v = row.isNull(k) ? null : row.getString(k);
                    else if (row.isNull(k)) continue;
                    else if (t == boolean.class || t == Boolean.class) v = row.getBoolean(k);
                    else if (t == int.class || t == Integer.class) v = row.getInt(k);
                    else if (t == long.class || t == Long.class) v = row.getLong(k);
                    else if (t == double.class || t == Double.class) v = row.getDouble(k);
                    else continue;
                    f.setAccessible(true);
                    f.set(o, v);
                }
            out.add((T) o);
        }
        return out;
    }
}

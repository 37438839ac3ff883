// Stand-in for the account/billing service: nobody is signed in (getData() is null) and pay() never takes money, it answers unpaid.
package cn.pinode.serveradapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import cn.pinode.serveradapter.model.LoginData;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserCenter {
    private static UserCenter instance;
    LoginData data; // stays null; only test code in this package puts data in
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    public interface Watcher { void onUserInforChanged(LoginData data); }

    public interface PayListener { void onPayResult(boolean paid); }

    public static synchronized UserCenter getInstance(Context context) {
        if (instance == null) instance = new UserCenter();
        return instance;
    }

    public LoginData getData() { return data; }

    public void setWatchers(Watcher w) { watchers.add(w); }

    public void updateUserInfo() {
        for (Watcher w : watchers) w.onUserInforChanged(data);
    }

    public void pay(Activity activity, String productId, PayListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPayResult(false));
    }
}

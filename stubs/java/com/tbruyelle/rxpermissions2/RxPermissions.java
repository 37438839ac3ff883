// Stand-in for RxPermissions: one true when all are granted, else false; missing ones are asked through a headless fragment.
package com.tbruyelle.rxpermissions2;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.*;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) { this.activity = activity; }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(e -> {
            List<String> missing = new ArrayList<>();
            for (String p : permissions) if (ContextCompat.checkSelfPermission(activity, p) != 0) missing.add(p);
            // With no permissions given this stub emits true, while RxPermissions throws
            // IllegalArgumentException for an empty request.
            if (missing.isEmpty()) {
                e.onNext(true);
                e.onComplete();
                return;
            }
            Asker f = new Asker();
            f.permissions = missing.toArray(new String[0]);
            f.emitter = e;
            activity.getSupportFragmentManager().beginTransaction().add(f, "RxPermissions").commitNowAllowingStateLoss();
        });
    }

    public static class Asker extends Fragment {
        String[] permissions;
        ObservableEmitter<Boolean> emitter;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            if (permissions != null) requestPermissions(permissions, 42); else done();
        }

        @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
            boolean all = results.length > 0;
            for (int r : results) all &= r == 0; // PackageManager.PERMISSION_GRANTED
            if (emitter != null) {
                emitter.onNext(all);
                emitter.onComplete();
            }
            done();
        }

        private void done() { getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss(); }
    }
}

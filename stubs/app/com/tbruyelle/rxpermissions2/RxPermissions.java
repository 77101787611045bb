// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry serves: asks the
// user for the permissions not yet granted through a headless fragment, then emits one Permission per name
// (requestEach) or one for them all (requestEachCombined).
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    public Observable<Permission> requestEach(String... names) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String name : names) {
                if (!isGranted(name)) missing.add(name);
            }
            if (missing.isEmpty()) {
                emitAll(mActivity, names, emitter);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.names = names;
            fragment.emitter = emitter;
            mActivity.getSupportFragmentManager().beginTransaction().add(fragment, "RxPermissions").commitNow();
            fragment.requestPermissions(missing.toArray(new String[0]), 42);
        });
    }

    /** One answer for all the names: granted when all are; a rationale when any needs one. */
    public Observable<Permission> requestEachCombined(String... names) {
        return requestEach(names).toList().toObservable().map(all -> {
            boolean granted = true, rationale = false;
            for (Permission p : all) {
                granted &= p.granted;
                rationale |= p.shouldShowRequestPermissionRationale;
            }
            return new Permission(String.join(", ", names), granted, rationale);
        });
    }

    private boolean isGranted(String name) {
        return ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED;
    }

    static void emitAll(FragmentActivity activity, String[] names, ObservableEmitter<Permission> emitter) {
        for (String name : names) {
            boolean granted = ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            emitter.onNext(new Permission(name, granted, !granted && activity.shouldShowRequestPermissionRationale(name)));
        }
        emitter.onComplete();
    }

    public static class RequestFragment extends Fragment {
        String[] names;
        ObservableEmitter<Permission> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // After the activity was re-created nobody waits for this answer.
            if (emitter != null) emitAll(requireActivity(), names, emitter);
        }
    }
}

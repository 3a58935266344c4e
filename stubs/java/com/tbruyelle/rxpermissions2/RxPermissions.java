// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions library): runtime permissions as an
// io.reactivex Observable. Granted permissions are emitted at subscribe time on the calling thread; the others
// are asked of the user through a headless fragment of the activity and emitted on the main thread with the answer.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

public class RxPermissions {

    static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final List<String> unrequested = new ArrayList<>();
                for (String name : permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(name, true, false));
                    } else {
                        unrequested.add(name);
                    }
                }
                if (unrequested.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                // 未授予的权限交给无界面的 Fragment 向用户申请（须在主线程）
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new fragment is added for each subscription and removed once it has
                        // the answers. The RxPermissions library keeps one fragment on the
                        // activity for all its requests.
                        RequestFragment fragment = new RequestFragment();
                        fragment.emitter = emitter;
                        mActivity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
                        fragment.requestPermissions(unrequested.toArray(new String[0]), REQUEST_CODE);
                    }
                });
            }
        });
    }

    /** One Permission for all the permissions asked, once every answer is in. */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        return requestEach(permissions).buffer(permissions.length).map(new Function<List<Permission>, Permission>() {
            @Override
            public Permission apply(List<Permission> each) {
                return new Permission(each);
            }
        });
    }

    /** 无界面的 Fragment，接收权限申请结果后移除自己 */
    public static class RequestFragment extends Fragment {
        ObservableEmitter<Permission> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || emitter == null) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                emitter.onNext(new Permission(permissions[i], granted,
                        !granted && getActivity().shouldShowRequestPermissionRationale(permissions[i])));
            }
            emitter.onComplete();
            emitter = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served here). It shows no system
// dialog: each permission is answered, when the Observable is subscribed, by what the system already
// holds -- granted when Context.checkSelfPermission grants it (under Robolectric: the permissions the
// test granted), otherwise denied, with shouldShowRequestPermissionRationale as the Activity reports it.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

public class RxPermissions {

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /** One Permission per name, in order. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Permission>>() {
            @Override
            public ObservableSource<Permission> call() {
                final Activity host = activity != null ? activity : fragment.requireActivity();
                return Observable.fromArray(permissions).map(new Function<String, Permission>() {
                    @Override
                    public Permission apply(String name) {
                        boolean granted = ContextCompat.checkSelfPermission(host, name)
                                == PackageManager.PERMISSION_GRANTED;
                        return new Permission(name, granted,
                                !granted && ActivityCompat.shouldShowRequestPermissionRationale(host, name));
                    }
                });
            }
        });
    }

    /** true when every permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).all(new Predicate<Permission>() {
            @Override
            public boolean test(Permission permission) {
                return permission.granted;
            }
        }).toObservable();
    }
}

/*
 * Sets up the app process: crash reporting first, then forwarding of exceptions logged by ADpps to
 * it and to Logger, then ADpps itself, which the @Register annotation points at Claves.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.orhanobut.logger.Logger;
import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.event.Register;
import com.rxdroider.adpps.util.LogUtils;
import com.rxdroider.adpps.util.OnLogListener;

import io.fabric.sdk.android.Fabric;

@Register(
        clazz = Claves.class,
        tags = {"160", "call"})
public class Aplicacion extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Each exception ADpps reports through LogUtils is recorded in Crashlytics and its message
        // logged.
        LogUtils.getInstance(). setListener(new OnLogListener() {
            @Override
            public void onLog(Exception e) {
                Crashlytics.logException(e);
                Logger.e(e.getMessage());
            }
        });
        ADpps.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, before onCreate runs.
        MultiDex.install(base);
    }


}

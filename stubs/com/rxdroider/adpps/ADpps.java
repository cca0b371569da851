/*
 * Stand-in for the ADpps ad SDK (not served by any reachable registry). It shows no ads: the
 * banner is a plain placeholder view, interstitials and counters do nothing. It only reads the
 * key class named by the Application's @Register and moves between screens as the app asks.
 */
package com.rxdroider.adpps;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rxdroider.adpps.event.Register;
import com.rxdroider.adpps.util.LogUtils;

public final class ADpps {

    private static Object claves;

    private ADpps() {
    }

    /** Reads the @Register annotation of the Application and creates its key class. */
    public static void init(Application application) {
        Register register = application.getClass().getAnnotation(Register.class);
        if (register == null) {
            LogUtils.getInstance().log(new IllegalStateException("No @Register on " + application.getClass().getName()));
            return;
        }
        try {
            claves = register.clazz().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtils.getInstance().log(e);
        }
    }

    public static void preLoad(Activity activity) {
    }

    /** Puts a plain placeholder where the ad banner would be. */
    public static void banner(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("AD");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(0, 16, 0, 16);
        container.removeAllViews();
        container.addView(placeholder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static void interstitialWithCount(Activity activity) {
    }

    public static void cleanCounter(Activity activity) {
    }

    /** Opens the given screen (with the extras, if any) and closes the current one. */
    public static void onBackActivity(Activity activity, Class<?> destino, Bundle extras) {
        Intent intent = new Intent(activity, destino);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    public static void exitApp(Activity activity) {
        activity.finish();
    }
}

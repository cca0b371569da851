/*
 * Shows a non-cancelable dialog saying the app is not optimized for this device, and names the
 * manufacturer and model when the manufacturer is known. Tapping OK dismisses the dialog, passes
 * this activity and a package name to a.a, and then closes the activity.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.rxdroider.adpps.util.a;

public class MensajeActualizacion_Activity extends Activity {

    /**
     * Filled in onCreate: marca from Build.MANUFACTURER and version from Build.MODEL.
     */
    String marca = "";
    String version = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mensaje_actualizacion);


        marca = Build.MANUFACTURER;
        version = Build.MODEL;

        createDialog();


    }

    private void createDialog() {

            String mns = marca;
            String mod = version;

            String GET_TEXT_STD = " This version is not optimized for this device. Please download the optimized version by clicking OK";
            String message = null;
            // A null or empty manufacturer falls back to the generic text; otherwise manufacturer
            // M with model X gives "not optimized for M X".
            if (mns != null && !mns.equals("")) {
                message = " This version is not optimized for " + mns + " " + mod + ". Please download the optimized version by clicking OK";
            } else {
                message = GET_TEXT_STD;
            }


        // Built with the app's PlusTheme style; setCancelable(false) keeps back presses and
        // outside touches from closing it, so OK is the only way out while it shows.
        new AlertDialog.Builder(this, R.style.PlusTheme)

                .setMessage(message)

                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                a.a(MensajeActualizacion_Activity.this, "com.callerapp.incomingcaller.fullscreen");
                                finish();

                            }
                        }
                )

                .setCancelable(false)
                .show();

    }

    public void onBackPressed() {

        finish();
    }


}

/*
 * Start screen of the app. Unless the launching intent marks it as brought to the front, it builds
 * a full-screen layout with an ADpps banner and finishes the incoming-call screen if one is
 * referenced. The start button opens Informacion_Activity and closes this screen, and back is
 * handed to ADpps.exitApp.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rxdroider.adpps.ADpps;

public class Main_Activity extends Activity {

    ImageView img_btn_start;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launching intent carries BROUGHT_TO_FRONT, this instance closes at once without
        // building its layout.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=0) {
            finish();
        } else {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);

            /* MATAR ACTIVIDAD LLAMADA ENTRANTE */
            try {
                ((LlamadaEntrante_Activity) LlamadaEntrante_Activity.LLAMADA_ENTRANTE_CONTEXT).finish();
            } catch (Exception e) {
                // Reached when LLAMADA_ENTRANTE_CONTEXT is null or is not a
                // LlamadaEntrante_Activity; start-up continues either way.
                e.printStackTrace();
            }

            //Init Library

            ADpps.preLoad(this);

            LinearLayout container = (LinearLayout) findViewById(R.id.banner);
            ADpps.banner(this, container);

            /**BOTON START**/

            img_btn_start = (ImageView) findViewById(R.id.img_btn_start);

            img_btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pulsoStart();
                }
            });

        }
    }

    private void pulsoStart() {
        // Disabled before leaving so that a second tap cannot start another Informacion_Activity.
        img_btn_start.setEnabled(false);

        Intent mIntent = new Intent(this, Informacion_Activity.class);
        startActivity(mIntent);
        // Zero enter and exit animations make the switch to Informacion_Activity instant.
        overridePendingTransition(0, 0);
        finish();

    }

    public void onBackPressed() {
        ADpps.exitApp(this);
    }

}

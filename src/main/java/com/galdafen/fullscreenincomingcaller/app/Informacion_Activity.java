/*
 * Shows a full-screen, untitled information screen whose banner container receives an ad. Its
 * continue button starts the main menu with no transition animation and then finishes this screen,
 * so it does not stay beneath the menu in the back stack.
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

/**
 * Information screen with an ad banner. Its only button opens the main menu, and the main menu's
 * Back returns here.
 */
public class Informacion_Activity extends Activity {

    ImageView img_btn_continuar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects a window feature requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.informacion);

        LinearLayout container = (LinearLayout) findViewById(R.id.banner);
        ADpps.banner(this, container);

        img_btn_continuar = (ImageView) findViewById(R.id.img_btn_continuar);

        img_btn_continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pulsoContinuar();
            }
        });
    }

    private void pulsoContinuar() {
        // Disabled first so that a second tap cannot start a second menu before finish takes
        // effect.
        img_btn_continuar.setEnabled(false);

        Intent mIntent = new Intent(this, MenuPrincipal_Activity.class);
        startActivity(mIntent);
        overridePendingTransition(0, 0);
        finish();
    }
}

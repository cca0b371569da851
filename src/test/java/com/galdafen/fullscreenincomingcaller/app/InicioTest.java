/*
 * Robolectric tests of the start screens. They cover the launcher activity and its banner, how it
 * finishes an incoming-call screen and itself, and the path from start to information to menu and
 * back. They also check that the update message names the device and opens the store listing.
 */
package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

public class InicioTest extends Base {

    Intent lanzador() {
        // Taken from the package manager as a launcher would, so the manifest's launcher activity
        // and categories apply.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void arranqueMuestraLaPantallaDeInicio() {
        assertTrue(app instanceof Aplicacion);
        // An incoming-call screen opened before the start screen is finishing once the start
        // screen is up.
        LlamadaEntrante_Activity entrante = Robolectric.buildActivity(LlamadaEntrante_Activity.class).setup().get();

        Main_Activity inicio = Robolectric.buildActivity(Main_Activity.class, lanzador()).setup().get();
        // After setup, the banner container holds exactly one child.
        assertEquals(1, ((LinearLayout) inicio.findViewById(R.id.banner)).getChildCount());
        assertTrue(entrante.isFinishing());
        inicio.onBackPressed();
        assertTrue(inicio.isFinishing());

        // A launch that brings an existing task to the front finishes the new start screen at
        // once.
        Main_Activity otra = Robolectric.buildActivity(Main_Activity.class,
                lanzador().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).setup().get();
        assertTrue(otra.isFinishing());
    }

    @Test
    public void informacionLlevaAlMenuYElMenuVuelveAElla() throws Exception {
        Main_Activity inicio = Robolectric.buildActivity(Main_Activity.class, lanzador()).setup().get();
        inicio.findViewById(R.id.img_btn_start).performClick();
        Intent informacion = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Informacion_Activity.class.getName(), informacion.getComponent().getClassName());

        Informacion_Activity info = Robolectric.buildActivity(Informacion_Activity.class, informacion).setup().get();
        info.findViewById(R.id.img_btn_continuar).performClick();
        Intent menu = shadowOf(info).getNextStartedActivity();
        assertEquals(MenuPrincipal_Activity.class.getName(), menu.getComponent().getClassName());
        // The information screen finishes as it opens the menu, so the menu's Back has to start it
        // anew.
        assertTrue(info.isFinishing());

        MenuPrincipal_Activity menuPrincipal = Robolectric.buildActivity(MenuPrincipal_Activity.class, menu).setup().get();
        // Back pressed before the menu's progress dialog has closed starts nothing. After the
        // dialog closes, Back starts the information screen.
        menuPrincipal.onBackPressed();
        assertNull(shadowOf(menuPrincipal).getNextStartedActivity());
        esperarDialogo();
        menuPrincipal.onBackPressed();
        assertEquals(Informacion_Activity.class.getName(),
                shadowOf(menuPrincipal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mensajeDeActualizacionNombraElAparatoYAbreLaTienda() {
        // The manufacturer and model are set so the message can be checked word for word.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        MensajeActualizacion_Activity mensaje = Robolectric.buildActivity(MensajeActualizacion_Activity.class).setup().get();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" This version is not optimized for Acme X1. Please download the optimized version by clicking OK",
                shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store intent and the finish are checked only after idling the main looper that the
        // OK click ran on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.callerapp.incomingcaller.fullscreen",
                shadowOf(mensaje).getNextStartedActivity().getDataString());
        assertTrue(mensaje.isFinishing());

        // An empty manufacturer switches the message to the generic wording, even though the model
        // is still X1.
        ShadowBuild.setManufacturer("");
        Robolectric.buildActivity(MensajeActualizacion_Activity.class).setup();
        assertEquals(" This version is not optimized for this device. Please download the optimized version by clicking OK",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

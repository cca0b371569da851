/*
 * Robolectric tests of the settings screen. One test reaches the screen through the main menu and
 * checks that turning full screen off for all contacts rewrites every data line. The other starts
 * the screen directly and checks how the default-picture and delete-all buttons act on the photos
 * folder.
 */
package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AjustesTest extends Base {

    static final String DATOS = "FullScreenIncomingCall/data/datos.txt";
    static final String FOTOS = "FullScreenIncomingCall/photos/";

    @Test
    public void pantallaCompletaParaTodosGuardaLosBloqueos() throws Exception {
        // Set before the menu opens, as ContactosTest does, so that the data file seeded next is
        // the one the settings screen rewrites.
        app.getSharedPreferences("FullScreenIncomingCall_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("primeraVez", false).commit();
        // Lines are name*fullscreen*block. The expected text after OK shows each middle field
        // turned to f, each block flag kept, and line ends written as \n only.
        escribir(DATOS, "Ana*t*t\r\nBob*t*f\r\n");
        MenuPrincipal_Activity menu = abrirMenu();
        menu.findViewById(R.id.img_btn_settings).performClick();
        Settings_Activity ajustes = Robolectric.buildActivity(Settings_Activity.class, siguiente(menu)).setup().get();

        ajustes.findViewById(R.id.img_btn_enable_disable).performClick();
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ll_enable_disable).getVisibility());
        ajustes.findViewById(R.id.img_switch_yes_no_enabled).performClick();
        assertEquals(R.mipmap.enable_no, ContactosTest.icono(ajustes, R.id.img_switch_yes_no_enabled));
        ajustes.findViewById(R.id.img_btn_ok_enabled).performClick();
        // The rewrite runs behind a progress dialog, so the file is read only after that dialog
        // has closed.
        esperarDialogo();
        assertEquals("Ana*f*t\nBob*f*f\n", leer(DATOS));
        assertEquals(View.GONE, ajustes.findViewById(R.id.ll_enable_disable).getVisibility());
    }

    @Test
    public void imagenesPorDefectoYBorrarTodasQuitanLasFotos() throws Exception {
        escribir(FOTOS + ".nomedia", "");
        guardarFoto(FOTOS + "IMA_Ana.jpg", 30, 30);
        guardarFoto(FOTOS + "IMA_Bob.jpg", 30, 30);
        guardarFoto(FOTOS + "default.jpg", 30, 30);
        Settings_Activity ajustes = Robolectric.buildActivity(Settings_Activity.class).setup().get();

        ajustes.findViewById(R.id.img_btn_default_picture).performClick();
        esperarDialogo();
        assertFalse(fichero(FOTOS + "IMA_Ana.jpg").exists());
        assertFalse(fichero(FOTOS + "IMA_Bob.jpg").exists());
        assertTrue(fichero(FOTOS + "default.jpg").exists());
        // default.jpg was saved red, so a pixel that rojo does not classify as red shows the
        // button wrote the default picture over it.
        assertEquals(Color.GRAY, ContactosTest.rojo(BitmapFactory.decodeFile(fichero(FOTOS + "default.jpg").getPath()).getPixel(5, 5)));

        guardarFoto(FOTOS + "IMA_Ana.jpg", 30, 30);
        ajustes.findViewById(R.id.img_btn_delete_picture).performClick();
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ll_delete_picture).getVisibility());
        assertTrue(fichero(FOTOS + "IMA_Ana.jpg").exists());
        // Confirming delete-all removes the contact photo again and leaves default.jpg in place.
        ajustes.findViewById(R.id.img_btn_yes_del).performClick();
        esperarDialogo();
        assertFalse(fichero(FOTOS + "IMA_Ana.jpg").exists());
        assertTrue(fichero(FOTOS + "default.jpg").exists());
    }
}

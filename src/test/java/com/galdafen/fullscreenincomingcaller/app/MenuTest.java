/*
 * Robolectric tests of how the main menu first sets up its files: each test fills the inherited
 * contactos table, starts MenuPrincipal_Activity and then checks what it wrote under
 * FullScreenIncomingCall. The first test covers a first run and the second covers a later run over
 * an existing datos.txt.
 */
package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MenuTest extends Base {

    static final String DATOS = "FullScreenIncomingCall/data/datos.txt";

    @Test
    public void primeraVezCreaRecursosYUnaLineaPorNombre() throws Exception {
        contactos = new String[][] {{"Bob", "5550202"}, {"Ana", "5550101"}, {"Ana", "5550199"}};

        MenuPrincipal_Activity menu = Robolectric.buildActivity(MenuPrincipal_Activity.class).setup().get();
        menu.findViewById(R.id.img_btn_editcontacts).performClick();
        // The first click on the edit-contacts button starts no screen; only the later click at
        // the end of this test opens ListaContactos_Activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
        esperarDialogo();

        for (String ruta : new String[] {"temp/.nomedia", "data/perdidas.txt", "photos/.nomedia", "photos/default.jpg"}) {
            assertTrue(ruta, fichero("FullScreenIncomingCall/" + ruta).exists());
        }
        // The duplicate name Ana gives one line, names come out sorted, each gets the flags t,f,
        // and lines end in CRLF.
        assertEquals("Ana*t*f\r\nBob*t*f\r\n", leer(DATOS));
        assertEquals(Arrays.asList("2", "1"), MenuPrincipal_Activity.ids_finales);
        menu.findViewById(R.id.img_btn_editcontacts).performClick();
        assertEquals(ListaContactos_Activity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otraVezAnadeLosNuevosYGuardaLosIndicadores() throws Exception {
        // Clearing primeraVez in this preferences file makes the menu take the later-run path.
        app.getSharedPreferences("FullScreenIncomingCall_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("primeraVez", false).commit();
        escribir(DATOS, "Ana*f*t\r\nBob*t*t\r\n");
        contactos = new String[][] {{"Bob", "5550202"}, {"Cleo", "5550303"}, {"Ana", "5550101"}, {"Abe", "5550404"}};

        abrirMenu();
        // Ana and Bob keep their saved flags, the new names Abe and Cleo get t,f, all lines are
        // sorted, and they now end in LF only.
        assertEquals("Abe*t*f\nAna*f*t\nBob*t*t\nCleo*t*f\n", leer(DATOS));
    }
}

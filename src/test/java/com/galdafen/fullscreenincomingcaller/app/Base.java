package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's parts for the tests: mounted storage, a contacts provider with the test's
 * contacts, and a wait that runs the main looper until the app's slow tasks have done their work.
 */
@RunWith(Corredor.class)
@Config(shadows = SombraImageDecoder.class)
public abstract class Base {

    /** Name and number of each contact the provider holds; a name may have several numbers. */
    static String[][] contactos;

    Application app;

    @Before
    public void prepararTelefono() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contactos = new String[][] {{"Bob", "5550202"}, {"Ana", "5550101"}};
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
    }

    static File fichero(String ruta) {
        return new File(Environment.getExternalStorageDirectory(), ruta);
    }

    static String leer(String ruta) throws Exception {
        return new String(Files.readAllBytes(fichero(ruta).toPath()));
    }

    static void escribir(String ruta, String texto) throws Exception {
        fichero(ruta).getParentFile().mkdirs();
        Files.write(fichero(ruta).toPath(), texto.getBytes());
    }

    /** A red picture, as a camera or gallery would leave it. */
    static void guardarFoto(String ruta, int ancho, int alto) throws Exception {
        fichero(ruta).getParentFile().mkdirs();
        Bitmap foto = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.RED);
        try (FileOutputStream salida = new FileOutputStream(fichero(ruta))) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        }
    }

    /** Runs the main looper, its clock in step, until the condition holds. */
    static void esperar(BooleanSupplier condicion) throws Exception {
        long fin = System.currentTimeMillis() + 60000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Waits until the app's latest progress dialog has closed. */
    static void esperarDialogo() throws Exception {
        esperar(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the next activity the given screen starts. */
    static Intent siguiente(Activity activity) throws Exception {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The main menu after it has prepared the resources and the contacts file. */
    static MenuPrincipal_Activity abrirMenu() throws Exception {
        MenuPrincipal_Activity menu = Robolectric.buildActivity(MenuPrincipal_Activity.class).setup().get();
        esperarDialogo();
        return menu;
    }

    /** The contacts list, opened from the menu's edit-contacts button, once it has loaded. */
    static ListaContactos_Activity abrirLista() throws Exception {
        MenuPrincipal_Activity menu = abrirMenu();
        menu.findViewById(R.id.img_btn_editcontacts).performClick();
        ListaContactos_Activity lista = Robolectric.buildActivity(ListaContactos_Activity.class, siguiente(menu)).setup().get();
        esperarDialogo();
        return lista;
    }

    /** The phone's contacts provider: its phone rows and the lookup of a number. */
    public static class Contactos extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columnas, String seleccion, String[] argumentos, String orden) {
            if (columnas == null) {
                columnas = new String[] {"_id", "display_name", "data1"};
            }
            MatrixCursor cursor = new MatrixCursor(columnas);
            boolean buscaNumero = uri.getPathSegments().get(0).equals("phone_lookup");
            for (int i = 0; i < contactos.length; i++) {
                String nombre = contactos[i][0];
                String numero = contactos[i][1];
                if (buscaNumero && !numero.equals(uri.getLastPathSegment())) {
                    continue;
                }
                if (seleccion != null && !nombre.toLowerCase().contains(argumentos[0].replace("%", "").toLowerCase())) {
                    continue;
                }
                Object[] fila = new Object[columnas.length];
                for (int c = 0; c < columnas.length; c++) {
                    fila[c] = columnas[c].equals("_id") ? "" + (i + 1) : columnas[c].equals("data1") ? numero : nombre;
                }
                cursor.addRow(fila);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String seleccion, String[] argumentos) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
            return 0;
        }
    }
}

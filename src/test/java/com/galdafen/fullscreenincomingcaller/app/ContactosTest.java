/*
 * Robolectric tests of the contacts list and the contact editor. The list tests open the list
 * through the menu, using Base's provider, and check rows, pictures, letter jumps and the extras
 * passed to the editor. The editor tests start it on Ana's line of a seeded data file. They check
 * how its switches rewrite that line, how a gallery or camera picture passes through the crop
 * screen into the photos folder, and how deleting the picture restores the base image.
 */
package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdafen.fullscreenincomingcaller.app.utils.Item;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContactosTest extends Base {

    static final String DATOS = "FullScreenIncomingCall/data/datos.txt";
    static final String FOTO_ANA = "FullScreenIncomingCall/photos/IMA_Ana.jpg";

    /**
     * Marks the app as already run and seeds the data file before the list opens, so that its
     * lines reach the editor's extras.
     */
    void datosGuardados(String datos) throws Exception {
        app.getSharedPreferences("FullScreenIncomingCall_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("primeraVez", false).commit();
        escribir(DATOS, datos);
    }

    /** The editor as the list opens it for Ana, once it has loaded, with the menu's folders. */
    EditarContacto_Activity editarAna() throws Exception {
        // Anabel starts with Ana, and the toggles below must leave her line unchanged, so only the
        // line whose name is exactly Ana is rewritten.
        escribir(DATOS, "Ana*t*f\r\nAnabel*t*t\r\nBob*f*t\r\n");
        escribir("FullScreenIncomingCall/temp/temp.jpg", "");
        fichero("FullScreenIncomingCall/photos").mkdirs();
        // These are the extras the list would send for Ana*t*f: the second field gives
        // fullscreenActual and the third gives bloqueoActual.
        Intent intent = new Intent(app, EditarContacto_Activity.class).putExtra("nombreActual", "Ana")
                .putExtra("idActual", "1").putExtra("posicionLista", 0)
                .putExtra("fullscreenActual", true).putExtra("bloqueoActual", false);
        EditarContacto_Activity editor = Robolectric.buildActivity(EditarContacto_Activity.class, intent).setup().get();
        esperarDialogo();
        return editor;
    }

    static int icono(Activity activity, int id) {
        // Robolectric's shadow records the resource a drawable was created from, so tests can
        // compare an icon with an R.mipmap id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Red for a red pixel, as the test's own pictures are; grey for the default picture. */
    static int rojo(int pixel) {
        // Saving as JPEG shifts colours slightly, so the check uses thresholds instead of
        // equality. A grey pixel such as (128,128,128) fails the red test and gives GRAY.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 ? Color.RED : Color.GRAY;
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listaMuestraCadaContactoYSaltaPorLetra() throws Exception {
        contactos = new String[][] {{"Dan", "5550404"}, {"Bob", "5550202"}, {"Ana", "5550101"}};
        // Only Bob gets a photo file, so his row's picture is red and another row's picture is
        // grey.
        guardarFoto("FullScreenIncomingCall/photos/IMA_Bob.jpg", 30, 30);
        ListaContactos_Activity lista = abrirLista();
        ListView listado = lista.findViewById(R.id.general);
        assertEquals(3, listado.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row.
        View fila = listado.getAdapter().getView(1, null, listado);
        assertEquals("Bob", ((TextView) fila.findViewById(R.id.txt_item)).getText().toString());
        // Pixel (50,50) is read from a picture whose source was 30 by 30, so the list holds
        // pictures at least 51 pixels on a side.
        assertEquals(Color.RED, rojo(((Item) listado.getAdapter().getItem(1)).getImagen().getPixel(50, 50)));
        assertEquals(Color.GRAY, rojo(((Item) listado.getAdapter().getItem(0)).getImagen().getPixel(50, 50)));

        // A down touch on a letter box selects a list position: fr_3 gives 2 and fr_2 gives 1.
        lista.findViewById(R.id.fr_3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(2, listado.getSelectedItemPosition());
        lista.findViewById(R.id.fr_2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, listado.getSelectedItemPosition());

        // Back from the list starts the main menu.
        lista.onBackPressed();
        assertEquals(MenuPrincipal_Activity.class.getName(),
                shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void abrirUnContactoLlevaSuLineaAlEditor() throws Exception {
        // The line is Bob*f*t, so the extras checked below are full screen false and block true.
        // Their defaults are the opposite values, so a missing extra fails the test.
        datosGuardados("Ana*t*f\r\nBob*f*t\r\n");
        guardarFoto("FullScreenIncomingCall/photos/IMA_Bob.jpg", 30, 30);
        ListaContactos_Activity lista = abrirLista();
        ListView listado = lista.findViewById(R.id.general);
        listado.performItemClick(null, 1, 1);

        Intent intent = siguiente(lista);
        assertEquals("Bob", intent.getStringExtra("nombreActual"));
        assertFalse(intent.getBooleanExtra("fullscreenActual", true));
        assertTrue(intent.getBooleanExtra("bloqueoActual", false));

        EditarContacto_Activity editor = Robolectric.buildActivity(EditarContacto_Activity.class, intent).setup().get();
        esperarDialogo();
        assertEquals("Bob", ((TextView) editor.findViewById(R.id.txt_nombre)).getText().toString());
        // A width of 30 matches the saved 30-pixel photo.
        assertEquals(30, ((ImageView) editor.findViewById(R.id.img_foto)).getDrawable().getIntrinsicWidth());
        assertEquals(R.mipmap.enable_no, icono(editor, R.id.img_switch_enable_full));
        // A blocked contact shows the unblock icon, and full screen off shows enable_no.
        assertEquals(R.mipmap.unblock, icono(editor, R.id.img_btn_block));
    }

    @Test
    public void cambiarPantallaCompletaYBloqueoReescribeSuLinea() throws Exception {
        EditarContacto_Activity editor = editarAna();

        // Turning full screen off for Ana changes only her second field. The file comes back with
        // \n line ends and the other lines unchanged.
        editor.findViewById(R.id.img_switch_enable_full).performClick();
        assertEquals(R.mipmap.enable_no, icono(editor, R.id.img_switch_enable_full));
        esperarDialogo();
        assertEquals("Ana*f*f\nAnabel*t*t\nBob*f*t\n", leer(DATOS));

        // Blocking sets her third field to t, while the icon turns to unblock.
        editor.findViewById(R.id.img_btn_block).performClick();
        assertEquals(R.mipmap.unblock, icono(editor, R.id.img_btn_block));
        esperarDialogo();
        assertEquals("Ana*f*t\nAnabel*t*t\nBob*f*t\n", leer(DATOS));
    }

    @Test
    public void fotoDeGaleriaPasaPorElRecorteYSeGuarda() throws Exception {
        EditarContacto_Activity editor = editarAna();
        editor.findViewById(R.id.img_btn_edit).performClick();

        // A cancelled camera result starts no crop and leaves the edit menu open.
        editor.findViewById(R.id.img_btn_take_picture).performClick();
        Intent camara = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        shadowOf(editor).receiveResult(camara, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(visible(editor, R.id.ll_menu_edit));

        // A 60 by 40 gallery picture. The first pick is cancelled, which hides the loading panel
        // shown while the gallery is open.
        guardarFoto("galeria.jpg", 60, 40);
        Intent galeria = elegirDeGaleria(editor);
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        assertTrue(visible(editor, R.id.ll_loading));
        shadowOf(editor).receiveResult(siguiente(editor), Activity.RESULT_CANCELED, null);
        assertFalse(visible(editor, R.id.ll_loading));

        elegirDeGaleria(editor);
        recortar(editor, siguiente(editor));

        Bitmap guardada = BitmapFactory.decodeFile(fichero(FOTO_ANA).getPath());
        // The crop returns a 40 by 40 square, the size of the picture's shorter side. The editor
        // shows that square and closes its edit menu.
        assertEquals(40, guardada.getWidth());
        assertEquals(40, guardada.getHeight());
        assertEquals(40, ((ImageView) editor.findViewById(R.id.img_foto)).getDrawable().getIntrinsicWidth());
        assertFalse(visible(editor, R.id.ll_menu_edit));

        // With Ana's photo and the photos folder deleted, a camera result followed by a crop ends
        // in the error message and leaves the base image shown.
        fichero(FOTO_ANA).delete();
        fichero("FullScreenIncomingCall/photos").delete();
        editor.findViewById(R.id.img_btn_edit).performClick();
        editor.findViewById(R.id.img_btn_take_picture).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, null);
        recortar(editor, shadowOf(editor).getNextStartedActivity());
        assertEquals("Something was wrong, please try again later",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(R.mipmap.imagen_base, icono(editor, R.id.img_foto));
    }

    /** Picks galeria.jpg in the gallery the editor opens. */
    Intent elegirDeGaleria(EditarContacto_Activity editor) {
        editor.findViewById(R.id.img_btn_get_gallery).performClick();
        Intent galeria = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fichero("galeria.jpg"))));
        return galeria;
    }

    /** Saves the crop screen's square and hands its result to the editor, once it is stored. */
    void recortar(EditarContacto_Activity editor, Intent recorte) throws Exception {
        CropImage pantallaRecorte = Robolectric.buildActivity(CropImage.class, recorte).setup().get();
        // The second child of the crop layout's root is taken as its save button, so this step
        // depends on the order of that layout's children.
        ViewGroup botones = (ViewGroup) ((ViewGroup) pantallaRecorte.findViewById(android.R.id.content)).getChildAt(0);
        botones.getChildAt(1).performClick();
        // Activities built by Robolectric are not linked, so the crop screen's result code and
        // data are passed to the editor by hand.
        shadowOf(editor).receiveResult(recorte, shadowOf(pantallaRecorte).getResultCode(), shadowOf(pantallaRecorte).getResultIntent());
        esperarDialogo();
    }

    @Test
    public void borrarLaFotoPreguntaYDejaLaImagenBase() throws Exception {
        guardarFoto(FOTO_ANA, 30, 30);
        EditarContacto_Activity editor = editarAna();
        editor.findViewById(R.id.img_btn_edit).performClick();
        // Delete asks first. Answering no returns to the edit menu and hides the question.
        editor.findViewById(R.id.img_btn_delete_picture).performClick();
        assertTrue(visible(editor, R.id.ll_delete_picture));

        editor.findViewById(R.id.img_btn_delete_no).performClick();
        assertTrue(visible(editor, R.id.ll_menu_edit));
        assertFalse(visible(editor, R.id.ll_delete_picture));

        editor.findViewById(R.id.img_btn_delete_picture).performClick();
        // Answering yes removes the file, shows the base image and hides the question once the
        // progress dialog closes.
        editor.findViewById(R.id.img_btn_delete_yes).performClick();
        esperarDialogo();
        assertFalse(fichero(FOTO_ANA).exists());
        assertEquals(R.mipmap.imagen_base, icono(editor, R.id.img_foto));
        assertFalse(visible(editor, R.id.ll_delete_picture));
    }
}

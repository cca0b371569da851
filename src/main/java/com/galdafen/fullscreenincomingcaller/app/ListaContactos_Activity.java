/*
 * Shows the stored contacts as a list with a photo for each name, lets a touch on a letter jump to
 * the first name with that initial, and opens the editor for a tapped contact. Names come from
 * MenuPrincipal_Activity.nom_finales, and list position i stands for nom_finales index i. The
 * photo loader, the letter search, the ids_finales lookup and the per-contact line in the data
 * file all rely on that pairing. Two AsyncTasks do the slow work. The shared hiloFuncionando flag
 * blocks taps and Back while either task runs, and the contact task ends by starting
 * EditarContacto_Activity.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galdafen.fullscreenincomingcaller.app.utils.Item;
import com.galdafen.fullscreenincomingcaller.app.utils.ItemAdapter;
import com.rxdroider.adpps.ADpps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ListaContactos_Activity extends Activity implements View.OnTouchListener {


    // -------------------------------------------   VARIABLES GENERALES

    // Otras
    private ListView listado;
    /**
     * The list task fills this list and then hands it to ItemAdapter. It is public and static, so
     * it outlives this instance, and each onCreate replaces it with a new list.
     */
    public static List items = null;
    /**
     * One slot for each letter from a to z. The list task fills it with the views fr_0 to fr_25
     * and makes this activity their touch listener.
     */
    private FrameLayout[] abecedario = null;

    // Hilos
    boolean hiloFuncionando = false;
    /**
     * The click listener sets this before the contact task starts. That task reads it to pick the
     * name, the id and the line of the data file.
     */
    int posicionLista = 0;
    HiloCargarListaContactos hiloCargarListaContactos;
    HiloCargarContactoSeleccionado hiloCargarContactoSeleccionado;


    // -------------------------------------------   CICLO DE VIDA DE LA ACTIVITY

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lista_contactos);

        ADpps.interstitialWithCount(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.banner);
        ADpps.banner(this, ll);

        // Otras
        listado = (ListView) findViewById(R.id.general);
        abecedario = new FrameLayout[26];

        // Inicializamos la lista a usar
        items = new ArrayList();

        // Iniciamos el hilo de carga de la lista y contactos
        hiloCargarListaContactos = new HiloCargarListaContactos();
        // The task fills items and only then sets the adapter, so the list stays empty until the
        // task ends.
        hiloCargarListaContactos.execute();

        // Acción de clic sobre un contacto

        listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A second tap while a task runs is ignored, so posicionLista can't change under a
                // running task and only one contact dialog opens.
                if (!hiloFuncionando) {
                    // Obtenemos la posición clickeada
                    posicionLista = position;

                    hiloCargarContactoSeleccionado = new HiloCargarContactoSeleccionado();
                    hiloCargarContactoSeleccionado.execute();
                }
            }
        });
    }


    // -------------------------------------------   MOSTRAR DESDE LA INICIAL DE CADA CONTACTO
    private int getPositionList(String inicialMin, String inicialMay) {

        // Returns the index of the first name that starts with either case of the letter. With no
        // match it retries with the previous letter, down to a, which yields 0. E.g. with names
        // Ana, Carlos, Eva and a touch on D, the scan reaches the last index without a match and
        // recurses with c/C, which finds Carlos at 1.
        int pos = 0;
        // The loop counts over items but reads nom_finales, so the two lists must line up index
        // for index. An empty list returns 0.
        for (int i = 0; i < items.size(); i++) {
            // Null names are skipped entirely, including the end-of-list check. So if the last
            // name is null, a letter with no match returns 0 instead of falling back to the
            // previous letter.
            if (MenuPrincipal_Activity.nom_finales.get(i) != null) {
                if (MenuPrincipal_Activity.nom_finales.get(i).startsWith("" + inicialMin) ||
                        MenuPrincipal_Activity.nom_finales.get(i).startsWith("" + inicialMay)) {
                    pos = i;
                    break;
                } else {
                    if (i == items.size() - 1) {
                        if (inicialMin.equals("a") && inicialMay.equals("A")) {
                            pos = 0;
                        } else {
                            // Sin coincidencias: probamos con la inicial anterior
                            char min = inicialMin.charAt(0);
                            char may = inicialMay.charAt(0);

                            // Subtracting 1 from the char steps back one letter, e.g. 'd' to 'c'.
                            // The break ends the outer loop once the recursive result is stored.
                            pos = getPositionList("" + (char) (min - 1), "" + (char) (may - 1));
                            break;
                        }
                    }
                }
            }
        }
        return pos;
    }


    // Acción tactil sobre el alfabeto ( OnTouchListener )

    public boolean onTouch(View v, MotionEvent m) {

        // Only ACTION_DOWN moves the list. Returning true consumes every event, so the moves and
        // lifts that follow do nothing.
        switch (m.getAction()) {


            case MotionEvent.ACTION_DOWN: {
                // The tag is the letter's index, set by the list task: 0 for a up to 25 for z.
                // Until that task runs, no view has this listener attached.
                if (v.getTag().toString().equals("0")) {
                    listado.setSelection(getPositionList("a", "A"));
                } else if (v.getTag().toString().equals("1")) {
                    listado.setSelection(getPositionList("b", "B"));
                } else if (v.getTag().toString().equals("2")) {
                    listado.setSelection(getPositionList("c", "C"));
                } else if (v.getTag().toString().equals("3")) {
                    listado.setSelection(getPositionList("d", "D"));
                } else if (v.getTag().toString().equals("4")) {
                    listado.setSelection(getPositionList("e", "E"));
                } else if (v.getTag().toString().equals("5")) {
                    listado.setSelection(getPositionList("f", "F"));
                } else if (v.getTag().toString().equals("6")) {
                    listado.setSelection(getPositionList("g", "G"));
                } else if (v.getTag().toString().equals("7")) {
                    listado.setSelection(getPositionList("h", "H"));
                } else if (v.getTag().toString().equals("8")) {
                    listado.setSelection(getPositionList("i", "I"));
                } else if (v.getTag().toString().equals("9")) {
                    listado.setSelection(getPositionList("j", "J"));
                } else if (v.getTag().toString().equals("10")) {
                    listado.setSelection(getPositionList("k", "K"));
                } else if (v.getTag().toString().equals("11")) {
                    listado.setSelection(getPositionList("l", "L"));
                } else if (v.getTag().toString().equals("12")) {
                    listado.setSelection(getPositionList("m", "M"));
                } else if (v.getTag().toString().equals("13")) {
                    listado.setSelection(getPositionList("n", "N"));
                } else if (v.getTag().toString().equals("14")) {
                    listado.setSelection(getPositionList("o", "O"));
                } else if (v.getTag().toString().equals("15")) {
                    listado.setSelection(getPositionList("p", "P"));
                } else if (v.getTag().toString().equals("16")) {
                    listado.setSelection(getPositionList("q", "Q"));
                } else if (v.getTag().toString().equals("17")) {
                    listado.setSelection(getPositionList("r", "R"));
                } else if (v.getTag().toString().equals("18")) {
                    listado.setSelection(getPositionList("s", "S"));
                } else if (v.getTag().toString().equals("19")) {
                    listado.setSelection(getPositionList("t", "T"));
                } else if (v.getTag().toString().equals("20")) {
                    listado.setSelection(getPositionList("u", "U"));
                } else if (v.getTag().toString().equals("21")) {
                    listado.setSelection(getPositionList("v", "V"));
                } else if (v.getTag().toString().equals("22")) {
                    listado.setSelection(getPositionList("w", "W"));
                } else if (v.getTag().toString().equals("23")) {
                    listado.setSelection(getPositionList("x", "X"));
                } else if (v.getTag().toString().equals("24")) {
                    listado.setSelection(getPositionList("y", "Y"));
                } else if (v.getTag().toString().equals("25")) {
                    listado.setSelection(getPositionList("z", "Z"));
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while either task runs, since both tasks end by working on this
        // activity's views or by starting another activity.
        if (!hiloFuncionando) {
            ADpps.onBackActivity(this,MenuPrincipal_Activity.class,null);

        }
    }

// -------------  FINAL MOSTRAR DESDE LA INICIAL DE CADA CONTACTO


// -------------------------------------------   HILO DE CARGAR LA LISTA DE CONTACTOS
// -------------------------------------------   LOAD ICONS FROM LIST

    private class HiloCargarListaContactos extends AsyncTask<Void, Integer, Boolean> {

        ProgressDialog progress;

        /**
         * Raises the shared flag before the background work starts. The dialog can't be cancelled,
         * so it stays until onPostExecute removes it.
         */
        protected void onPreExecute() {
            hiloFuncionando = true;
            progress = new ProgressDialog(ListaContactos_Activity.this);
            progress.setMessage("Reading contact list...");
            progress.setCancelable(false);
            progress.show();
        }

        protected Boolean doInBackground(Void... params) {
            try {

                // One Item is added for each name, in order, with or without a photo, so items
                // index i stays paired with nom_finales index i.
                for (int i = 0; i < MenuPrincipal_Activity.nom_finales.size(); i++) {

                    // Miramos si existe la imagen
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            getString(R.string.carpeta_photos)+"IMA_"+MenuPrincipal_Activity.nom_finales.get(i) + ".jpg";


                    // Existe o no
                    File f = new File(path);

                    // Uses the contact's own photo, IMA_<name>.jpg in the photos folder, when that
                    // file exists. Otherwise it uses the default picture's path. Both paths start
                    // at the external storage root.
                    String rutaFoto = "";
                    // Si existe ...
                    if (f.exists()) {
                        rutaFoto =  Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_photos)+"IMA_"+
                                MenuPrincipal_Activity.nom_finales.get(i) + ".jpg";
                    } else // Aviso - no existe la imagen de contacto y se carga una generica
                    {
                        rutaFoto = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_photos_image_default);
                    }

                    try {
                        // Creamos el nuevo bitmap (imagen)
                        File imgFile = new File(rutaFoto);
                        // decodeFile returns null for a missing or unreadable file, and scaling
                        // null throws, which sends the contact to the catch below.
                        Bitmap b = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // Every photo is forced to 100 by 100 pixels, with filtering, whatever its
                        // aspect ratio.
                        Bitmap b2 = Bitmap.createScaledBitmap(b, 100, 100, true);

                        try {
                            // There is a one-second pause for each contact, so loading time grows
                            // with the list: 30 contacts keep the dialog up for about 30 seconds.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Añadimos la imagen a la lista
                        b.recycle();
                        // The full-size bitmap was recycled just above. Only the scaled copy goes
                        // into the list.
                        items.add(new Item(b2, MenuPrincipal_Activity.nom_finales.get(i)));

                    } catch (Exception eb) {
                        eb.printStackTrace();
                        // Sin imagen legible el contacto se añade igual, sin foto, para que las
                        // posiciones de la lista sigan las de nom_finales
                        items.add(new Item(null, MenuPrincipal_Activity.nom_finales.get(i)));
                    }
                }
            } catch (Exception ex) {
                // Any failure outside the per-photo try ends the loop early and leaves items
                // shorter than nom_finales. The alphabet setup below still runs.
                ex.printStackTrace();
            }

            for (int i = 0; i < abecedario.length; i++) {
                // Each letter view is looked up by the resource name fr_0 to fr_25. All of them
                // must exist in the lista_contactos layout, or a null here makes the next call
                // throw.
                abecedario[i] = (FrameLayout) findViewById(getResources().getIdentifier("fr_" + i, "id", getPackageName()));
                // The tag stores the index as text, which onTouch compares against "0" to "25".
                abecedario[i].setTag("" + i);
                abecedario[i].setOnTouchListener(ListaContactos_Activity.this);
            }


            return true;
        }

        /**
         * Drops the shared flag and then binds the filled list. To close the dialog it tries
         * dismiss, then cancel, then hide, stopping at the first that doesn't throw.
         */
        protected void onPostExecute(Boolean result) {
            hiloFuncionando = false;


            listado.setAdapter(new ItemAdapter(ListaContactos_Activity.this, items));

            try {
                progress.dismiss();
            } catch (Exception e) {
                try {
                    progress.cancel();
                } catch (Exception e2) {
                    progress.hide();
                }
            }

        }
    }

// -------------------------------------------   HILO DE CARGAR UN CONTACTO SELECCIONADO


    private class HiloCargarContactoSeleccionado extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The four values below are filled in doInBackground and sent as extras in onPostExecute.
         */
        ProgressDialog progress;
        String nombreActual;
        String idActual;
        boolean fullscreenActual;
        boolean bloqueoActual;

        protected void onPreExecute() {
            hiloFuncionando = true;
            progress = new ProgressDialog(ListaContactos_Activity.this);
            progress.setMessage("Reading contact...");
            progress.setCancelable(false);
            progress.show();
        }

        protected Boolean doInBackground(Void... params) {

            // NOMBRE

            try {
                // Any exception, such as an index outside nom_finales, gives "N/A" instead of
                // failing the task. The id below uses the same fallback.
                nombreActual = MenuPrincipal_Activity.nom_finales.get(posicionLista);
            } catch (Exception ee) {
                nombreActual = "N/A";
                ee.printStackTrace();
            }



            // ID --------------------------------------------


            try {
                idActual = MenuPrincipal_Activity.ids_finales.get(posicionLista);
            } catch (Exception ee) {
                idActual = "N/A";
                ee.printStackTrace();
            }

            // FULLREEN Y BLOQUEO ------------------------------------------

            int cont = 0;

            // Variable cadena donde guardaremos la línea
            String lineaConseguida = "";


            // Leemos los datos del contacto del fichero de datos
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;

            // The data file is read only when storage is MEDIA_MOUNTED. A read-only mount or
            // missing storage leaves lineaConseguida empty, and so does any read error, which the
            // catch swallows.
            String state = Environment.getExternalStorageState();


            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            if (mExternalStorageAvailable && mExternalStorageWriteable) {
                try {
                    FileInputStream fIn = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            getString(R.string.file_data_datos));
                    BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

                    /*OBTENCIÓN DE LÍNEA CONCRETA USANDO LA POSICIÓN DE LA LISTA*/

                    String strLine = null;

                    // Reads the whole file and keeps the line whose index matches posicionLista,
                    // counting from 0 like list positions. If the file is shorter, the line stays
                    // empty.
                    while ((strLine = myReader.readLine()) != null) {

                        if (cont == posicionLista) {
                            lineaConseguida = strLine;
                        }
                        cont++;
                    }

                    fIn.close();
                } catch (Exception ee) {
                }
            }


            /* FULLSCREEN OBTENIDO  */	/* BLOQUEO OBTENIDO     */

            // quitamos la posición donde está el *
            int inicial = 0;

            // Both literals are equal, so inicial is always 1 here and the text starts just after
            // the first *.
            if ("fullscreen".equals("fullscreen")) {
                inicial = 1;
            } else if ("fullscreen".equals("bloqueo")) {
                inicial = 3;
            }

            String fullscreen = "fail to load";

            try {
                // With no * in the line, indexOf gives -1, so the substring starts at 0 and takes
                // the whole line. An empty line gives "" and leaves fullscreenActual at its
                // default of false.
                fullscreen = lineaConseguida.substring(lineaConseguida.indexOf("*") + inicial, lineaConseguida.length());
            } catch (Exception ee) {
            }

            // Only the first character counts: f means off, t means on, and anything else keeps
            // false.
            if (fullscreen.startsWith("f")) {
                // Desactivada la llamada entrante en pantalla completa
                fullscreenActual = false;
            } else if (fullscreen.startsWith("t")) {
                // Activada la llamada entrante en pantalla completa
                fullscreenActual = true;
            }


            // Leemos de nuevo el fichero de datos, contando otra vez desde la primera línea
            cont = 0;
            boolean mExternalStorageAvailable1 = false;
            boolean mExternalStorageWriteable1 = false;


            String state1 = Environment.getExternalStorageState();


            if (Environment.MEDIA_MOUNTED.equals(state1)) {
                // We can read and write the media
                mExternalStorageAvailable1 = mExternalStorageWriteable1 = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state1)) {
                mExternalStorageAvailable1 = true;
                mExternalStorageWriteable1 = false;
            } else {
                mExternalStorageAvailable1 = mExternalStorageWriteable1 = false;
            }

            // This second pass stores the same line in fullscreen, replacing the substring. If
            // storage isn't writable now, fullscreen keeps the substring from the first pass.
            if (mExternalStorageAvailable1 && mExternalStorageWriteable1) {
                try {
                    FileInputStream fIn = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            getString(R.string.file_data_datos));
                    BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

                    /*OBTENCIÓN DE LÍNEA CONCRETA USANDO LA POSICIÓN DE LA LISTA*/

                    String strLine = null;

                    while ((strLine = myReader.readLine()) != null) {

                        if (cont == posicionLista) {
                            fullscreen = strLine;
                        }
                        cont++;
                    }

                    fIn.close();
                } catch (Exception ee) {
                }
            }

            String bloqueo = "fail to load";

            // The first comparison fails and the second matches, so inicial becomes 3 here.
            if ("bloqueo".equals("fullscreen")) {
                inicial = 1;
            } else if ("bloqueo".equals("bloqueo")) {
                inicial = 3;
            }

            try {
                // Takes the text starting three characters after the first *. E.g. for the line
                // Ana*t*f, fullscreen read t*f above and this yields f, so bloqueoActual is false.
                // If that offset passes the end, substring throws and bloqueo stays "fail to
                // load", which starts with f and so also means false.
                bloqueo = fullscreen.substring(fullscreen.indexOf("*") + inicial, fullscreen.length());
            } catch (Exception ee) {
            }

            if (bloqueo.startsWith("f")) {
                // Desactivado el bloqueo
                bloqueoActual = false;
            } else if (bloqueo.startsWith("t")) {
                // Activado el bloqueo
                bloqueoActual = true;
            } else {
                // Reached only when the text after the offset is empty or starts with some other
                // letter. The lock setting then copies the fullscreen setting.
                bloqueoActual = fullscreenActual;
            }


            return true;
        }

        protected void onPostExecute(Boolean result) {
            hiloFuncionando = false;

            try {
                progress.dismiss();
            } catch (Exception e) {
                try {
                    progress.cancel();
                } catch (Exception e2) {
                    progress.hide();
                }
            }


            // The editor gets the name, the id, the position and both flags as extras under these
            // exact key names. The position is sent as an int and the flags as booleans.
            Intent editarContacto = new Intent(ListaContactos_Activity.this, EditarContacto_Activity.class);
            editarContacto.putExtra("nombreActual", nombreActual);
            editarContacto.putExtra("idActual", idActual);
            editarContacto.putExtra("posicionLista", posicionLista);
            editarContacto.putExtra("fullscreenActual", fullscreenActual);
            editarContacto.putExtra("bloqueoActual", bloqueoActual);

            // Lanzamos el intent
            startActivity(editarContacto);
            // Eliminamos la transición
            overridePendingTransition(0, 0);
            // Finalizamos la actividad
            ListaContactos_Activity.this.finish();

        }
    }
}

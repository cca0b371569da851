/*
 * Shows the main menu full screen and, on a background AsyncTask, makes sure the temp, data and
 * photos folders and their files exist on external storage. It then reads every phone row of the
 * contacts provider into two name-sorted parallel lists, drops repeated names and leaves the
 * result in the static lists nom_finales and ids_finales. On a first run (preference "primeraVez"
 * true) it appends one "name*t*f" line per name to the data file and clears the flag. On later
 * runs it rebuilds the data file to hold one line per current name. The buttons and the back key
 * do nothing until onPostExecute sets recursosCargados.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rxdroider.adpps.ADpps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class MenuPrincipal_Activity extends Activity
{
    // VARIABLES

    // VARIABLES PARA CAPTURAR ID Y NOMBRE DE CONTACTOS
    private ArrayList<String> aux;
    /**
     * Together with aux just above, a pair of parallel lists filled only by the loader: index i in
     * both describes the same cursor row, so every add and swap is done on both lists together.
     */
    private ArrayList<String> aux_id;

    /**
     * Static, so they outlive this activity instance and are reachable outside it. Each onCreate
     * replaces them with empty lists before the loader starts, so they only hold the full sorted,
     * de-duplicated contact names once loading has ended.
     */
    public static ArrayList<String> nom_finales;
    /**
     * Entry i is the phone row id kept for the name at index i of nom_finales: the first of that
     * name's rows after sorting.
     */
    public static ArrayList<String> ids_finales;

    // VARIABLES AUXILIARES
    boolean recursosCargados = false;

    // VARIABLES MENU
    ImageView img_btn_editcontacts;
    ImageView img_btn_settings;

    /**
     * Created and started once per onCreate; its onPostExecute is the only place recursosCargados
     * becomes true.
     */
    HiloCargaRecursos hiloCargaRecursos;

    // VARIABLES PREFERENCIAS
    SharedPreferences prefs;
    /**
     * Only obtained and used when the first-run flag is cleared inside the loader.
     */
    SharedPreferences.Editor prefs_editor;

    /**
     * Read from preferences before the loader starts, so onPreExecute and onProgressUpdate pick
     * "Creating" or "Checking" wording from it. doInBackground sets it to false on the first run
     * once contacts are read.
     */
    boolean primeraVez;
    // FIN VARIABLES

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the title and
        // fullscreen setup come first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.menu_principal);

        // BANNER ADPPS
        ADpps.interstitialWithCount(MenuPrincipal_Activity.this);
        // The banner is placed into the LinearLayout with id banner from menu_principal, so the
        // layout must be set before this call.
        ADpps.banner(this, (LinearLayout) findViewById(R.id.banner));
        // FIN BANNER ADPPS

        prefs = getSharedPreferences("FullScreenIncomingCall_preferences", MODE_PRIVATE);
        // A missing key reads as true, so a fresh install, or cleared app data, is treated as a
        // first run.
        primeraVez = prefs.getBoolean("primeraVez", true);

        // All four lists start empty on every creation; the loader appends to them and never
        // clears them.
        aux = new ArrayList<String>();
        aux_id = new ArrayList<String>();
        nom_finales = new ArrayList<String>();
        ids_finales = new ArrayList<String>();

        img_btn_editcontacts = (ImageView) findViewById(R.id.img_btn_editcontacts);
        img_btn_settings = (ImageView) findViewById(R.id.img_btn_settings);

        hiloCargaRecursos = new HiloCargaRecursos();
        // Loading runs off the UI thread while the non-cancelable dialog covers the screen; taps
        // are ignored until it finishes.
        hiloCargaRecursos.execute();

        img_btn_editcontacts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pulsoEditarContactos();
            }
        });

        img_btn_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pulsoSettings();
            }
        });
    }

    // INICIO OTROS METODOS

    private void pulsoEditarContactos()
    {
        // Before loading ends the tap is dropped silently, so the contacts list never opens with
        // nom_finales still being filled.
        if(recursosCargados)
        {
            // Disabled at once so a second tap, before finish takes effect, cannot start the
            // activity again.
            img_btn_editcontacts.setEnabled(false);
            Intent intent_ListaContactos = new Intent(MenuPrincipal_Activity.this, ListaContactos_Activity.class);
            startActivity(intent_ListaContactos);
            // Zero animations make the switch instant, and finish removes the menu from the back
            // stack; the opened screen is left to return here itself.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void pulsoSettings()
    {
        if(recursosCargados)
        {
            // Same pattern as the contacts button: guard on loading, disable, start
            // Settings_Activity without animation, and finish.
            img_btn_settings.setEnabled(false);
            Intent intent_settings = new Intent(MenuPrincipal_Activity.this, Settings_Activity.class);
            startActivity(intent_settings);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // While loading, back is swallowed so the menu cannot be left mid-load; afterwards the
        // back action is handed to ADpps with Informacion_Activity and a null extra.
        if(recursosCargados)
        {
            ADpps.onBackActivity(MenuPrincipal_Activity.this, Informacion_Activity.class, null);
        }
    }

    // FIN OTROS METODOS

    // INICIO HILO CARGA DE RECURSOS
    private class HiloCargaRecursos extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Created in onPreExecute on the UI thread, updated from onProgressUpdate and closed in
         * onPostExecute.
         */
        ProgressDialog progress;
        
        @Override
        protected void onPreExecute()
        {
            progress = new ProgressDialog(MenuPrincipal_Activity.this);

            if(primeraVez)
            {
                progress.setMessage("Creating resources...");
            }
            else
            {
                progress.setMessage("Checking resources...");
            }

            // Not cancelable, so the user cannot dismiss it and reach the still-disabled menu
            // while the files and lists are being built.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // RECURSOS TEMP (carpeta, imagen y nomedia)
            publishProgress(1);
            // Every path is the external storage root plus a string resource. Each item is created
            // only if missing, so later runs leave existing folders and files untouched; mkdirs
            // also creates any absent parent folders.
            File carpetaTemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_temp));

            if(carpetaTemp != null)
            {
                if(!carpetaTemp.exists())
                {
                    carpetaTemp.mkdirs();
                }
            }
            File ficheroTempImagen = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_temp_image));

            if(ficheroTempImagen != null)
            {
                if(!ficheroTempImagen.exists())
                {
                    try
                    {
                        // Creates an empty file; a failure is only logged and the loader carries
                        // on with the next resource.
                        ficheroTempImagen.createNewFile();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            File ficheroTempNomedia = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_temp_nomedia));

            if(ficheroTempNomedia != null)
            {
                if(!ficheroTempNomedia.exists())
                {
                    try
                    {
                        ficheroTempNomedia.createNewFile();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // FIN RECURSOS TEMP

            try
            {
                // Each half-second pause keeps the current step's message on screen before the
                // next step posts its own.
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            // RECURSOS DATA (carpeta, datos y perdidas)
            publishProgress(2);
            // The data folder must exist before the data and lost-call files below can be created
            // inside it, hence this order.
            File carpetaData = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_data));

            if(carpetaData != null)
            {
                if(!carpetaData.exists())
                {
                    carpetaData.mkdirs();
                }
            }
            // This data file is the one rewritten later in the contacts step, in either the
            // first-run or the rebuild branch.
            File ficheroDatos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_data_datos));

            if(ficheroDatos != null)
            {
                if(!ficheroDatos.exists())
                {
                    try
                    {
                        ficheroDatos.createNewFile();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            File ficheroPerdidas = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_data_perdidas));

            if(ficheroPerdidas != null)
            {
                if(!ficheroPerdidas.exists())
                {
                    try
                    {
                        ficheroPerdidas.createNewFile();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // FIN RECURSOS DATA

            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            // RECURSOS PHOTOS (carpeta, nomedia y image_default)
            publishProgress(3);
            // Photos folder, its nomedia file and a default contact image are prepared in that
            // order, the folder first so the files can be created inside it.
            File carpetaPhotos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_photos));

            if(carpetaPhotos != null)
            {
                if(!carpetaPhotos.exists())
                {
                    carpetaPhotos.mkdirs();
                }
            }
            File ficheroPhotosNomedia = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_photos_nomedia));

            if(ficheroPhotosNomedia != null)
            {
                if(!ficheroPhotosNomedia.exists())
                {
                    try
                    {
                        ficheroPhotosNomedia.createNewFile();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // The bundled base image is decoded on every run, even when the default image file
            // already exists and is not rewritten.
            Bitmap imagenBaseContacto = BitmapFactory.decodeResource(getResources(), R.mipmap.contacto_base);

            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            File ficheroPhotosImgDefault = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_photos_image_default));

            if(ficheroPhotosImgDefault != null)
            {
                if(!ficheroPhotosImgDefault.exists())
                {
                    try
                    {
                        // Written only when missing, as a JPEG at quality 100 from the decoded
                        // base image; an exception is logged and loading goes on.
                        FileOutputStream fichero_image = new FileOutputStream(ficheroPhotosImgDefault);
                        imagenBaseContacto.compress(Bitmap.CompressFormat.JPEG, 100, fichero_image);
                        fichero_image.flush();
                        fichero_image.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // FIN RECURSOS PHOTOS

            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            // FIN RECURSOS

            // INICIO CONTACTOS
            publishProgress(4);
            // A null projection returns all columns. One contact with several numbers gives
            // several rows sharing a display name but with different _ID values, which is where
            // repeated names come from.
            Cursor contactos = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            String nom_aux;
            String id_aux;

            // With a null or empty cursor the whole contacts step is skipped, including the data
            // file work and clearing the first-run flag. So primeraVez stays true and the next
            // launch is again treated as a first run.
            if(contactos != null)
            {
                if(contactos.moveToFirst())
                {
                    boolean haySiguiente = true;

                    do
                    {
                        try
                        {
                            // _ID here is the id of the phone data row, not of the contact. On any
                            // failure "N/A" is used, so both lists still gain one entry and stay
                            // aligned.
                            id_aux = contactos.getString(contactos.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            id_aux = "N/A";
                        }

                        try
                        {
                            // Same fallback as the id: a name that cannot be read becomes "N/A"
                            // and sorts among the others.
                            nom_aux = contactos.getString(contactos.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            nom_aux = "N/A";
                        }

                        aux.add(nom_aux);
                        aux_id.add(id_aux);

                        try
                        {
                            // The new row is moved back to its place by name, taking its id along,
                            // so aux stays sorted with aux_id in step. The duplicate filter below
                            // depends on equal names sitting next to each other in aux.
                            for(int j = aux.size() - 1; j > 0 && aux.get(j - 1).compareTo(aux.get(j)) > 0; j--)
                            {
                                Collections.swap(aux, j - 1, j);
                                Collections.swap(aux_id, j - 1, j);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            // moveToNext returns false past the last row; an exception also ends
                            // the loop, keeping whatever rows were read so far.
                            haySiguiente = contactos.moveToNext();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            haySiguiente = false;
                        }
                    }
                    while(haySiguiente);

                    // The cursor is closed only after every row has been copied into aux and
                    // aux_id.
                    contactos.close();

                    // CONTINUAMOS

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // se descartan los nombres repetidos consecutivos (la lista ya esta ordenada)
                    String auxiliar_nombre = "";

                    // Only the first of each run of equal names is kept, with its id. Example: aux
                    // ["Ana","Ana","Bea"], aux_id ["7","3","9"] gives nom_finales ["Ana","Bea"]
                    // and ids_finales ["7","9"].
                    for(int i = 0; i < aux.size(); i++)
                    {
                        try
                        {
                            if(!auxiliar_nombre.equals(aux.get(i)))
                            {
                                try
                                {
                                    nom_finales.add(aux.get(i));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }

                                try
                                {
                                    ids_finales.add(aux_id.get(i));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            try
                            {
                                // Updated on every pass, kept or not, so each name is compared
                                // with its direct predecessor in the sorted list.
                                auxiliar_nombre = aux.get(i);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // INICIO PRIMERA VEZ
                    if(primeraVez)
                    {
                        // The flag is cleared and stored before the file is written. If a write
                        // then fails, the next launch goes to the rebuild branch, which gives
                        // missing names the default "*t*f" suffix anyway.
                        primeraVez = false;

                        prefs_editor = prefs.edit();
                        prefs_editor.putBoolean("primeraVez", primeraVez);
                        // apply stores the change asynchronously; the in-memory value was already
                        // changed, which is what the rest of this run reads.
                        prefs_editor.apply();

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // Each name opens the data file in append mode, so any content already in
                        // that file stays ahead of the new lines. Example line: "Ana" gives
                        // "Ana*t*f" followed by CRLF.
                        for(int i = 0; i < nom_finales.size(); i++)
                        {
                            String texto_a_escribir = "";


                            String datosFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + getString(R.string.file_data_datos);

                            if(i <= nom_finales.size() - 1)
                            {
                                if(i <= nom_finales.size())
                                {
                                    texto_a_escribir = nom_finales.get(i) + "*t*f\r\n";
                                }
                                else
                                {
                                    texto_a_escribir = "#NNAA#*t*f\r\n";
                                }
                            }
                            else
                            {
                                texto_a_escribir = nom_finales.get(i) + "*t*f\r\n";
                            }

                            // Storage state is checked before every line; if storage is not
                            // mounted writable, that line is skipped without notice.
                            String estadoTarjeta = Environment.getExternalStorageState();

                            if((Environment.MEDIA_MOUNTED.equals(estadoTarjeta)) &&

                                    !(Environment.MEDIA_MOUNTED_READ_ONLY.equals(estadoTarjeta)))
                            {
                                try
                                {
                                    FileOutputStream salida = new FileOutputStream(datosFile, true);
                                    salida.write(texto_a_escribir.getBytes());

                                    salida.close();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // FIN PRIMERA VEZ
                    else
                    {
                        // INICIO NO PRIMERA VEZ

                        File data = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + getString(R.string.file_data_datos));

                        // The temp file sits beside the data file with "tempdata" put before its
                        // name, for example "x.txt" gives "tempdatax.txt".
                        File temp = new File(data.getParent() + "/tempdata" + data.getName());

                        PrintWriter output = null;
                        Scanner scanner = null;
                        FileOutputStream fileDataOutputStream = null;
                        FileInputStream fileTempInputStream = null;

                        FileChannel fileDataChannel = null;
                        FileChannel fileTempChannel = null;

                        try
                        {
                            output = new PrintWriter(temp);
                            // The whole old file is read into memory first, so matching can scan
                            // every old line for each name. nextLine drops the line endings,
                            // including the CRLF written on the first run.
                            scanner = new Scanner(data);
                            ArrayList<String> lineas = new ArrayList<String>();
                            while(scanner.hasNextLine())
                            {
                                lineas.add(scanner.nextLine());
                            }
                            // The old file is matched to the names by name. The old line that
                            // starts with name i and '*' is kept as is, with whatever follows the
                            // name. A name with no such line gets the default "*t*f" suffix. Old
                            // lines whose name is no longer among the contacts are not copied.
                            for(int i = 0; i < nom_finales.size(); i++)
                            {
                                String line = null;

                                try
                                {
                                    for(String linea : lineas)
                                    {
                                        // The line==null test keeps the first matching old line.
                                        // The "*" in the prefix stops "Ana" from matching an old
                                        // "Anabel*t*f" line.
                                        if(line == null && linea.startsWith(nom_finales.get(i) + "*"))
                                        {
                                            line = linea;
                                        }
                                    }

                                    if(line != null)
                                    {
                                        output.println(line);
                                    }
                                    else
                                    {
                                        String text_a_escribir = nom_finales.get(i) + "*t*f";

                                        output.println(text_a_escribir);
                                    }
                                }
                                catch(Exception e)
                                {
                                    // A failed match also gives the name the default suffix.
                                    String text_a_escribir = nom_finales.get(i) + "*t*f";

                                    output.println(text_a_escribir);
                                }
                            }

                            // PrintWriter buffers its output, so it is flushed before the temp
                            // file is opened and read back; otherwise the copy could miss the last
                            // lines.
                            output.flush();

                            // se copia el fichero temporal sobre el de datos
                            fileTempInputStream = new FileInputStream(temp);
                            fileTempChannel = fileTempInputStream.getChannel();

                            // Opening the data file for writing without append truncates it. A
                            // shorter rebuilt list therefore leaves no old lines at the end.
                            fileDataOutputStream = new FileOutputStream(data);
                            fileDataChannel = fileDataOutputStream.getChannel();

                            // Copies the temp file's full size, starting at position 0, into the
                            // freshly emptied data file.
                            fileDataChannel.transferFrom(fileTempChannel, 0L, fileTempChannel.size());

                            // FIN NO PRIMERA VEZ
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                output.close();
                                scanner.close();
                                fileTempInputStream.close();
                                fileDataOutputStream.close();
                                fileTempChannel.close();
                                fileDataChannel.close();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            // The temp file is deleted whether or not the copy succeeded; the
                            // outcome is only printed to standard output.
                            if(temp.delete())
                            {
                                System.out.println("File is deleted");
                            }
                            else {
                                System.out.println("Error occured! File: " + temp.getName() + " is not deleted!");
                            }
                        }
                    }
                }
            }
            // FIN CONTACTOS
            publishProgress(5);
            try
            {
                // The final two-second pause keeps "Done!!" visible before onPostExecute closes
                // the dialog.
                Thread.sleep(2000);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            // Returns true whatever errors were logged along the way.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values[0] is the step number posted by doInBackground. Steps 1 to 3 choose wording
            // from primeraVez, and any value outside 1 to 5 leaves the message unchanged.
            switch(values[0])
            {
                case 1:
                    if(primeraVez)
                    {
                        progress.setMessage("Creating temp resources...");
                    }
                    else
                    {
                        progress.setMessage("Checking temp resources...");
                    }
                    break;

                case 2:
                    if(primeraVez)
                    {
                        progress.setMessage("Creating data resources...");
                    }
                    else
                    {
                        progress.setMessage("Checking data resources...");
                    }
                    break;

                case 3:
                    if(primeraVez)
                    {
                        progress.setMessage("Creating contacts resources...");
                    }
                    else
                    {
                        progress.setMessage("Checking contacts resources...");
                    }
                    break;

                case 4:
                    progress.setMessage("Checking contacts...");
                    break;

                case 5:
                    progress.setMessage("Done!!");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Set on the UI thread before the dialog is closed, this is what turns on both menu
            // buttons and the back key.
            recursosCargados = true;

            try
            {
                // If dismiss throws, cancel is tried next and hide last, so some attempt is made
                // to remove the non-cancelable dialog.
                progress.dismiss();
            }
            catch(Exception e)
            {
                try
                {
                    progress.cancel();
                }
                catch(Exception e1)
                {
                    progress.hide();
                }
            }
         }
    }
    // FIN HILO CARGA DE RECURSOS
}

/*
 * Shows a full-screen incoming-call screen, even over the lock screen. It displays the caller name
 * stored under nombre_in in the default shared preferences, and a background task finds the photo.
 * That task asks the contacts provider's PhoneLookup about the stored value and takes the match's
 * display name, or else the stored value itself. It then shows IMA_<name>.jpg from the photos
 * folder, or the built-in default image. The answer button only closes the screen, the reject
 * button tries to end the call through the internal ITelephony interface, and Back is ignored.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.rxdroider.adpps.ADpps;

import java.io.File;
import java.lang.reflect.Method;

public class LlamadaEntrante_Activity extends Activity {

    // -------------------------------------------   VARIABLES GENERALES

    // Otras
    public static Context LLAMADA_ENTRANTE_CONTEXT;
    HiloCargaContacto hiloCargaContacto;
    ImageView img_foto_contacto, img_btn_coger, img_btn_finalizar;
    TextView txt_nom_contacto;
    File imgFile;


    // -------------------------------------------   EVENTOS BÁSICOS DEL ACTIVITY

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together these flags wake the screen, show this window over the keyguard, dismiss the
        // keyguard and keep the screen on. FLAG_NOT_TOUCH_MODAL lets touches outside this window
        // reach the windows behind it.
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams
                .FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams
                .FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams
                .FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL);
        setContentView(R.layout.llamada_entrante);
        ADpps.cleanCounter(this);

        LinearLayout ll = (LinearLayout) findViewById(R.id.banner);
        ADpps.banner(this, ll);

        // Crear el contexto
        LLAMADA_ENTRANTE_CONTEXT = this;

        // Otros
        img_foto_contacto = (ImageView) findViewById(R.id.img_foto_contacto);
        img_btn_coger = (ImageView) findViewById(R.id.img_btn_coger);
        img_btn_finalizar = (ImageView) findViewById(R.id.img_btn_finalizar);

        txt_nom_contacto = (TextView) findViewById(R.id.txt_nom_contacto);
        // The name is shown straight away and is never updated later. The task below changes only
        // the photo.
        txt_nom_contacto.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("nombre_in", "Unknown"));

        // Iniciamos el hilo de carga de la foto del contacto
        hiloCargaContacto = new HiloCargaContacto();
        hiloCargaContacto.execute();


        // Acción del botón coger
        img_btn_coger.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                cogeLlamada();

            }
        });

        // Acción del botón finalizar
        img_btn_finalizar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                finalizarLlamada();
            }
        });

    }


    // -------------------------------------------   ACCIONES


    // COGER LLAMADA
    private void cogeLlamada() {

        // Only closes this screen. Nothing here calls the telephony service.
        finish();


    }

    // FINALIZAR LLAMADA
    private void finalizarLlamada() {


        // Any failure on the reflection path closes the screen. When endCall runs without error,
        // the activity stays open.
        try {
            // Consigo el Servicio Telephony
            TelephonyManager tm = (TelephonyManager)
                    getApplicationContext().getSystemService(
                            Context.TELEPHONY_SERVICE);

            // getITelephony isn't public, so it is looked up on the manager's runtime class and
            // made accessible before it is invoked. The result is the internal ITelephony object,
            // whose endCall hangs up.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);

            // Obtiene una instancia de Una class ITelephony
            ITelephony telephonyService = (ITelephony) m.invoke(tm);

            // Finalizar la llamada
            telephonyService.endCall();
        } catch (Exception e) {
            // No se ha podido finalizar la llamada
            finish();

        }


    }

    // HILO DE CARGAR EL CONTACTO Y SU FOTO


    private class HiloCargaContacto extends AsyncTask<Void, Integer, Boolean> {

        String nombre;


        /**
         * Returns null when the query gives no cursor and true otherwise. There is no
         * onPostExecute, so the result goes unused.
         */
        protected Boolean doInBackground(Void... strings) {

            ContentResolver cr = getContentResolver();
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(PreferenceManager.getDefaultSharedPreferences(LlamadaEntrante_Activity.this).getString("nombre_in", "Unknown")));

            Cursor cur = null;

            try {
                // Asks only for DISPLAY_NAME of the contacts that match the stored value. If the
                // query throws, cur stays null and the generic image is shown.
                cur = cr.query(lookupUri, new String[]{
                        ContactsContract.Contacts.DISPLAY_NAME
                }
                        , null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Views may only be changed on the UI thread, so every image change from this
            // background method goes through runOnUiThread.
            if (null == cur) {

                // Ponemos la imagen genérica
                LlamadaEntrante_Activity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        try {

                            img_foto_contacto.setImageResource(R.mipmap.imagen_base);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                return null;
            }


            // PhoneLookup matches numbers, and "nombre_in" holds the caller's name: with no match
            // the stored name itself names the picture.
            if (cur.moveToFirst()) {
                this.nombre = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            } else {
                this.nombre = PreferenceManager.getDefaultSharedPreferences(LlamadaEntrante_Activity.this).getString("nombre_in", "Unknown");
            }

            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

            // Miramos si existe la imagen
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    getString(R.string.carpeta_photos)+"IMA_"+ nombre + ".jpg";


            // Logs the computed photo path at error level under the tag AVISO on every call. The
            // path is then kept in the imgFile field, which the UI runnable below reads.
            Log.e("AVISO", "RUTA FOTO --> " + path);
            // Existe o no
            imgFile = new File(path);

            // Si existe ...
            if (imgFile != null && imgFile.exists()) {

                // Mostramos la imagen del contacto
                LlamadaEntrante_Activity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        try {


                            img_foto_contacto.setImageURI(Uri.fromFile(imgFile));


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

            } else // Aviso - no existe la imagen de contacto y se carga una generica
            {

                // Ponemos la imagen genérica
                LlamadaEntrante_Activity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        try {

                            img_foto_contacto.setImageResource(R.mipmap.imagen_base);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }

            return true;

        }

    }


    // -------------------------------------------   EVENTOS BÁSICOS DEL ACTIVITY

    public void onBackPressed() {
        // No hacer nada cuando se pulse Back
    }

}

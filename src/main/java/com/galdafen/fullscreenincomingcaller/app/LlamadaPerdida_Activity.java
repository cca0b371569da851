/*
 * Shows missed calls one at a time, taken from the end of a text file on external storage, and
 * lets the user call back or dismiss each one. On create, HiloCargaContacto takes the file's last
 * line as the number, looks it up in the phone contacts and fills in the name and a photo from a
 * photos folder. Callback runs HiloCargarLlamada, which searches the contacts by the shown name
 * for a number and places the call through lanzarLlamada on the UI thread. If a package took the
 * call, it then starts HiloBorrarUltimaLlamada; decline starts that task directly.
 * HiloBorrarUltimaLlamada rewrites the file without its last line, then reopens this activity for
 * the next entry or goes to Main_Activity when none are left. The tasks share numero, contactName
 * and llamadaFallida through the activity's fields.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rxdroider.adpps.ADpps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LlamadaPerdida_Activity extends Activity {

    /**
     * Views from llamada_perdida: the photo, the two buttons and the name label, looked up once in
     * onCreate and then updated from the tasks through runOnUiThread.
     */
    ImageView img_foto_contacto, img_btn_callback, img_btn_decline;
    TextView txt_nom_contacto;
    /**
     * Name shown on screen, set by HiloCargaContacto to the contact's display name or, with no
     * match, the raw number; HiloCargarLlamada searches the contacts with it, and it also forms
     * the photo's file name.
     */
    String contactName = null;
    /**
     * Photo file for contactName, kept in a field so the runnable posted to the UI thread can read
     * it.
     */
    File imgFile;
    /**
     * Number used by lanzarLlamada. HiloCargaContacto sets it to the missed caller's number, and
     * HiloCargarLlamada to the number the lookup finds for the contact shown, if any, on a
     * background thread before posting the call to the UI thread.
     */
    String numero;

    /**
     * Each of these fields holds the most recently started task of its kind; a new press replaces
     * the reference.
     */
    HiloCargaContacto hiloCargaContacto;
    HiloCargarLlamada hiloCargarLlamada;
    /**
     * Reset to false at the start of each lanzarLlamada and read on the UI thread afterwards to
     * decide whether the shown entry is removed.
     */
    boolean llamadaFallida; //ningun paquete acepto la llamada
    HiloBorrarUltimaLlamada hiloBorrarUltimaLlamada;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.llamada_perdida);

        ADpps.cleanCounter(this);

        LinearLayout container = (LinearLayout) findViewById(R.id.banner);
        ADpps.banner(this, container);

        img_foto_contacto = (ImageView) findViewById(R.id.img_foto_contacto);
        img_btn_callback = (ImageView) findViewById(R.id.img_btn_callback);
        img_btn_decline = (ImageView) findViewById(R.id.img_btn_decline);
        txt_nom_contacto = (TextView) findViewById(R.id.txt_nom_contacto);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonta.otf");
        txt_nom_contacto.setTypeface(typeface);

        // Loading runs off the UI thread because it reads a file and queries contacts; until it
        // posts its results, the views keep their layout defaults.
        hiloCargaContacto = new HiloCargaContacto();
        hiloCargaContacto.execute();/***SE HACE LA LLAMADA A LA CARGA DEL CONTACTO***/

        /*LISTENER BOTON CALLBACK*/
        img_btn_callback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pulsoCallback();
            }
        });

        /*LISTENER BOTON DECLINE*/
        img_btn_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pulsoDecline();
            }
        });

    }

    /**
     * A fresh task is created on each tap, since an AsyncTask instance can be executed only once.
     */
    private void pulsoCallback() {/***BOTON CALLBACK***/
        hiloCargarLlamada = new HiloCargarLlamada();
        hiloCargarLlamada.execute();
    }

    /**
     * Declining removes the shown entry without calling, then moves on to the next entry or to
     * Main_Activity.
     */
    private void pulsoDecline() {
        hiloBorrarUltimaLlamada = new HiloBorrarUltimaLlamada();
        hiloBorrarUltimaLlamada.execute();
    }


    /**
     * First tries ACTION_CALL pinned to the phone package, then the telecom package on API levels
     * above 21. The inner catches mark llamadaFallida when no package takes the call. The
     * ACTION_CALL_BUTTON branch below runs only if building the first Intent throws.
     */
    private void lanzarLlamada() {/****HACEMOS LA LLAMADA****/

        Intent callIntent = null;
        // Cleared first so that a failure flag from an earlier attempt does not carry over into
        // this one.
        llamadaFallida = false;

        try {/**PRIMER INTENTO DE LLAMADA**/

            callIntent = new Intent(Intent.ACTION_CALL);

            try {
                // Pinning the package makes startActivity throw when that package cannot take the
                // Intent, which sends control to the catch below for the retry.
                callIntent.setPackage("com.android.phone");
                // The tel: URI is built from whatever numero holds, the missed caller's number
                // when no contact matched.
                callIntent.setData(Uri.parse("tel:" + numero));
                startActivity(callIntent);
            } catch (Exception e) {
                try {
                    // SDK_INT above 21 means API 22 and later: on API 23 the retry targets
                    // com.android.server.telecom, while on API 21 it uses com.android.phone again.
                    if (Build.VERSION.SDK_INT > 21) {
                        callIntent.setPackage("com.android.server.telecom");
                    } else {
                        callIntent.setPackage("com.android.phone");
                    }
                    callIntent.setData(Uri.parse("tel:" + numero));
                    startActivity(callIntent);
                } catch (Exception e1) {
                    // Both attempts threw; no exception leaves the method, and only the flag
                    // reports the failure.
                    llamadaFallida = true;
                }

            }

        } catch (Exception e) {/**SEGUNDO INTENTO DE LLAMADA**/
            try {

                // Same two-step package order as the first attempt, but with ACTION_CALL_BUTTON.
                callIntent = new Intent(Intent.ACTION_CALL_BUTTON);

                try {
                    callIntent.setPackage("com.android.phone");
                    callIntent.setData(Uri.parse("tel:" + numero));
                    startActivity(callIntent);
                } catch (Exception e1) {
                    try {
                        if (Build.VERSION.SDK_INT > 21) {
                            callIntent.setPackage("com.android.server.telecom");
                        } else {
                            callIntent.setPackage("com.android.phone");
                        }
                        callIntent.setData(Uri.parse("tel:" + numero));
                        startActivity(callIntent);
                    } catch (Exception e2) {
                        llamadaFallida = true;
                    }

                }

            } catch (Exception e1) {
                e1.printStackTrace();
                llamadaFallida = true;
            }
        }

    }

    @Override
    public void onBackPressed() {/**METODO PARA EVITAR LA VUELTA ATRAS**/

    }


    /******************************HILOS DE LA CLASE**************************/

    private class HiloCargarLlamada extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Finds a number for the contact shown, places the call, waits one second, then removes
         * the shown entry from the file, unless no package took the call.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Replaced below by a contact's number, or by numero when no contact matches the name.
            String returnValue = "Unsaved";
            String name = "";
            try {
                name = contactName;

                String selection = "display_name like ?";
                // The name is wrapped in % wildcards, so any display name containing it matches:
                // with AB, both AB and XABY qualify, and only the first row the provider returns
                // is used.
                String[] selectionArgs = new String[]{"%" + name + "%"};

                Cursor people = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, selection, selectionArgs, null);

                if (people.moveToFirst()) {
                    // data1 is the column behind Phone.NUMBER, the only column in the projection.
                    String number = people.getString(people.getColumnIndex("data1"));
                    returnValue = number;
                } else {
                    // No contact found by name, so the number read from the file is kept.
                    returnValue = numero;
                }
                people.close();
                // A null NUMBER value in the matched row becomes "Unsaved".
                if (returnValue == null) {
                    returnValue = "Unsaved";
                }
            } catch (Exception e) {
                // Any failure, including a null cursor from query, leaves the missed caller's
                // number.
                returnValue = numero;
            }

            // Also covers the catch path, where numero itself can be null.
            if (returnValue == null) {
                returnValue = "Unsaved";

            }
            numero = returnValue;

            // lanzarLlamada starts activities, so it runs on the UI thread; this background thread
            // only posts it.
            runOnUiThread(new Runnable() {
                public void run() {
                    lanzarLlamada();
                }
            });
            try {
                // Pauses only this background thread for one second before the follow-up is
                // posted; the UI keeps running meanwhile.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The UI thread runs posted runnables in order, so this one runs after lanzarLlamada
            // has returned, and llamadaFallida holds the result of that call.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (llamadaFallida) {/**SIN LLAMADA LA ENTRADA SE QUEDA**/
                        Toast.makeText(LlamadaPerdida_Activity.this, "The call can\u00b4t be made", Toast.LENGTH_LONG).show();
                        return;
                    }
                    /****DESPUES BORRO LA ULTIMA LLAMADA DEL TXT**/
                    hiloBorrarUltimaLlamada = new HiloBorrarUltimaLlamada();
                    hiloBorrarUltimaLlamada.execute();
                }
            });

            // The result is not read, since the task defines no onPostExecute.
            return true;
        }
    }

    /**
     * Drops the last line of perdidas.txt, then reopens this activity for the next entry. If no
     * line is left, it goes to Main_Activity instead.
     */
    private class HiloBorrarUltimaLlamada extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If the file is missing, is stays null, the task skips everything below and the
            // screen stays as it is.
            InputStream is = null;

            try {
                is = new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // count is the number of '\n' bytes in the file; when each entry ends with a newline,
            // it equals the line count and names the last line.
            int count = 0;
            if (is != null) {/* borrar ultima llamada del txt */
                try {
                    byte[] c = new byte[1024];
                    int readChars = 0;

                    while ((readChars = is.read(c)) != -1) {
                        for (int i = 0; i < readChars; ++i) {
                            if (c[i] == '\n')
                                ++count;
                        }
                    }
                    is.close();

                } catch (Exception e) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                try {

                    // Second pass: every line except line number count is copied back with a '\n'
                    // appended. Example: 111\n222\n333\n gives count 3 and leaves 111\n222\n.
                    BufferedReader file = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt"));
                    String line;
                    StringBuffer inputBuffer = new StringBuffer("");
                    int numLinea = 1;
                    while ((line = file.readLine()) != null) {
                        // linea + numero de linea a borrar
                        if (numLinea != count) {
                            inputBuffer.append(line + '\n');
                        }
                        numLinea++;
                    }
                    file.close();

                    // FileWriter without append truncates the file, so the buffer becomes its
                    // whole content.
                    FileWriter fileOut = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt"));
                    fileOut.write(inputBuffer.toString());
                    fileOut.close();

                } catch (Exception e) {
                    // A failed rewrite is only printed; the navigation below still follows count.
                    System.out.println("Something went horribly wrong: " + e.getMessage());
                }

                try {
                    // count was taken before the removal: with more than one line some are left
                    // and the activity restarts for the next; otherwise none are left.
                    if (count > 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // A new instance of this activity runs onCreate again, so
                                    // HiloCargaContacto loads the new last line, while finish
                                    // drops the current screen.
                                    Intent siguienteLlamada = new Intent(LlamadaPerdida_Activity.this, LlamadaPerdida_Activity.class);
                                    startActivity(siguienteLlamada);
                                    finish();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Intent mIntent = new Intent(LlamadaPerdida_Activity.this, Main_Activity.class);
                                    // CLEAR_TOP closes activities above an existing Main_Activity
                                    // in the task instead of stacking another one on top.
                                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mIntent);
                                    finish();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Toast.makeText(LlamadaPerdida_Activity.this, "No more missed calls", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return true;
        }
    }

    /**
     * Picks the missed call to show and fills the screen with it, or leaves for Main_Activity when
     * the file holds no newline-terminated line.
     */
    private class HiloCargaContacto extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            InputStream is = null;

            try {
                is = new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Counted the same way as in HiloBorrarUltimaLlamada, so both tasks agree on which
            // line is the current entry.
            int count = 0;
            if (is != null) {
                try {
                    byte[] c = new byte[1024];
                    int readChars = 0;
                    while ((readChars = is.read(c)) != -1) {
                        for (int i = 0; i < readChars; ++i) {
                            if (c[i] == '\n')
                                ++count;
                        }
                    }
                    is.close();
                } catch (Exception e) {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // count 0 means the file is empty or has no '\n', so there is no entry to show.
                if (count > 0) {
                    String callerNumber = "";
                    String state = Environment.getExternalStorageState();
                    // The file is read only when storage is mounted writable; otherwise
                    // callerNumber stays empty and the lookup below runs with an empty number.
                    if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
                        try {
                            FileInputStream fstream = new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt");
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));
                            String strLine;
                            // x stops once it reaches count, so that line and every later one
                            // overwrite callerNumber, and the result is the last line. Example:
                            // A\nB\n gives count 2, x moves from 1 to 2 on A, and B is kept.
                            int x = 1;
                            while ((strLine = reader.readLine()) != null) {
                                if (x == count) {
                                    callerNumber = strLine;
                                } else {
                                    x++;
                                }
                            }
                            fstream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Stored now so that a callback uses the raw number when no contact is found
                    // by name.
                    numero = callerNumber;
                    ContentResolver contentResolver = getContentResolver();
                    // PhoneLookup matches by phone number, with the number URI-encoded into the
                    // path.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerNumber));

                    Cursor contactLookup = null;

                    try {
                        contactLookup = contentResolver.query(contactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null cursor, from the query or from the catch above, shows an error label
                    // and ends the task, and contactName is not set.
                    if (contactLookup == null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    img_foto_contacto.setImageResource(R.mipmap.imagen_base);
                                    txt_nom_contacto.setText("##CONTACT NAME ERROR##");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // null is returned as the Boolean result, which nothing reads.
                        return null;
                    }

                    // When no contact matches, the number stands for the name, and the photo path
                    // names no picture.
                    if (contactLookup.moveToFirst()) {
                        contactName = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    } else {
                        contactName = callerNumber;
                    }
                    if ((contactLookup != null) && (!contactLookup.isClosed()))
                        contactLookup.close();

                    // The label is set on the UI thread, since views may only be changed there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            txt_nom_contacto.setText(contactName);
                        }
                    });

                    // Example: contactName X gives the external storage path followed by the
                    // carpeta_photos string and IMA_X.jpg, joined without added separators.
                    String imgFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_photos) + "IMA_" + contactName + ".jpg";
                    imgFile = new File(imgFilePath);

                    // When that file does not exist, the default image is shown instead.
                    if (imgFile != null && imgFile.exists()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    img_foto_contacto.setImageURI(Uri.fromFile(imgFile));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    img_foto_contacto.setImageResource(R.mipmap.imagen_base);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }
                } else {
                    // Runs on the background thread: startActivity and finish are called here
                    // directly, and the toast is shown only if they throw.
                    try {
                        Intent mIntent = new Intent(LlamadaPerdida_Activity.this, Main_Activity.class);
                        startActivity(mIntent);
                        finish();

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(LlamadaPerdida_Activity.this, "No more missed calls", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }

                }

            }

            return true;
        }
    }

}

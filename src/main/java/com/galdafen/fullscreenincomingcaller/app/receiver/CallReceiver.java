/*
 * Reacts to incoming and missed calls from contacts listed in datos.txt on external storage. Each
 * line's text before its first '*' is a name, and the entry at the same position in the base
 * class's sonFullScreen list decides whether anything happens. A ringing call from such a contact
 * stores the name under nombre_in and opens LlamadaEntrante_Activity a second later. A missed call
 * returns to the home screen, then a background task appends the number to perdidas.txt and posts
 * a notification that counts its lines. The name list is a static shared with the base class;
 * HiloNombres loads it and sets nombresCargados, which the missed-call task waits on.
 */
package com.galdafen.fullscreenincomingcaller.app.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galdafen.fullscreenincomingcaller.app.LlamadaEntrante_Activity;
import com.galdafen.fullscreenincomingcaller.app.LlamadaPerdida_Activity;
import com.galdafen.fullscreenincomingcaller.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    /**
     * These fields are copied by onMissedCall for HiloMissedCall, which runs later on a worker
     * thread and reads ctx and number from them.
     */
    String number;
    Date start;
    Context ctx;
    HiloMissedCall hiloMissedCall;
    /**
     * Names from datos.txt, one per line in file order. The base class's getPosicionNombre indexes
     * the same list, so entry i is paired with flag i in sonFullScreen and estanBloqueados.
     */
    public static ArrayList<String> nom_finales;
    /**
     * Set once HiloNombres has finished. It is volatile because HiloMissedCall polls it from a
     * worker thread while the main thread sets it.
     */
    volatile boolean nombresCargados = false;
    HiloNombres hiloNombres;

    public CallReceiver() {
        // nom_finales is static, so each new instance empties the shared list and reloads it in
        // the background; onReceive reloads it again before each broadcast is handled.
        nom_finales = new ArrayList<String>();
        hiloNombres = new HiloNombres();
        hiloNombres.execute();
    }

    @Override
    public void onReceive(Context mCtx, Intent intent) {
        // One instance may serve many broadcasts: the names are read from datos.txt now, in step
        // with the flags that RINGING reads.
        hiloNombres.onPostExecute(hiloNombres.doInBackground());
        // The base class maps the broadcast to a call state and calls the hooks below. On RINGING
        // it also rereads the flag lists, so the names and the flags come from the same state of
        // the file.
        super.onReceive(mCtx, intent);
    }

    @Override
    protected void onIncomingCallReceived(final Context context, String number, Date start) {

        Log.e("AVISO","ENTRO EN onIncomingCallReceived");
        try{
            String nombreEncontrado = number;

            int posicion = -1;
            // The base class passes nameContact here, not the raw number. The last matching line
            // wins; with no match posicion stays -1 and no screen is shown.
            for (int i = 0; i<nom_finales.size();i++){
                if (nom_finales.get(i).equals(nombreEncontrado)){
                    posicion = i;
                }
            }

            // Positions line up with nom_finales only while every line of datos.txt yields a flag.
            // A position the list does not reach shows no screen.
            boolean esFullScreen = posicion >= 0 && posicion < sonFullScreen.size() && sonFullScreen.get(posicion);
            if (esFullScreen) {

                // Written before the activity starts. apply() updates the in-memory preferences at
                // once, so the value is already readable when the delayed launch runs.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nombre_in",nombreEncontrado).apply();

                // Created on the receiving thread, so the runnable runs on that thread's looper
                // one second later, after onReceive has returned.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Intent i = new Intent(context, LlamadaEntrante_Activity.class);
                            // A receiver's context is not an activity, so NEW_TASK is required to
                            // start an activity from it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        /**Este método se encuentra dentro de una clase llamada "CallReceiver",
         * que hereda de la clase abstracta "PhonecallReceiver".*/

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // A home intent needs NEW_TASK for the same reason. It brings the launcher to the front
        // before the background recording starts.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);

        // HiloMissedCall takes no parameters, so these values are stored before execute() and read
        // by the task from the fields.
        this.ctx = ctx;
        this.number = number;
        this.start = start;

        hiloMissedCall = new HiloMissedCall();
        hiloMissedCall.execute();

    }

    /**
     * Records a missed call from a contact whose full-screen flag is on, then posts a
     * notification. It runs on a worker thread.
     */
    private class HiloMissedCall extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Blocks this worker until HiloNombres has finished, checking once a second. If the
            // flag is never set, the loop does not end.
            while (!nombresCargados) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // When the list is missing or empty, it reads datos.txt here, using the same name rule
            // as HiloNombres.
            if (nom_finales == null || nom_finales.size() == 0) {
                nom_finales = new ArrayList<String>();
                ArrayList<String> nombres = new ArrayList<String>();
                FileInputStream fe = null;

                /*Verificacion del estado de la memoria externa (tarjeta sd)*/
                String estado_tarjeta_sd = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(estado_tarjeta_sd)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado_tarjeta_sd)) {

                    try {
                        fe = new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/datos.txt");
                        BufferedReader fin = new BufferedReader(new InputStreamReader(fe));

                        String linea;
                        while ((linea = fin.readLine()) != null) {
                            // Keeps the text before the first '*'. A line without '*' makes
                            // substring throw, which ends the read but keeps the names gathered
                            // before it.
                            nombres.add(linea.substring(0, linea.indexOf("*")));
                        }
                        fe.close();
                    } catch (Exception ex) {
                        Log.e("FullScreenIncomingCall", "error al leer datos.txt");
                        try { fe.close(); } catch (Exception e) { }
                    }
                }
                nom_finales = nombres;
            }

            try {
                // Looks up the raw number in the phone's contacts. Only the display name of the
                // first row is used.
                Cursor cursor = ctx.getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                        new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                if (cursor == null) {
                    return null;
                } else {
                    String contactName = null;
                    if (cursor.moveToFirst()) {
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    // contactName is null when no contact matches. equals(null) is never true, so
                    // posicion stays -1 and the call is not recorded.
                    String nombreEncontrado = contactName;

                    int posicion = -1;
                    for (int i = 0; i<nom_finales.size();i++){
                        if (nom_finales.get(i).equals(nombreEncontrado)){
                            posicion = i;
                        }
                    }

                    boolean esFullScreen = posicion >= 0 && posicion < sonFullScreen.size() && sonFullScreen.get(posicion);
                    if (esFullScreen) {

                        // contactName is reused as the line to append: the number followed by
                        // CRLF. Each recorded call therefore adds exactly one '\n'.
                        contactName = number + "\r\n";

                        String estado_tarjeta_sd = Environment.getExternalStorageState();

                        if (Environment.MEDIA_MOUNTED.equals(estado_tarjeta_sd)
                                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado_tarjeta_sd)) {
                            try {
                                // Opened in append mode. If the write fails, the error is printed
                                // and the count below still reads whatever file exists.
                                FileOutputStream fo = new FileOutputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt", true);
                                byte[] escribiendo = contactName.getBytes();
                                fo.write(escribiendo);

                                fo.close();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        /**Envio de notificación al volver el telefono a su estado normal*/
                        InputStream is = new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/perdidas.txt"));
                        // Counts the '\n' bytes in perdidas.txt, one per recorded call. After
                        // three appends the count is 3 and the text reads "You have 3 missed
                        // calls". If the file cannot be opened, the outer catch skips the
                        // notification.
                        int count = 0;
                        try {
                            try {
                                byte[] c = new byte[1024];
                                int readChars;

                                while ((readChars = is.read(c)) != -1) {
                                    for (int i = 0; i < readChars; ++i) {
                                        if (c[i] == '\n') {
                                            count++;
                                        }
                                    }
                                }

                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
                        // Converts 64 scaled pixels to real pixels, rounding to the nearest: with
                        // scaledDensity 2.0, 64*2.0+0.5 = 128.5, which the cast makes 128.
                        int pixels = (int) (64 * scale + 0.5f);

                        Bitmap mIcon1 = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.icono_app);
                        Bitmap b= Bitmap.createScaledBitmap(mIcon1, pixels, pixels, true);
                        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // The vibration pattern waits 500 ms, vibrates 500 ms, then pauses 500 ms.
                        // Auto-cancel removes the notification when it is tapped.
                        NotificationCompat.Builder nCompat = new NotificationCompat.Builder(ctx)
                                .setSmallIcon(R.mipmap.icono_app)
                                .setLargeIcon(b)
                                .setTicker("New Missed call on FullScreen Caller Id")
                                .setContentTitle("New Missed call")
                                .setContentText("You have " + count + " missed calls")
                                .setWhen(System.currentTimeMillis())
                                .setVibrate(new long[] { 500, 500, 500 })
                                .setAutoCancel(true);


                        Intent nIntent = new Intent(ctx, LlamadaPerdida_Activity.class);
                        // Request code 0 and no flags. Tapping the notification opens
                        // LlamadaPerdida_Activity.
                        PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, nIntent, 0);
                        nCompat.setContentIntent(pIntent);
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The id is fixed at 1, so each new missed call replaces the previous
                        // notification instead of adding one. The count in its text carries the
                        // total.
                        notificationManager.notify(1, nCompat.build());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Loads the names from datos.txt. The constructor starts it with execute(), and onReceive also
     * runs it on the calling thread.
     */
    private class HiloNombres extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ArrayList<String> nombres = new ArrayList<String>();
            FileInputStream fe = null;

                /*Verificacion del estado de la memoria externa (tarjeta sd)*/
            String estado_tarjeta_sd = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(estado_tarjeta_sd)
                    && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado_tarjeta_sd)) {

                try {
                    fe = new FileInputStream(Environment.getExternalStorageDirectory() + "/FullScreenIncomingCall/data/datos.txt");
                    BufferedReader fin = new BufferedReader(new InputStreamReader(fe));

                    String linea;
                    while ((linea = fin.readLine()) != null) {
                        nombres.add(linea.substring(0, linea.indexOf("*")));
                    }
                    fe.close();
                } catch (Exception ex) {
                    Log.e("FullScreenIncomingCall", "error al leer datos.txt");
                    try { fe.close(); } catch (Exception e) { }
                }
            }
            // Assigned even after a read error. Unmounted storage or a missing file leaves an
            // empty list, and a malformed line leaves the names read before it.
            nom_finales = nombres;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
          // Runs on the main thread after execute(), or directly from onReceive. It only ever sets
          // the flag to true.
          nombresCargados = true;
        }
    }


}

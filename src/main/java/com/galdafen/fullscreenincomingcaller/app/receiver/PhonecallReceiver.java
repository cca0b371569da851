/*
 * Turns phone-state and new-outgoing-call broadcasts into call events. Each state change is
 * compared with the last state seen, and that pair decides which subclass hook runs: incoming,
 * answered, ended, outgoing or missed. The call state, number, start time, contact name and two
 * flag lists live in static fields, so they persist between broadcasts and are shared with
 * CallReceiver. On ringing, the caller's name is matched against CallReceiver.nom_finales. If that
 * position's blocked flag is true, the call is ended through TelephonyManager's hidden
 * getITelephony method; otherwise onIncomingCallReceived gets the name. Going offhook or idle also
 * closes the incoming-call activity.
 */
package com.galdafen.fullscreenincomingcaller.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.galdafen.fullscreenincomingcaller.app.LlamadaEntrante_Activity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    //Clase abstracta


    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Call bookkeeping is kept in statics so it survives across receiver instances. lastState
     * starts idle, so a first broadcast with the idle state is dropped by the debounce.
     */
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    /**
     * Name of the contact whose number is ringing, or the number itself when no contact matches.
     * CallReceiver receives this value instead of the number.
     */
    private static String nameContact;

    private static HiloGetName hilo;

    /**
     * Flags parsed from datos.txt on each ringing call, one per line that yields an 'f' or a 't'.
     * Position i is matched with entry i of CallReceiver.nom_finales.
     */
    public static ArrayList<Boolean> estanBloqueados;

    public static ArrayList<Boolean> sonFullScreen;

    @Override
    public void onReceive(Context mCtx, Intent intent) {


        // Must be set before getContactName below, because HiloGetName queries the contacts
        // through this static context.
        myContext = mCtx;

        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            try {
                // The OFFHOOK branch later reports the outgoing call with this savedNumber, unless
                // a ringing call overwrites it first.
                savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            } catch(Exception e){
                savedNumber="N/A";
            }
                Log.e("FullScreenIncomingCall","savedNumber --> " + savedNumber);
        }
        else{

            String stateStr = null;
            try{
                stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            }catch(Exception e){

            }
                Log.e("FullScreenIncomingCall","number --> " + stateStr);


            String number = "N/A";
            try{
                number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }catch (Exception e){
            }
                Log.e("FullScreenIncomingCall","number --> " + number);

            // nombre is only logged here; onCallStateChanged does its own lookup on ringing.
            String nombre = "N/A";

            try{
                // The contact's name, or the number itself when no contact has it.
                nombre = getContactName(mCtx,number);
            }catch (Exception e){
            }

                Log.e("FullScreenIncomingCall","nombre --> " + nombre);

            // A missing or unknown state string, including the NullPointerException when stateStr
            // is null, is handled as idle.
            int state = TelephonyManager.CALL_STATE_IDLE;
            try{
                if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state = TelephonyManager.CALL_STATE_IDLE;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                Log.e("FullScreenIncomingCall","state --> " + state);
            }catch (Exception e){
                Log.e("FullScreenIncomingCall","Entro en el catch e");
            }

            // number is null when the extras lack EXTRA_INCOMING_NUMBER, and "N/A" when the
            // broadcast has no extras at all.
            onCallStateChanged(mCtx, state, number);
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);


    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        // Each state reaches the hooks at most once per change. Repeated broadcasts of the same
        // state, such as two idle ones, return here.
        try{
            if(lastState == state){
                //No change, debounce extras
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if(hilo!=null){
                        if (hilo.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            hilo.cancel(true);
                        }
                    }
                    isIncoming = true;
                    callStartTime = new Date();
                    // Overwrites any number from an earlier outgoing broadcast. The answered and
                    // missed hooks later receive this raw number, while onIncomingCallReceived
                    // gets the name.
                    savedNumber = number;

                    // The name of the contact whose number rings, or the number when none has it.
                    nameContact = getContactName(context, number);
                    if (nameContact == null) {
                        nameContact = savedNumber;
                    }

                    // Both lists are reread from datos.txt on every ringing call, so edits to the
                    // file take effect from the next call.
                    estanBloqueados = obtieneLista("bloqueados");
                    sonFullScreen = obtieneLista("fullscreen");

                    // A caller not in the list (-1), or a position past a short estanBloqueados,
                    // is not blocked.
                    int posicion = getPosicionNombre();
                    boolean contactoBloqueado = posicion >= 0 && posicion < estanBloqueados.size() && estanBloqueados.get(posicion);
                    if(contactoBloqueado){
                        /*FINALIZAMOS LA LLAMADA SI EL CONTACTO ESTA BLOQUEADO*/
                        try {
                            // lastState still becomes RINGING here, so the idle broadcast that
                            // follows a successful endCall is handled as a missed call.
                            finalizar_llamada(context);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        onIncomingCallReceived(context, nameContact, callStartTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(hilo!=null){
                        if (hilo.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            hilo.cancel(true);
                        }
                    }
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    try {
                        // Closes the full-screen activity through the static reference it exposes.
                        // When that reference is null, finish() throws a NullPointerException,
                        // which is printed and ignored.
                        LlamadaEntrante_Activity act = (LlamadaEntrante_Activity) LlamadaEntrante_Activity.LLAMADA_ENTRANTE_CONTEXT;
                        act.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The direction comes from the previous state: idle to offhook is an outgoing
                    // call, and ringing to offhook is an answered incoming call.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        isIncoming = false;
                        callStartTime = new Date();
                        onOutgoingCallStarted(context, savedNumber, callStartTime);
                    }
                    else{
                        isIncoming = true;
                        callStartTime = new Date();
                        onIncomingCallAnswered(context, savedNumber, callStartTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)

                    if(hilo!=null){
                        if (hilo.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            hilo.cancel(true);
                        }
                    }
                    try {
                        LlamadaEntrante_Activity act = (LlamadaEntrante_Activity) LlamadaEntrante_Activity.LLAMADA_ENTRANTE_CONTEXT;
                        act.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Ringing to idle is a missed call. Offhook to idle ends an incoming or an
                    // outgoing call, depending on the isIncoming value set at offhook.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        onMissedCall(context, savedNumber, callStartTime);
                    }
                    else if (isIncoming) {
                        onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                    else {
                        onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                    break;
                default:
                    Log.e("Aviso","Estado no recogido");
                    break;
            }
            // Updated only after the switch completes. An exception escaping a branch skips this
            // line, so the same state is processed again on the next broadcast.
            lastState = state;
        }catch (Exception e){
        }
    }

    private static Context myContext;
    private static String myPhoneNumber = null;
    private static String myContactName = null;


    /**
     * Runs HiloGetName's lookup on the calling thread, so the caller gets the contact's name right
     * away, or the number when the lookup finds nobody.
     */
    public static String getContactName(Context context,String phoneNumber) {
        // myContactName starts as the number, which is what is returned when the cursor is null or
        // empty. A lookup exception also returns the number, or "N/A" if the number is null.
        myPhoneNumber = phoneNumber;
        myContactName = phoneNumber;
        hilo = new HiloGetName();
        hilo.doInBackground();
        return myContactName;
    }

    private void finalizar_llamada(Context context) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException {

        // Java reflection to gain access to TelephonyManager's  ITelephony getter
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Uses the runtime class of the TelephonyManager instance. If getDeclaredMethod or the
        // call fails, the exception goes to the caller, which prints it; the call is then neither
        // ended nor passed to onIncomingCallReceived.
        Class<?> c = Class.forName(tm.getClass().getName());
        Method m = c.getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        ITelephony telephonyService = (ITelephony)m.invoke(tm);

        telephonyService.endCall();
    }

    private static class HiloGetName extends AsyncTask<Void,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {

            try{
                // PhoneLookup matches the encoded number against contact phone numbers. Only
                // DISPLAY_NAME from the first row is used.
                Cursor cursor = myContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(myPhoneNumber)),
                        new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                if (cursor == null) {
                    // A null cursor leaves myContactName as the number.
                    return null;
                } else {
                    if (cursor.moveToFirst()) {
                        myContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                if(myPhoneNumber==null){
                    myContactName = "N/A";
                }else{
                    myContactName = myPhoneNumber;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A true result copies the lookup into nameContact, and a null result (null cursor)
            // sets "N/A". This runs only when the task is started with execute().
            if(result != null){
                if(result){
                    nameContact = myContactName;
                }
            }else{
                nameContact = "N/A";
            }
        }
    }

    /**
     * Builds one Boolean per datos.txt line from a flag character after the first '*'. For a line
     * such as Ana*t-f, "fullscreen" reads the character right after '*' ('t', so true).
     * "bloqueados" reads from three past '*' ('f', so false).
     */
    private ArrayList<Boolean> obtieneLista(String tipoLista){
        ArrayList<Boolean> lista = new ArrayList<Boolean>();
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
                    if(tipoLista.equals("bloqueados")){
                        // For a line without '*', indexOf gives -1. This reads from index 2 here
                        // and takes the first character in the fullscreen case; a line too short
                        // for that throws.
                        linea = linea.substring(linea.indexOf("*")+3,linea.length());
                    }else if(tipoLista.equals("fullscreen")){
                        linea = linea.substring(linea.indexOf("*")+1,linea.indexOf("*")+2);
                    }

                    // A flag that is neither 'f' nor 't' adds nothing. Later entries then shift
                    // and no longer pair with the names at the same positions.
                    if(linea.startsWith("f")){
                        lista.add(false);
                    }else if(linea.startsWith("t")){
                        lista.add(true);
                    }
                }
                fe.close();
            } catch (Exception ex) {
                // Any read or parse error ends the loop, but the flags collected before it are
                // still returned.
                ex.printStackTrace();
                try { fe.close(); } catch (Exception e) { }
            }
        }
        // The list is empty when storage is unmounted or read-only. posicion < size then fails in
        // the callers, so no call is blocked or shown full screen.
        return lista;
    }

    //Verifica en la posición de que nombre estamos
    private int getPosicionNombre(){
        int posicion = -1;
        try{
            // Compares against nameContact, so a caller not in the contacts matches only a
            // datos.txt line whose name is the number itself. The last match wins, and a null list
            // ends in the catch with -1.
            for (int i = 0; i<CallReceiver.nom_finales.size();i++){
                if (CallReceiver.nom_finales.get(i).equals(nameContact)){
                    posicion = i;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return posicion;
    }




}

/*
 * Robolectric tests of call handling. Phone-state broadcasts drive the receiver through ringing,
 * off-hook and idle. The tests check which contacts get the full-screen incoming screen, which
 * calls are ended through a counting ITelephony proxy, and how missed calls are written to
 * perdidas.txt and notified. They also check how the missed-call screen calls back or dismisses
 * each entry. Each test starts from an idle line, an empty missed-calls file and no ended calls.
 */
package com.galdafen.fullscreenincomingcaller.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.galdafen.fullscreenincomingcaller.app.receiver.PhonecallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.FutureTask;

@Config(shadows = LlamadasTest.Telefonia.class)
public class LlamadasTest extends Base {

    static final String DATOS = "FullScreenIncomingCall/data/datos.txt";
    static final String PERDIDAS = "FullScreenIncomingCall/data/perdidas.txt";

    /** The phone line's telephony service: counts the calls it is asked to end. */
    @Implements(TelephonyManager.class)
    public static class Telefonia extends ShadowTelephonyManager {
        /**
         * Counts the ITelephony calls made. It is static so the shadow's proxy can update it, and
         * it is reset before each test.
         */
        static int colgadas;

        @Implementation
        protected static ITelephony getITelephony() {
            // Every method called on the proxy adds one to the count and returns true, since the
            // count is then at least one.
            return (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                    new Class<?>[] {ITelephony.class}, (proxy, metodo, argumentos) -> ++colgadas > 0);
        }
    }

    @Before
    public void lineaLibre() throws Exception {
        // Earlier background tasks are drained first, so none of them writes to perdidas.txt after
        // it is emptied below.
        tareasTerminadas();
        Telefonia.colgadas = 0;
        // PhonecallReceiver keeps its last call state in a private static field. Setting it to
        // idle makes each test's first broadcast read as a change from an idle line.
        Field estado = PhonecallReceiver.class.getDeclaredField("lastState");
        estado.setAccessible(true);
        estado.setInt(null, TelephonyManager.CALL_STATE_IDLE);
        escribir(PERDIDAS, "");
    }

    /** Waits for the background tasks already queued, such as a missed call's record. */
    static void tareasTerminadas() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task is done only
        // after every task queued before it.
        FutureTask<Void> marca = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marca);
        esperar(marca::isDone);
    }

    void estado(String estado, String numero) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, estado)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numero));
        // The receiver runs on the main looper, so the broadcast takes effect only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent pantallaTrasUnSegundo() {
        // The screen must not start at once; it appears within one second of looper time.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    String nombreIn() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("nombre_in", null);
    }

    @Test
    public void llamadaEntranteUsaLosDatosDelContactoQueLlama() throws Exception {
        // Ana is blocked (third field t), and Bob is not.
        escribir(DATOS, "Ana*t*t\r\nBob*t*f\r\n");

        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550202");
        Intent pantalla = pantallaTrasUnSegundo();
        assertEquals(LlamadaEntrante_Activity.class.getName(), pantalla.getComponent().getClassName());
        assertEquals("Bob", nombreIn());
        // Bob gets the full-screen screen under his own name, and his call is not ended.
        assertEquals(0, Telefonia.colgadas);

        estado(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        // After an answered call ends, Ana's call starts no screen and is ended once through the
        // proxy.
        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550101");
        assertNull(pantallaTrasUnSegundo());
        assertEquals(1, Telefonia.colgadas);
    }

    @Test
    public void llamadaDeQuienNoEstaEnLosDatosNoTomaLosDelPrimero() throws Exception {
        // A first call that rings and goes idle before any data file exists sends the phone home.
        // Its background work is drained before the data is written.
        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550101");
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        tareasTerminadas();

        escribir(DATOS, "Ana*t*t\r\nBob*t*f\r\n");
        // An unknown number takes neither Ana's block nor any screen: nothing starts and nothing
        // is ended.
        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550999");
        assertNull(pantallaTrasUnSegundo());
        assertEquals(0, Telefonia.colgadas);
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Bob rings and the line goes idle unanswered, so notification 1 appears and the file
        // holds only his number.
        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550202");
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        esperar(() -> shadowOf(avisos).getNotification(1) != null);
        assertEquals("5550202\r\n", leer(PERDIDAS));
    }

    @Test
    public void pantallaEntranteMuestraAlContactoYSeCierra() throws Exception {
        // nombre_in is set as the receiver would set it before opening the screen. The photo shows
        // only after setup, hence the wait.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nombre_in", "Ana").commit();
        guardarFoto("FullScreenIncomingCall/photos/IMA_Ana.jpg", 30, 30);

        LlamadaEntrante_Activity pantalla = Robolectric.buildActivity(LlamadaEntrante_Activity.class).setup().get();
        ImageView foto = pantalla.findViewById(R.id.img_foto_contacto);
        esperar(() -> foto.getDrawable() != null);
        assertEquals(30, foto.getDrawable().getIntrinsicWidth());
        assertEquals("Ana", ((TextView) pantalla.findViewById(R.id.txt_nom_contacto)).getText().toString());
        // Answering closes the screen.
        pantalla.findViewById(R.id.img_btn_coger).performClick();
        assertTrue(pantalla.isFinishing());

        pantalla = Robolectric.buildActivity(LlamadaEntrante_Activity.class).setup().get();
        // Ending the call goes through the proxy, but the screen stays open until the off-hook
        // broadcast arrives.
        pantalla.findViewById(R.id.img_btn_finalizar).performClick();
        assertEquals(1, Telefonia.colgadas);
        assertFalse(pantalla.isFinishing());
        estado(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void llamadaPerdidaSeApuntaYSeNotifica() throws Exception {
        // Ana has full screen on and is not blocked.
        escribir(DATOS, "Ana*t*f\r\nBob*f*f\r\n");

        estado(TelephonyManager.EXTRA_STATE_RINGING, "5550101");
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        // A ringing call that goes idle unanswered sends the phone home. It also raises
        // notification 1 with a count of one and a content intent for the missed-call screen, and
        // appends the number with \r\n.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        esperar(() -> shadowOf(avisos).getNotification(1) != null);
        Notification aviso = shadowOf(avisos).getNotification(1);
        assertEquals("You have 1 missed calls", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LlamadaPerdida_Activity.class.getName(),
                shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("5550101\r\n", leer(PERDIDAS));
    }

    @Test
    public void pantallaPerdidaDevuelveLaLlamadaMostradaYTerminaSinMas() throws Exception {
        // nombre_in says Ana, yet the screen shows Bob: it takes the last number in the file and
        // shows the name the provider gives for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nombre_in", "Ana").commit();
        escribir(PERDIDAS, "5550101\r\n5550202\r\n");
        guardarFoto("FullScreenIncomingCall/photos/IMA_Bob.jpg", 30, 30);

        LlamadaPerdida_Activity pantalla = Robolectric.buildActivity(LlamadaPerdida_Activity.class).setup().get();
        TextView nombre = pantalla.findViewById(R.id.txt_nom_contacto);
        ImageView foto = pantalla.findViewById(R.id.img_foto_contacto);
        esperar(() -> "Bob".equals(nombre.getText().toString()) && foto.getDrawable() != null);
        assertEquals(30, foto.getDrawable().getIntrinsicWidth());

        // Calling back dials the shown number and then opens the screen again for the next entry.
        // The file loses its last line and is written back with \n.
        pantalla.findViewById(R.id.img_btn_callback).performClick();
        Intent llamada = siguiente(pantalla);
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:5550202", llamada.getDataString());
        Intent otra = siguiente(pantalla);
        assertEquals("5550101\n", leer(PERDIDAS));

        pantalla = Robolectric.buildActivity(LlamadaPerdida_Activity.class, otra).setup().get();
        TextView nombre2 = pantalla.findViewById(R.id.txt_nom_contacto);
        esperar(() -> "Ana".equals(nombre2.getText().toString()));
        // Declining the last entry empties the file, goes to the start screen and shows a toast.
        pantalla.findViewById(R.id.img_btn_decline).performClick();
        assertEquals(Main_Activity.class.getName(), siguiente(pantalla).getComponent().getClassName());
        assertEquals("No more missed calls", ShadowToast.getTextOfLatestToast());
        assertEquals("", leer(PERDIDAS));
    }

    @Test
    public void pantallaPerdidaDeUnNumeroSinContactoLoMuestraYLoDevuelve() throws Exception {
        escribir(PERDIDAS, "5550999\r\n");

        LlamadaPerdida_Activity pantalla = Robolectric.buildActivity(LlamadaPerdida_Activity.class).setup().get();
        TextView nombre = pantalla.findViewById(R.id.txt_nom_contacto);
        // A number the provider does not know is shown as the name. After calling it back, with no
        // entries left, the start screen opens.
        esperar(() -> "5550999".equals(nombre.getText().toString()));
        pantalla.findViewById(R.id.img_btn_callback).performClick();
        assertEquals("tel:5550999", siguiente(pantalla).getDataString());
        assertEquals(Main_Activity.class.getName(), siguiente(pantalla).getComponent().getClassName());
    }

    @Test
    public void llamadaSalienteGuardaElNumeroYCierraLaPantalla() throws Exception {
        LlamadaEntrante_Activity pantalla = Robolectric.buildActivity(LlamadaEntrante_Activity.class).setup().get();

        // The outgoing call's number is stored in savedNumber, and the off-hook state closes an
        // open incoming screen.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550303"));
        estado(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(pantalla.isFinishing());
        Field numero = PhonecallReceiver.class.getDeclaredField("savedNumber");
        numero.setAccessible(true);
        assertEquals("5550303", numero.get(null));

        // Going idle after an outgoing call starts nothing and records no missed call.
        estado(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", leer(PERDIDAS));
    }
}

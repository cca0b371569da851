package com.galdafen.fullscreenincomingcaller.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android does, from the manifest's Application and launcher
 * activity, and saves the start screen as target/inicio.png (README: how to run it).
 */
@RunWith(Arranque.Dibujo.class)
public class Arranque {

    /** Draws with Robolectric's native graphics where its library exists for this machine. */
    public static class Dibujo extends Corredor {
        public Dibujo(Class<?> clase) throws InitializationError {
            super(nativo(clase));
        }

        static Class<?> nativo(Class<?> clase) {
            String arquitectura = System.getProperty("os.arch").replace("amd64", "x86_64");
            if (Dibujo.class.getResource("/native/linux/" + arquitectura + "/librobolectric-nativeruntime.so") != null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return clase;
        }
    }

    @Test
    public void arrancar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        View pantalla = Robolectric.buildActivity(Main_Activity.class, lanzador).setup().get().getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File png = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Start screen saved to " + png.getAbsolutePath());
    }
}

package com.galdafen.fullscreenincomingcaller.app.utils;

import android.graphics.Bitmap;

/**
 * One row of the contacts list: the contact's picture and name.
 */
public class Item {

    private Bitmap imagen;
    private String nombre;

    public Item(Bitmap imagen, String nombre) {
        this.imagen = imagen;
        this.nombre = nombre;
    }

    public Bitmap getImagen() {
        return imagen;
    }

    public String getNombre() {
        return nombre;
    }
}

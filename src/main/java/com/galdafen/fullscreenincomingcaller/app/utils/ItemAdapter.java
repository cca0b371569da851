/*
 * Adapts a list of Item objects to a list view. getView inflates an item_contacto row when no
 * recycled row is given, then fills its picture and name from the item at that position; getItemId
 * simply returns the position.
 */
package com.galdafen.fullscreenincomingcaller.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdafen.fullscreenincomingcaller.app.R;

import java.util.List;

/**
 * Fills the contacts list with one row per Item: its picture and its name.
 */
public class ItemAdapter extends BaseAdapter {

    private Context context;
    private List<Item> items;

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;
        if (fila == null) {
            fila = LayoutInflater.from(context).inflate(R.layout.item_contacto, parent, false);
        }

        // A recycled row still shows its previous contact, so both fields are set on every call.
        Item item = items.get(position);
        ((ImageView) fila.findViewById(R.id.img_item)).setImageBitmap(item.getImagen());
        ((TextView) fila.findViewById(R.id.txt_item)).setText(item.getNombre());

        return fila;
    }
}

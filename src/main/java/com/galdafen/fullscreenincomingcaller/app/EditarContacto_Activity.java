/*
 * Lets the user edit one contact's call-screen settings and photo. The settings are a fullscreen
 * flag and a block flag, both read from the launching intent, and the photo is stored on external
 * storage as IMA_ plus the contact name plus .jpg. Three booleans form a small state machine:
 * hiloFuncionando is true while an AsyncTask runs, veoEmergente marks the edit menu and
 * veoEmergenteDelete the delete confirmation, and every click handler checks them before doing
 * anything. A new picture goes from the camera or the gallery into one shared temp file, then
 * through CropImage, and HiloGuardarImagen copies that temp file into the photos folder. Each flag
 * change rewrites the contact's line in a text data file through a temporary copy.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rxdroider.adpps.ADpps;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Scanner;

public class EditarContacto_Activity extends Activity
{
    /**
     * Starts true so every button and the exit to the list stay inactive until HiloCargarContacto
     * finishes; each task sets it in onPreExecute and clears it in onPostExecute.
     */
    boolean hiloFuncionando = true;
    /**
     * True while the edit menu is shown. It is never true together with veoEmergenteDelete: the
     * one place that sets veoEmergenteDelete clears this first, and every place that sets this
     * either requires the other to be false or clears it.
     */
    boolean veoEmergente = false;
    /**
     * True while the delete confirmation is shown; cleared by the No button, by back, or when
     * HiloBorrarImagen ends.
     */
    boolean veoEmergenteDelete = false;

    /**
     * Each handler stores a new task instance before executing it, because an AsyncTask can be
     * executed only once.
     */
    HiloCargarContacto hiloCargarContacto; //cargar contacto
    HiloGuardarConfiguracion hiloGuardarConfiguracion; //guardar configuración
    HiloGuardarImagen hiloGuardarImagen; //guardar datos con imagen
    HiloCargarImagenGaleria hiloCargarImagenGaleria; //cargar imagen de galería
    HiloBorrarImagen hiloBorrarImagen; //borrar imagen de contacto

    /**
     * Distinct request codes let onActivityResult tell the camera, gallery and crop results apart.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x1;
    public static final int REQUEST_CODE_GALLERY = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    String nombreActual; //nombre del contacto que se edita
    String idActual; //id del contacto
    boolean fullscreenActual; //fullscreen si o no
    boolean bloqueoActual; //bloqueo si o no
    int posicionLista; //posicion del contacto

    LinearLayout ll_base; //base entera
    LinearLayout ll_menu_edit; //menú para editar imagen
    LinearLayout ll_delete_picture; //menú para borrar imagen
    LinearLayout ll_loading; //carga espera
    ImageView img_switch_enable_full; //enable fullscreen
    ImageView img_btn_edit; //editar imagen
    ImageView img_btn_block; //bloquear/desbloquear entrante
    ImageView img_foto; //foto del contacto
    TextView txt_nombre; //nombre del contacto

    ImageView img_btn_take_picture; //menú -> coger imagen de cámara
    ImageView img_btn_get_gallery; //menú -> coger imagen de galería
    ImageView img_btn_delete_picture; //menú -> borrar imagen actual

    ImageView img_btn_delete_no; //borrar imagen NO
    ImageView img_btn_delete_yes; //borrar imagen Sí

    /**
     * Holds the gallery result so HiloCargarImagenGaleria can read its URI from its background
     * thread.
     */
    Intent data; //datos intent

    /**
     * Path returned by CropImage; HiloGuardarImagen shows the file at this path only after its own
     * copy has succeeded.
     */
    String rutaAux; //ruta de la imagen recortada

    /**
     * Kept as a field so the Runnable that HiloCargarContacto posts to the UI thread can read the
     * file it checked.
     */
    File imgFile; //imagen guardada del contacto

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.editar_contacto);

        ADpps.interstitialWithCount(this);

        LinearLayout banner = (LinearLayout)findViewById(R.id.banner);
        ADpps.banner(this,banner);

        // Defaults apply when an extra is missing: position 0, and true for both fullscreen and
        // block.
        nombreActual = getIntent().getStringExtra("nombreActual");
        idActual = getIntent().getStringExtra("idActual");
        posicionLista = getIntent().getIntExtra("posicionLista", 0);
        fullscreenActual = getIntent().getBooleanExtra("fullscreenActual", true);
        bloqueoActual = getIntent().getBooleanExtra("bloqueoActual", true);

        ll_base = (LinearLayout)findViewById(R.id.ll_base);
        ll_menu_edit = (LinearLayout)findViewById(R.id.ll_menu_edit);
        ll_delete_picture = (LinearLayout)findViewById(R.id.ll_delete_picture);
        ll_loading = (LinearLayout)findViewById(R.id.ll_loading);

        img_switch_enable_full = (ImageView)findViewById(R.id.img_switch_enable_full);
        img_btn_edit = (ImageView)findViewById(R.id.img_btn_edit);
        img_btn_block = (ImageView)findViewById(R.id.img_btn_block);
        img_foto = (ImageView)findViewById(R.id.img_foto);
        txt_nombre = (TextView)findViewById(R.id.txt_nombre);

        img_btn_take_picture = (ImageView)findViewById(R.id.img_btn_take_picture);
        img_btn_get_gallery = (ImageView)findViewById(R.id.img_btn_get_gallery);
        img_btn_delete_picture = (ImageView)findViewById(R.id.img_btn_delete_picture);

        img_btn_delete_no = (ImageView)findViewById(R.id.img_btn_delete_no);
        img_btn_delete_yes = (ImageView)findViewById(R.id.img_btn_delete_yes);

        // All three overlays start hidden, which matches veoEmergente and veoEmergenteDelete both
        // starting false.
        ll_menu_edit.setVisibility(LinearLayout.GONE);
        ll_delete_picture.setVisibility(LinearLayout.GONE);
        ll_loading.setVisibility(LinearLayout.GONE);

        //VISTAS
        Typeface fontaTypeface = Typeface.createFromAsset(getAssets(), "fonta.otf");
        txt_nombre.setTypeface(fontaTypeface);

        txt_nombre.setText(nombreActual); //nombre
        if(fullscreenActual) { img_switch_enable_full.setImageResource(R.mipmap.enable_yes); }
        else { img_switch_enable_full.setImageResource(R.mipmap.enable_no); }
        // A true bloqueoActual shows the unblock icon and a false one the block icon;
        // pulsoBlockContact keeps the same mapping.
        if(bloqueoActual) { img_btn_block.setImageResource(R.mipmap.unblock); }
        else { img_btn_block.setImageResource(R.mipmap.block); }

        // The photo starts loading now, and until that task ends hiloFuncionando keeps every
        // handler below inactive.
        hiloCargarContacto = new HiloCargarContacto();
        hiloCargarContacto.execute();

        img_switch_enable_full.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoEnableFullscreen(); } });
        img_btn_edit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoEditPicture(); } });
        img_btn_block.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoBlockContact(); }});

        //editar imagen
        img_btn_take_picture.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoTakePicture(); } });
        img_btn_get_gallery.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoGetGallery(); } });
        img_btn_delete_picture.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoDeletePicture(); } });

        //menú borrar imagen
        img_btn_delete_no.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoNoDelete(); } });
        img_btn_delete_yes.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pulsoYesDelete(); } });
    }

    /**
     * Works only with no task running and no panel open. It flips the flag and its icon first,
     * then saves both flags through a new HiloGuardarConfiguracion, which reads fullscreenActual
     * and bloqueoActual on its background thread.
     */
    public void pulsoEnableFullscreen()
    {
        if(!hiloFuncionando && !veoEmergente && !veoEmergenteDelete)
        {
            if(fullscreenActual)
            { fullscreenActual = false; img_switch_enable_full.setImageResource(R.mipmap.enable_no); }
            else
            { fullscreenActual = true; img_switch_enable_full.setImageResource(R.mipmap.enable_yes); }

            hiloGuardarConfiguracion = new HiloGuardarConfiguracion();
            hiloGuardarConfiguracion.execute();
        }
    }

    /**
     * Opens the edit menu from the main screen; the camera, gallery and delete handlers all
     * require this state.
     */
    public void pulsoEditPicture()
    {
        if(!hiloFuncionando && !veoEmergente && !veoEmergenteDelete)
        {
            veoEmergente = true;
            ll_menu_edit.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Same guard and save path as pulsoEnableFullscreen, applied to the block flag.
     */
    private void pulsoBlockContact()
    {
        if(!hiloFuncionando && !veoEmergente && !veoEmergenteDelete)
        {
            if(bloqueoActual) { img_btn_block.setImageResource(R.mipmap.block); bloqueoActual = false; }
            else { img_btn_block.setImageResource(R.mipmap.unblock); bloqueoActual = true; }

            hiloGuardarConfiguracion = new HiloGuardarConfiguracion();
            hiloGuardarConfiguracion.execute();
        }
    }

    /**
     * Works only while the edit menu is open. The camera is given the shared temp file on external
     * storage as its output, the same path that startCropImage later hands to CropImage.
     */
    private void pulsoTakePicture()
    {
        if(!hiloFuncionando && veoEmergente && !veoEmergenteDelete)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try
            {
                Uri mImageCaptureUri = null;

                String state = Environment.getExternalStorageState();

                // With no mounted external storage nothing starts and the edit menu stays open.
                if ( Environment.MEDIA_MOUNTED.equals(state) )
                {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_temp_image));

                    // A missing temp file is created empty; if creation fails, mImageCaptureUri
                    // stays null and the camera gets a null output location.
                    if ( file != null && file.exists() ) { mImageCaptureUri = Uri.fromFile(file); }
                    else
                    {
                        try { file.createNewFile(); }
                        catch (Exception ex) { ex.printStackTrace(); }

                        if ( file != null && file.exists() )
                        { mImageCaptureUri = Uri.fromFile(file); }
                    }

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    intent.putExtra("return-data", true);
                    // The menu stays open while the camera runs, and the result comes back to
                    // onActivityResult under REQUEST_CODE_TAKE_PICTURE.
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                }
            }
            catch (Exception e) { Log.d("candi", "cannot take picture", e); }
        }
    }

    /**
     * Tries ACTION_PICK first. If starting it throws, a chooser over ACTION_GET_CONTENT is tried,
     * and a toast appears only when both fail. Both routes return under REQUEST_CODE_GALLERY, so
     * onActivityResult handles them the same way.
     */
    private void pulsoGetGallery()
    {
        if(!hiloFuncionando && veoEmergente && !veoEmergenteDelete)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
            catch (Exception exc)
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setType( "image/*" );
                    intent.setAction(  Intent.ACTION_GET_CONTENT );
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_GALLERY);
                }
                catch (Exception exc2)
                {
                    try
                    {
                        Toast.makeText(this, "Something was wrong, please try again later", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                    exc2.printStackTrace();
                }
            }
        }
    }

    /**
     * Swaps the edit menu for the delete confirmation, clearing veoEmergente before setting
     * veoEmergenteDelete so the two flags stay exclusive.
     */
    private void pulsoDeletePicture()
    {
        if(!hiloFuncionando && veoEmergente && !veoEmergenteDelete)
        {
            veoEmergente = false;
            ll_menu_edit.setVisibility(LinearLayout.GONE);

            veoEmergenteDelete = true;
            ll_delete_picture.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Returns from the confirmation to the edit menu, the same step onBackPressed takes in this
     * state.
     */
    private void pulsoNoDelete()
    {
        if(!hiloFuncionando && !veoEmergente && veoEmergenteDelete)
        {
            veoEmergente = true;
            veoEmergenteDelete = false;

            ll_menu_edit.setVisibility(LinearLayout.VISIBLE);
            ll_delete_picture.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Only starts the task. The confirmation panel and its flag stay up until
     * HiloBorrarImagen.onPostExecute clears them, so a second tap is blocked by both guards.
     */
    private void pulsoYesDelete()
    {
        if(!hiloFuncionando && !veoEmergente && veoEmergenteDelete)
        {
            hiloBorrarImagen = new HiloBorrarImagen();
            hiloBorrarImagen.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker, camera or crop leaves all state as it was, so the edit menu stays
        // open; the loading shown for a gallery picture is hidden.
        ll_loading.setVisibility(LinearLayout.GONE);
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                ll_loading.setVisibility(LinearLayout.VISIBLE);
                // Stored in the field because the task reads data.getData() on its background
                // thread.
                this.data = data;
                hiloCargarImagenGaleria = new HiloCargarImagenGaleria();
                hiloCargarImagenGaleria.execute();
                break;

            case REQUEST_CODE_TAKE_PICTURE:
                // The camera was given the temp file as its output, so cropping starts from that
                // path with no copy step.
                startCropImage();
                break;

            case REQUEST_CODE_CROP_IMAGE:
                String path = data.getStringExtra(CropImage.IMAGE_PATH);
                // A crop result without a path returns before super is called and leaves the edit
                // menu open.
                if (path == null) {
                    return;
                }
                rutaAux = path;
                ll_loading.setVisibility(LinearLayout.GONE);
                ll_menu_edit.setVisibility(LinearLayout.GONE);
                // Closing the menu here returns the screen to its main state before the save task
                // shows its dialog.
                veoEmergente = false;
                hiloGuardarImagen = new HiloGuardarImagen();
                hiloGuardarImagen.execute();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the shared temp image path to CropImage with scaling on and equal x and y aspect
     * values. It is used for both camera and gallery pictures. If starting it throws, a toast is
     * shown and the edit menu stays open.
     */
    private void startCropImage()
    {
        try
        {
            Intent intent = new Intent(EditarContacto_Activity.this, CropImage.class);
            intent.putExtra(CropImage.IMAGE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_temp_image));
            intent.putExtra(CropImage.SCALE, true);
            intent.putExtra(CropImage.ASPECT_X, 5);
            intent.putExtra(CropImage.ASPECT_Y, 5);
            startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
        }
        catch (Exception e)
        {
            try
            {
                Toast.makeText(this, "The picture can\u00b4t be loaded, please try again", Toast.LENGTH_LONG).show();
            }
            catch (Exception r) { r.printStackTrace(); }
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back unwinds one level at a time: edit menu to main screen, confirmation to edit menu.
        if(veoEmergente)
        {
            veoEmergente = false;
            ll_menu_edit.setVisibility(LinearLayout.GONE);
        }
        else if(veoEmergenteDelete)
        {
            veoEmergente = true;
            veoEmergenteDelete = false;

            ll_menu_edit.setVisibility(LinearLayout.VISIBLE);
            ll_delete_picture.setVisibility(LinearLayout.GONE);
        }
        else if(!veoEmergente && !veoEmergenteDelete && !hiloFuncionando)
        {
            // Reached only with no panel open and no task running; in any other state back does
            // nothing.
            ADpps.onBackActivity(EditarContacto_Activity.this, ListaContactos_Activity.class,null);
        }
    }

    //BORRAR IMAGEN DE CONTACTO
    private class HiloBorrarImagen extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Each task shows its own non-cancelable dialog from onPreExecute until onPostExecute.
         */
        ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            hiloFuncionando = true;
            progress = new ProgressDialog(EditarContacto_Activity.this);
            progress.setMessage("Deleting picture...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The placeholder replaces the photo on the UI thread before any file is touched.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                { img_foto.setImageResource(R.mipmap.imagen_base); }
            });

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.carpeta_photos));

            if(file.exists())
            {
                // Scans the photos folder for the exact name instead of opening the file directly.
                // For nombreActual Ana it looks for IMA_Ana.jpg. At most one entry can match, and
                // a toast is posted for each file deleted.
                File[] auxiliar = file.listFiles();
                for(File el:auxiliar)
                {
                    if(el.getName().equals("IMA_"+nombreActual+".jpg"))
                    {
                        el.delete();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try
                                { Toast.makeText(getApplicationContext(), "Deleted image!", Toast.LENGTH_SHORT).show(); }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                    }
                }
            }

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            // Published whether or not a file matched, so the dialog shows the deleted message
            // either way.
            publishProgress(1);

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... valores)
        {
            // Only the value 1 is handled; any other value leaves the message unchanged.
            int progreso=valores[0].intValue();

            switch(progreso)
            {
                case 1: progress.setMessage("Picture deleted!!");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // With veoEmergente already false, clearing these two flags puts the screen back in
            // its main state.
            hiloFuncionando = false;
            veoEmergenteDelete = false;
            ll_delete_picture.setVisibility(LinearLayout.GONE);

            // If dismiss throws, cancel is tried next and hide last; every task closes its dialog
            // with the same chain.
            try
            { progress.dismiss(); }
            catch (Exception e) { try { progress.cancel(); } catch(Exception r) { progress.hide(); } }
        }
    }

    //CARGAR IMAGEN DESDE LA GALERÍA
    private class HiloCargarImagenGaleria extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            hiloFuncionando = true;
            progress = new ProgressDialog(EditarContacto_Activity.this);
            progress.setMessage("Loading picture...");
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Copies the picked content URI into the shared temp file in 1024-byte chunks. It returns
         * true only if the loop reached end of stream, and the crop then reads that file.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            boolean copiada = false;
            try
            {
                // If either open fails, its stream stays null. The copy and close below then
                // throw, the exceptions are caught and printed, and the crop does not start.
                inputStream = getContentResolver().openInputStream(data.getData());
                // Opening without append truncates the temp file, so bytes from an earlier picture
                // cannot remain after the new ones.
                fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_temp_image));
            }
            catch (Exception e) { e.printStackTrace(); }

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            try
            {
                int c;
                byte [] content = new byte[1024];
                while (( c = inputStream.read(content)) != -1)
                { fileOutputStream.write(content, 0, c); }
                // Set only after read returns -1, so an exception partway through leaves the
                // result false.
                copiada = true;
            }
            catch (Exception e) { e.printStackTrace(); }

            try
            { Thread.sleep(2000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            // Each stream is closed in its own try, so one failed close does not skip the other.
            try
            { fileOutputStream.close(); }
            catch (Exception e) { e.printStackTrace(); }

            try
            { inputStream.close(); }
            catch (Exception e) { e.printStackTrace(); }

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return copiada;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            hiloFuncionando = false;

            try
            { progress.dismiss(); }
            catch (Exception e) { try { progress.cancel(); } catch(Exception r) { progress.hide(); } }

            // On failure the edit menu stays open, so the user can pick again.
            if(!result)
            {
                Toast.makeText(EditarContacto_Activity.this, "The picture can\u00b4t be loaded, please try again", Toast.LENGTH_LONG).show();
                return;
            }

            // The crop opens only after the dialog has been closed, and only for a picture copied whole.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                { startCropImage(); }
            });
        }
    }

    //GUARDAR IMAGEN DEL CONTACTO
    File foto_contacto;
    /**
     * Copies the shared temp image into the photos folder as IMA_ plus nombreActual plus .jpg,
     * replacing any earlier photo of that name, then shows the result. The dialog message reports
     * success or failure, but the task itself returns true in both cases.
     */
    private class HiloGuardarImagen extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            hiloFuncionando = true;
            progress = new ProgressDialog(EditarContacto_Activity.this);
            progress.setMessage("Saving picture...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            boolean guardada = false;
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try
            {
                // Both streams are open before any byte moves. If the photos folder is missing,
                // opening the output throws and guardada stays false.
                inputStream = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_temp_image));
                outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.carpeta_photos)+"IMA_"+nombreActual+".jpg");

                FileChannel inChannel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();

                inChannel.transferTo(0, inChannel.size(), outChannel);

                inputStream.close();
                outputStream.close();
                // Set only after both streams have closed without error.
                guardada = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure each stream is closed in its own try; one that was never opened is
                // still null, and the exception this causes is caught and printed.
                try { inputStream.close(); } catch (Exception r) { r.printStackTrace(); }
                try { outputStream.close(); } catch (Exception r) { r.printStackTrace(); }
            }

            try
            { Thread.sleep(2000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            try
            {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.carpeta_photos)+"IMA_"+nombreActual+".jpg")),
                        "image/jpeg");
                intent.putExtra("mimeType", "image/jpeg");
            }
            catch (Exception e) { e.printStackTrace(); }

            try
            { Thread.sleep(2000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            // The placeholder goes in first, so the old photo leaves the view even when the new
            // one cannot be shown.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                { img_foto.setImageResource(R.mipmap.imagen_base); }
            });

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            // Shows the crop output at rutaAux once it has been copied to the photos folder. If the
            // copy failed or that file does not exist, the placeholder stays.
            foto_contacto = new File(rutaAux);

            if(guardada && foto_contacto != null && foto_contacto.exists())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    { img_foto.setImageURI(Uri.fromFile(foto_contacto)); }
                });
            }

            // 1 selects the Saved message in onProgressUpdate and 2 the error message.
            publishProgress(guardada ? 1 : 2);

            try
            { Thread.sleep(1500); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... valores)
        {
            int progreso=valores[0].intValue();

            switch(progreso)
            {
                case 1: progress.setMessage("Saved!!");
                    break;
                case 2: progress.setMessage("Something was wrong, please try again later");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            hiloFuncionando = false;

            try
            { progress.dismiss(); }
            catch (Exception e) { try { progress.cancel(); } catch(Exception r) { progress.hide(); } }
        }
    }

    //GUARDAR CONFIGURACIÓN DE CONTACTO
    private class HiloGuardarConfiguracion extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            hiloFuncionando = true;
            progress = new ProgressDialog(EditarContacto_Activity.this);
            progress.setMessage("Saving configuration...");
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Builds a record of the form name*fullscreen*block with t or f for each flag, and
         * replaces every line that starts with the name and an asterisk. It writes the new content
         * to a temp file beside the data file, then copies it over the original. For example, Ana
         * with fullscreen on and block off gives Ana*t*f.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            File ficheroDatos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.file_data_datos));

            PrintWriter writer;
            Scanner scanner;
            FileInputStream inputStream;
            FileOutputStream outputStream;
            FileChannel inChannel;
            FileChannel outChannel;

            // The temp file sits in the data file's folder under the same name prefixed with
            // tempdata, and the finally block deletes it.
            File tempFile = new File(ficheroDatos.getParent()+"/tempdata"+ficheroDatos.getName());

            String aux_fullscreen;
            String aux_block;

            // The flags are read on the background thread. No handler can change them in the
            // meantime, because onPreExecute has already set hiloFuncionando.
            if(fullscreenActual) { aux_fullscreen = "t"; } else { aux_fullscreen = "f"; }
            if(bloqueoActual) { aux_block = "t"; } else { aux_block = "f"; }

            String linea_aux = nombreActual+"*"+aux_fullscreen+"*"+aux_block;
            boolean guardada = false;

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            writer = null;
            scanner = null;
            inputStream = null;
            outputStream = null;
            inChannel = null;
            outChannel = null;

            //se reescribe el fichero de datos en uno temporal y se copia encima del original
            try
            {
                writer = new PrintWriter(tempFile);
                // If the data file does not exist, Scanner throws FileNotFoundException, which is
                // an IOException. guardada then stays false and the data file is never opened for
                // writing.
                scanner = new Scanner(ficheroDatos);

                while(scanner.hasNextLine())
                {
                    String linea = scanner.nextLine();

                    try
                    {
                        // Every line that starts with nombreActual and '*' is replaced and all other
                        // lines, a longer name that starts with it among them, are copied unchanged.
                        // If no line matches, the file is rewritten with the same content and no
                        // record is added.
                        if(linea.startsWith(nombreActual+"*"))
                        { writer.println(linea_aux); }
                        else
                        { writer.println(linea); }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
                // The writer must be flushed before the temp file is read back, or buffered lines
                // would be missing from the copy.
                writer.flush();

                inputStream = new FileInputStream(tempFile);
                inChannel = inputStream.getChannel();
                // Opening the original without append truncates it, so its new content is exactly
                // the temp file's bytes.
                outputStream = new FileOutputStream(ficheroDatos);
                outChannel = outputStream.getChannel();

                outChannel.transferFrom(inChannel, 0, inChannel.size());
                guardada = true;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Each close has its own try because any of these may still be null when an
                // earlier step failed; the resulting exception is caught and printed.
                try
                { writer.close(); }
                catch (Exception r) { r.printStackTrace(); }

                try
                { scanner.close(); }
                catch (Exception r) { r.printStackTrace(); }

                try
                { inputStream.close(); }
                catch (Exception r) { r.printStackTrace(); }

                try
                { outputStream.close(); }
                catch (Exception r) { r.printStackTrace(); }

                try
                { inChannel.close(); }
                catch (Exception r) { r.printStackTrace(); }

                try
                { outChannel.close(); }
                catch (Exception r) { r.printStackTrace(); }

                boolean success = tempFile.delete();
                if (success)
                { System.out.println("File is deleted"); }
                else
                { System.out.println("Error occured! File: " + tempFile.getName() + " is not deleted!"); }
            }

            // Reports through the dialog only; doInBackground returns true whatever the outcome.
            publishProgress(guardada ? 1 : 2);

            try
            { Thread.sleep(2500); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... valores)
        {
            int progreso=valores[0].intValue();

            switch(progreso)
            {
                case 1: progress.setMessage("Saved!!");
                    break;
                case 2: progress.setMessage("Something was wrong, please try again later");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            hiloFuncionando = false;

            try
            { progress.dismiss(); }
            catch (Exception e) { try { progress.cancel(); } catch(Exception r) { progress.hide(); } }
        }
    }

    //HILO CARGAR CONTACTO
    private class HiloCargarContacto extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            hiloFuncionando = true;
            progress = new ProgressDialog(EditarContacto_Activity.this);
            progress.setMessage("Loading contact...");
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Shows IMA_ plus nombreActual plus .jpg from the photos folder if that file exists, and
         * the placeholder otherwise. Any exception while checking also falls back to the
         * placeholder. The image view is changed only through runOnUiThread because this method
         * runs on a worker thread.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            try
            {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ getString(R.string.carpeta_photos) +"IMA_"+nombreActual+".jpg";
                imgFile = new  File(path);

                if(imgFile != null && imgFile.exists())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() { img_foto.setImageURI(Uri.fromFile(imgFile)); }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        { img_foto.setImageResource(R.mipmap.imagen_base); }
                    });
                }
            }
            catch (Exception e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    { img_foto.setImageResource(R.mipmap.imagen_base); }
                });
            }

            try
            { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Clearing the flag here is what first enables the click handlers and the exit after
            // onCreate.
            hiloFuncionando = false;
            try
            { progress.dismiss(); }
            catch (Exception e) { try { progress.cancel(); } catch(Exception r) { progress.hide(); } }
        }
    }
}

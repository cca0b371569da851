/*
 * Runs a full-screen settings screen with three actions on the contact data kept on external
 * storage: putting back the default contact picture, deleting the contact pictures, and switching
 * one flag for every contact at once. The delete and enable actions first open a confirmation
 * panel (ll_delete_picture or ll_enable_disable). The default-picture action starts its task right
 * away. Two shared flags gate every click: veoEmergente means a panel is open and hiloFuncionando
 * means a task is running, so main buttons work only with neither set, and panel buttons only with
 * a panel open and no task running. Each AsyncTask sets hiloFuncionando in onPreExecute, shows a
 * non-cancelable ProgressDialog, does file work and fixed sleeps off the UI thread, then clears
 * both flags and hides its panel in onPostExecute.
 */
package com.galdafen.fullscreenincomingcaller.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rxdroider.adpps.ADpps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Scanner;

public class Settings_Activity extends Activity {
	
	/* VARIABLES*/
	boolean veoEmergente=false;
	/**
	 * True from a task's onPreExecute until its onPostExecute; while it is set, every click
	 * handler below does nothing, so two tasks never run together from this screen.
	 */
	boolean hiloFuncionando=false;
	/**
	 * Value shown by the switch in the enable panel. It starts true to match the enable_yes image
	 * set in onCreate and is not reset when the panel reopens, so HiloEnabledFullScreen writes
	 * whichever value was last picked.
	 */
	boolean isAllEnabled=true;
	
	/**
	 * Each click creates a fresh instance, because an AsyncTask can be executed only once.
	 */
	HiloEnabledFullScreen hiloEnabledFullScreen;
	HiloImagenPorDefecto hiloImagenPorDefecto;
	HiloBorrarImagenes hiloBorrarImagenes;
	
	/* VISTAS */
	LinearLayout ll_enable_disable,ll_delete_picture;
	ImageView img_btn_enable_disable,img_btn_default_picture,img_btn_delete_picture;
	ImageView img_switch_yes_no_enabled,img_btn_ok_enabled,img_btn_no_del,img_btn_yes_del;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings must come before setContentView, since requesting a window feature
        // after the content is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.settings);
        
        ADpps.interstitialWithCount(this);
        ADpps.banner(this, (LinearLayout) findViewById(R.id.banner));
        
        
        /* TRAMPILLAS */
        ll_enable_disable=(LinearLayout)findViewById(R.id.ll_enable_disable);
        ll_delete_picture=(LinearLayout)findViewById(R.id.ll_delete_picture);
        
        img_btn_enable_disable=(ImageView)findViewById(R.id.img_btn_enable_disable);
        img_btn_default_picture=(ImageView)findViewById(R.id.img_btn_default_picture);
        img_btn_delete_picture=(ImageView)findViewById(R.id.img_btn_delete_picture);
        img_switch_yes_no_enabled=(ImageView)findViewById(R.id.img_switch_yes_no_enabled);
        img_btn_ok_enabled=(ImageView)findViewById(R.id.img_btn_ok_enabled);
        img_btn_no_del=(ImageView)findViewById(R.id.img_btn_no_del);
        img_btn_yes_del=(ImageView)findViewById(R.id.img_btn_yes_del);
        
        
        // Both panels start hidden, which matches veoEmergente starting false.
        ll_enable_disable.setVisibility(View.GONE);
        ll_delete_picture.setVisibility(View.GONE);
        
        img_switch_yes_no_enabled.setImageResource(R.mipmap.enable_yes);
        /* LISTENERS */
        
        img_btn_enable_disable.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoEnableDisableAllContacts();
				
			}
		});
        
        img_btn_default_picture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoSetDefaultPicture();
				
			}
		});
        
        img_btn_delete_picture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoDeleteAllPictures();
				
			}
		});
        
        img_switch_yes_no_enabled.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoSwitchEnable();
				
			}
		});
        
        img_btn_ok_enabled.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoOkEnable();
				
			}
		});
        
        img_btn_no_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoNoDelete();
				
			}
		});
        
        img_btn_yes_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pulsoYesDelete();
				
			}
		});
        
    }
	
	/* METODOS */
	
	public void pulsoEnableDisableAllContacts(){
		// Opening the panel sets veoEmergente, which is what lets the panel's switch and OK button
		// respond. Only one panel can be open at a time, because both openers require veoEmergente
		// to be false.
		if(veoEmergente==false && hiloFuncionando==false){
			veoEmergente=true;
			ll_enable_disable.setVisibility(View.VISIBLE);
		}
	}
	
	public void pulsoSetDefaultPicture(){
		// Unlike the other two actions, no confirmation panel is shown and veoEmergente stays
		// false; the task's onPostExecute still clears it and hides ll_delete_picture.
		if(veoEmergente==false && hiloFuncionando==false){
			hiloImagenPorDefecto=new HiloImagenPorDefecto();
			hiloImagenPorDefecto.execute();
		}
	}
	
	public void pulsoDeleteAllPictures(){
		if(veoEmergente==false && hiloFuncionando==false){
			veoEmergente=true;
			ll_delete_picture.setVisibility(View.VISIBLE);
		}
	}
	
	private void pulsoSwitchEnable(){
		// The flag and the image are changed together, so the switch always shows the value that
		// HiloEnabledFullScreen will write.
		if(veoEmergente==true && hiloFuncionando==false){
			if(isAllEnabled){
				isAllEnabled=false;
				img_switch_yes_no_enabled.setImageResource(R.mipmap.enable_no);
			}else{
				isAllEnabled=true;
				img_switch_yes_no_enabled.setImageResource(R.mipmap.enable_yes);
				
			}
		}
	}
	
	/**
	 * The panel stays visible while the task runs; hiloFuncionando blocks further taps until
	 * onPostExecute hides the panel.
	 */
	private void pulsoOkEnable(){
		if(veoEmergente==true && hiloFuncionando==false){
			hiloEnabledFullScreen=new HiloEnabledFullScreen();
			hiloEnabledFullScreen.execute();
		}
	}
	
	/**
	 * Closes the delete panel without touching any files.
	 */
	private void pulsoNoDelete(){
		if(veoEmergente==true && hiloFuncionando==false){
			veoEmergente=false;
			ll_delete_picture.setVisibility(View.GONE);
		}
	}
	
	private void pulsoYesDelete(){
		if(veoEmergente==true && hiloFuncionando==false){
			hiloBorrarImagenes=new HiloBorrarImagenes();
			hiloBorrarImagenes.execute();
		}
	}
	
	
	@Override
    public void onBackPressed() {
		// With a panel open, back hides both panels (only one can be open) and stays on this
		// screen. Otherwise it leaves through ADpps.onBackActivity toward MenuPrincipal_Activity.
		// This check does not look at hiloFuncionando.
		if(veoEmergente==true){
			veoEmergente=false;
			ll_delete_picture.setVisibility(View.GONE);
			ll_enable_disable.setVisibility(View.GONE);
			
		}else if(veoEmergente==false){

            ADpps.onBackActivity(this, MenuPrincipal_Activity.class, null);

		}
		
		
    }
	
	
	/* HILOS */
	
	private class HiloImagenPorDefecto extends AsyncTask <Void, Integer, Boolean> {

        /**
         * Created in onPreExecute and then used by onProgressUpdate and onPostExecute, all of
         * which run on the UI thread.
         */
        ProgressDialog progress;


        protected void onPreExecute() {
            hiloFuncionando=true;

            progress=new ProgressDialog(Settings_Activity.this);
            progress.setMessage("Setting all default pictures...");
            progress.setCancelable(false);
            progress.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
			try {
				// The sleeps in doInBackground add up to 6.5 s (1000+1000+1000+1000+2500 ms). The
				// last 2.5 s keeps "Done!!" on screen before onPostExecute dismisses the dialog.
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
            
        	// The path is the external storage root followed by the carpeta_photos string
        	// resource.
        	File mediaPhotos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.carpeta_photos));
        	
        	if(mediaPhotos.exists()){
        		for(File photos:mediaPhotos.listFiles()){
        			if(!photos.getName().equals(".nomedia")){
        				photos.delete();
        				
        				// A Toast must be shown from the UI thread, so one is posted through
        				// runOnUiThread for each file deleted by this loop.
        				runOnUiThread(new Runnable(){
        					public void run(){
                    	    	try{
                    	    		Toast.makeText(getApplicationContext(), "Set all default pictures!", Toast.LENGTH_SHORT).show();
                    	    	}catch(Exception ex){
                    	    		ex.printStackTrace();
                    	    	}
        					}
        				});
                	    	
                	    	
        			}
        		}
        		// Because .nomedia is skipped above and File.delete does not remove a non-empty
        		// directory, the folder stays in place whenever it held a .nomedia file.
        		mediaPhotos.delete();
        	}
		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        		
			// The bundled contacto_base image is decoded here on the background thread.
			Bitmap imagen_base_img=BitmapFactory.decodeResource(getResources(),R.mipmap.contacto_base);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			File file_img_default=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_photos_image_default));
			
			// The image is written only when the file is absent, so an existing default image is
			// kept as it is.
			if(file_img_default!=null && !file_img_default.exists()){
				
				FileOutputStream outStream=null;
				
				try{
					
					outStream=new FileOutputStream(file_img_default);
					
					// Writes the decoded image as a JPEG at quality 100, the highest.
					imagen_base_img.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					
	                // Flush and close sit in their own try, so a failure there is only logged. If
	                // opening the stream or compressing throws, the outer catch logs it, and the
	                // task still reports "Done!!".
	                try{
	                	outStream.flush();
	                	outStream.close();
	                }catch(Exception ex){
	                	ex.printStackTrace();
	                }
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
            // publishProgress hands code 1 to onProgressUpdate on the UI thread. That is the only
            // code this task sends.
            publishProgress(1);
			
            try {
				Thread.sleep(2500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        		
        	return true;
			
        }
        	
        
        protected void onProgressUpdate(Integer... progreso) {
            switch (progreso[0]) {
                case 1:
                    progress.setMessage("Done!!");
                    break;
            }
        }

        
        /**
         * The result is not read. Both flags are reset, so every button works again.
         */
        protected void onPostExecute(Boolean result) {
	    		
    		veoEmergente=false;
    		hiloFuncionando=false;
    		
    		ll_delete_picture.setVisibility(View.GONE);
    		
    		
    		
    		// Closing is tried three ways in turn: dismiss, then cancel if dismiss throws, then
    		// hide if cancel throws.
    		try{
                progress.dismiss();
            }
            catch (Exception e) {
                try{
                    progress.cancel();
                }
                catch (Exception e1){
                    progress.hide();
                }
            }
		}
	}
	
	/**
	 * Does the same steps as HiloImagenPorDefecto but posts no Toast for each file, and shows
	 * different dialog text.
	 */
	private class HiloBorrarImagenes extends AsyncTask <Void, Integer, Boolean> {

        ProgressDialog progress;


        protected void onPreExecute() {
            hiloFuncionando=true;

            progress=new ProgressDialog(Settings_Activity.this);
            progress.setMessage("Deleting contact pictures...");
            progress.setCancelable(false);
            progress.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
            
        	File mediaPhotos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.carpeta_photos));
        	
        	if(mediaPhotos.exists()){
        		for(File photos:mediaPhotos.listFiles()){
        			if(!photos.getName().equals(".nomedia")){
        				photos.delete();
                    }
        		}
        		// As in the other task, a .nomedia file left inside keeps this directory delete
        		// from removing the folder.
        		mediaPhotos.delete();
        	}
		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        		
			Bitmap imagen_base_img=BitmapFactory.decodeResource(getResources(),R.mipmap.contacto_base);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			File file_img_default=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_photos_image_default));
			
			// The default image is written only when the file is absent, the same as in
			// HiloImagenPorDefecto.
			if(file_img_default!=null && !file_img_default.exists()){
				
				FileOutputStream outStream=null;
				
				try{
					
					outStream=new FileOutputStream(file_img_default);
					
					imagen_base_img.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					
	                try{
	                	outStream.flush();
	                	outStream.close();
	                }catch(Exception ex){
	                	ex.printStackTrace();
	                }
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
            publishProgress(1);
			
            try {
				Thread.sleep(2500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        		
        	return true;
			
        }
        	
        
        protected void onProgressUpdate(Integer... progreso) {
            switch (progreso[0]) {
                case 1:
                    progress.setMessage("Done!!");
                    break;
            }
        }

        
        /**
         * Resets both flags and hides the delete panel, which this task is started from.
         */
        protected void onPostExecute(Boolean result) {
	    		
    		veoEmergente=false;
    		hiloFuncionando=false;
    		
    		ll_delete_picture.setVisibility(View.GONE);
    		
    		
    		
    		try{
                progress.dismiss();
            }
            catch (Exception e) {
                try{
                    progress.cancel();
                }
                catch (Exception e1){
                    progress.hide();
                }
            }
		}
	}

	/**
	 * Rewrites every line of the data file so that its second field holds the new flag and its
	 * third field keeps its old value. It reads the old third fields first, writes the new lines
	 * to a temp file, then copies that file back over the data file.
	 */
	private class HiloEnabledFullScreen extends AsyncTask <Void, Integer, Boolean> {

        ProgressDialog progress;


        @Override
        protected void onPreExecute() {
            hiloFuncionando=true;

            progress=new ProgressDialog(Settings_Activity.this);
            // The dialog text is chosen from isAllEnabled when the task starts, the same value the
            // rewrite uses.
            if(isAllEnabled)
            	progress.setMessage("enabling for all contacts...");
            else
            	progress.setMessage("disabling for all contacts...");
            
            progress.setCancelable(false);
            progress.show();

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			PrintWriter archivo_out=null;
			Scanner archivo_in=null;
			
			FileChannel in=null;
			FileChannel out=null;

			/**Instanciar los archivos**/
			File fileDatos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_data_datos));
			// The temp file sits in the same directory as the data file, with "tempdata" put in
			// front of the data file's name.
			File tempFile=new File(fileDatos.getParent()+"/tempdata"+fileDatos.getName());

			FileInputStream fInputStream=null;
			FileOutputStream fOutputStream=null;


            // Holds one entry for each data line whose third field starts with "f" or "t", in file
            // order.
            ArrayList<Boolean> estados_contactos_b=new ArrayList<>();
            boolean hecho=false;
            String estado=null;
            String estadoAconsultar=null;

            String estado_tarjeta_sd=Environment.getExternalStorageState();
            // The read pass runs only when storage is mounted writable. If it is skipped, the list
            // stays empty, so any data line makes get(0) throw below and the dialog reports code
            // 2.
            if(Environment.MEDIA_MOUNTED.equals(estado_tarjeta_sd)&&!Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado_tarjeta_sd)){

                FileInputStream recuperarDatos=null;
                try{
					String rutaFile=Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.file_data_datos);
					recuperarDatos=new FileInputStream(rutaFile);
					InputStreamReader streamReader=new InputStreamReader(recuperarDatos);
					BufferedReader reader=new BufferedReader(streamReader);
					String textoLeido=null;

					while((textoLeido=reader.readLine())!=null){

						// The field starts three characters after the first '*'. For "Ana*t*f",
						// indexOf gives 3, so 3+3=6 and the substring is "f", which adds false.
						// This assumes the second field is one character.
						estadoAconsultar=textoLeido.substring(textoLeido.indexOf("*")+3, textoLeido.length());

                        // A line whose field starts with neither letter adds nothing, which shifts
                        // every later index against the file.
                        if(estadoAconsultar.startsWith("f"))
                            estados_contactos_b.add(false);
                        else if(estadoAconsultar.startsWith("t"))
                            estados_contactos_b.add(true);
                    }
					recuperarDatos.close();
                }catch(Exception ex){
                	// After a read error the stream is closed and the list keeps whatever was read
                	// up to that point.
                	try{ recuperarDatos.close(); }catch(Exception e){}
                }
            }
			
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try{

				// PrintWriter(File) creates the temp file or empties it if it already exists.
				archivo_out=new PrintWriter(tempFile);

				archivo_in=new Scanner(fileDatos);

				int i=0;
				while(archivo_in.hasNextLine()){
                    String est;
                    // The i-th line of the data file is paired with the i-th entry read above and
                    // the i-th name in nom_finales, so all three must have the same length and
                    // order. If any is shorter, get throws, the catch below skips the copy, the
                    // data file is left as it was and the dialog says so.
                    if(estados_contactos_b.get(i)) {
                        est = "t";
                    }else {
                        est = "f";
                    }

                    // Builds name*newFlag*oldFlag. With isAllEnabled false, name "Ana" and a
                    // stored false, the line becomes "Ana*f*f".
                    if(isAllEnabled)
                        estado=MenuPrincipal_Activity.nom_finales.get(i)+"*"+"t"+"*"+est;
                    else {
                        estado=MenuPrincipal_Activity.nom_finales.get(i)+"*"+"f"+"*"+est;
                    }

                    // The data line's text is read only to move forward; the new line comes
                    // entirely from nom_finales and the list.
                    archivo_in.nextLine();
                    archivo_out.println(estado);
					i++;
				}

				// The flush must come before the temp file is opened for reading, or text still
				// buffered in the PrintWriter would be missing from the copy.
				archivo_out.flush();

				fInputStream=new FileInputStream(tempFile);
				in=fInputStream.getChannel();

				// A FileOutputStream opened without append empties the data file, and transferFrom
				// then writes the temp contents from position 0.
				fOutputStream=new FileOutputStream(fileDatos);
				out=fOutputStream.getChannel();

				out.transferFrom(in, 0, in.size());
				// hecho becomes true only once the copy back has finished; it selects the progress
				// code sent below.
				hecho=true;


			}catch(Exception ex){
				ex.printStackTrace();
			}finally{

				try{
					archivo_out.close();
					archivo_in.close();
					fInputStream.close();
					fOutputStream.close();
					in.close();
					out.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// The temp file is deleted whether or not the rewrite succeeded; the result is
				// only printed.
				if(tempFile.delete())System.out.println("File is deleted");
				else System.out.println("Error occured! File: "+tempFile.getName()+" is not deleted!");

			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
            // Code 1 shows "Done!!" and code 2 the error text. The 2.5 s sleep that follows keeps
            // the message readable, and the task returns true either way.
            publishProgress(hecho?1:2);
			
            try {
				Thread.sleep(2500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        		
        	return true;
			
        }
        	
        
        protected void onProgressUpdate(Integer... progreso) {
            switch (progreso[0]) {
                case 1:
                    progress.setMessage("Done!!");
                    break;
                case 2:
                    progress.setMessage("Something was wrong, please try again later");
                    break;
            }
        }

        
        protected void onPostExecute(Boolean result) {
	    		
    		veoEmergente=false;
    		hiloFuncionando=false;
    		
    		// Hides the enable panel, which this task is started from, once both flags are
    		// cleared.
    		ll_enable_disable.setVisibility(View.GONE);
    		
    		
    		
    		try{
                progress.dismiss();
            }
            catch (Exception e) {
                try{
                    progress.cancel();
                }
                catch (Exception e1){
                    progress.hide();
                }
            }
		}
	}
	
	
}

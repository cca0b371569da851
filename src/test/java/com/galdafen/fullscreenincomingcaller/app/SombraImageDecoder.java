package com.galdafen.fullscreenincomingcaller.app;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host fix: SDK 35 gives ImageDecoder's file-descriptor constructor a length that Robolectric's
 * legacy shadow lacks, so ImageView.setImageURI(file) found no decoder. This reads the file and hands
 * it to the shadow's byte-array decoder.
 */
@Implements(ImageDecoder.class)
public class SombraImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        byte[] datos = new FileInputStream(fd).readAllBytes();
        return nCreate(datos, 0, datos.length, preferAnimation, src);
    }
}

/*
 * Converts a Bitmap to JPEG bytes at quality 100 and decodes bytes back into a Bitmap, returning
 * null for a null bitmap, or for a null or empty array.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

class BitmapHelper {

    ByteArrayOutputStream getByteArrayOutputStream() {

        return new ByteArrayOutputStream();
    }

    byte[] getByteArrayFromBitmap(Bitmap bitmap) {

        byte[] convertedImage = null;

        if(bitmap != null) {

            ByteArrayOutputStream stream = this.getByteArrayOutputStream();
            // Compression writes into the in-memory stream, whose whole contents then become the
            // returned array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            convertedImage = stream.toByteArray();
        }

        return convertedImage;
    }

    Bitmap getBitmapFromByteArray(byte[] array) {

        Bitmap bitmap = null;

        // A null or zero-length array skips decoding; BitmapFactory also returns null for bytes it
        // cannot decode.
        if(array != null && array.length > 0)
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

        return bitmap;
    }
}

/*
 * Decodes images into bitmaps shrunk by sampling: one method caps each side of an image read from
 * a content Uri, the other caps the pixel count of an existing bitmap and writes a JPEG copy into
 * the caller's stream. Both read the image size first with a bounds-only decode, work out
 * inSampleSize from that size, and then decode the image again with that sample size.
 */
package com.tallanix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Both sides end up at most maximunSize. The Uri is opened twice because the bounds pass uses
     * up the first stream. Each stream is closed once decoded.
     */
    public static Bitmap decodeUri(Uri uri,int maximunSize,Context context) throws IOException {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in,null,option);
        in.close();
        int width = option.outWidth;
        int height = option.outHeight;
        int scale = 1;
        // Halves both sides until each fits, doubling the sample size each time. For 3000x2000
        // with a limit of 1000: 1500x1000 (scale 2), then 750x500 (scale 4).
        while (width > maximunSize || height > maximunSize){
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        BitmapFactory.Options option1 = new BitmapFactory.Options();
        option1.inSampleSize = scale;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, option1);
        in.close();
        return bitmap;
    }

    public static Bitmap compressImage(Bitmap bitmap,ByteArrayOutputStream baos) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;

        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        // Encodes at full quality only so the bytes can be decoded again with BitmapFactory
        // options.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos1);
        ByteArrayInputStream isBm=new ByteArrayInputStream(baos1.toByteArray());
        BitmapFactory.decodeStream(isBm,null,options);
        // Turns the ratio of 750000 pixels to the current area into a per-side factor. For
        // 2000x1500: 750000/3000000 = 0.25, whose square root is 0.5.
        double scale = Math.sqrt(750000.0/(options.outWidth*options.outHeight));
        BitmapFactory.Options newOptions = new BitmapFactory.Options();
        // Because ceil already gives a whole number, adding 0.5 and truncating yields
        // ceil(1/scale). The 0.5 factor gives 2, and any image under 750000 pixels gives 1.
        newOptions.inSampleSize = (int) (Math.ceil(1/scale) + 0.5);
        isBm = new ByteArrayInputStream(baos1.toByteArray());
        Bitmap bitmap1 = BitmapFactory.decodeStream(isBm, null, newOptions);
        // The caller's stream gets the sampled bitmap as a quality-90 JPEG, and the same sampled
        // bitmap is returned.
        bitmap1.compress(Bitmap.CompressFormat.JPEG,90,baos);

        return bitmap1;
    }
}

// Stand-in for the droid4you crop-image library (com.droid4you.util.cropimage), not served.
// The library lets the user drag a crop frame; this stand-in takes the largest centred frame of the
// requested aspect (aspectX:aspectY), scales it to outputX x outputY when "scale" is set, writes it as
// JPEG to the "output" Uri or else over "image-path", and finishes with RESULT_OK (RESULT_CANCELED
// when the image can't be read or written).
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setResult(extras != null && crop(extras) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop(Bundle extras) {
        String imagePath = extras.getString("image-path");
        Bitmap source = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            Log.w("CropImage", "Cannot read image " + imagePath);
            return false;
        }
        int aspectX = extras.getInt("aspectX", 0);
        int aspectY = extras.getInt("aspectY", 0);
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        int outputX = extras.getInt("outputX", 0);
        int outputY = extras.getInt("outputY", 0);
        if (extras.getBoolean("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        Uri output = extras.getParcelable("output");
        try {
            OutputStream out = output != null ? getContentResolver().openOutputStream(output) : new FileOutputStream(imagePath);
            try {
                return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w("CropImage", "Cannot write cropped image", e);
            return false;
        }
    }
}

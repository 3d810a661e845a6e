package com.tallato.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class saves screenshots
 *
 */
public class ImageSaver {

    /**
     * Creates a temporary image file in the app's external pictures folder.
     */
    private static File createTempImageFile(Context context, String timeStamp) throws IOException {
        // Create an image file name
        // createTempFile inserts a generated number before ".jpg", giving
        // SCR_<yyyyMMdd_HHmmss>_<digits>.jpg. Two captures in the same second still get different
        // names.
        String imageFileName = "SCR_" + timeStamp + "_";
        // If getExternalFilesDir returns null, createTempFile falls back to the system temp
        // directory, and the gallery, which lists only the external pictures folder, will not show
        // the file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        return image;
    }

    /**
     * Saves a screenshot to storage.
     *  @param bitmap Screenshot to save
     */
    public static File[] saveScreenshot(Context context, Bitmap bitmap) throws IOException {
        File imageFile = createTempImageFile(context, new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date()));
        if (imageFile == null) {
            throw new NullPointerException("Error creating media file, check storage permissions!");
        }
        FileOutputStream output;

        // Save to temp file
        output = new FileOutputStream(imageFile);
        // Quality 90. The second array slot is always null, so callers should read only the first.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        output.close();
        // Return the file locations
        return new File[]{imageFile,null};
    }


}

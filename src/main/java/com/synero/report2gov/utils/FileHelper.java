/*
 * Picks a fresh name for a photo file in the app's external files directory from the current time
 * to the second; the file itself is not created.
 */
package com.synero.report2gov.utils;

import com.synero.report2gov.Report2GoApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the app writes itself.
 */
public class FileHelper {

    /**
     * A new, not yet existing, image file in the app's external files directory, named after the
     * current time. The screens that attach photos delete only files in that directory.
     */
    public static File generatePhotoFile() {
        File dir = Report2GoApp.getAppContext().getExternalFilesDir(null);
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        // Photos taken within the same second get suffixes. If IMG_<stamp>.jpg exists, the next is
        // IMG_<stamp>_1.jpg, then IMG_<stamp>_2.jpg.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        return file;
    }
}

/*
 * Stand-in for me.nereo.multi_image_selector.utils.FileUtils of the multi-image-selector library (a
 * modified copy, not served): a new empty .jpg file for a camera shot.
 */
package me.nereo.multi_image_selector.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates an empty .jpg in a cache directory; on IOException returns the path uncreated.
 */
public class FileUtils {
    public static File createTmpFile(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        String name = "multi_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + "_";
        try {
            return File.createTempFile(name, ".jpg", dir);
        } catch (IOException e) {
            return new File(dir, name + ".jpg");
        }
    }
}

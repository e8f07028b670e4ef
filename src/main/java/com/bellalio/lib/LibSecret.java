package com.bellalio.lib;

import android.content.Context;

/**
 * LibSecret common secret
 */
public class LibSecret {

    static {
        // Runs once, when the class is first loaded. Both native methods below need this library
        // loaded before they are called.
        System.loadLibrary("Secret");
    }

    /**
     * get secret String
     *
     * @param context context
     * @return secret String
     */
    public native static String getSecret(Context context);
    /**
     * check signature whether equals project signature
     * @param context context
     */
    public native static int checkSignatures(Context context);
}

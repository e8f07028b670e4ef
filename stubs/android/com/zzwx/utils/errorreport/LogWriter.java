/*
 * Stand-in for com.zzwx.utils.errorreport.LogWriter of the in-house utility library (not in this tree, served by no registry).
 * open appends to the file (made with its folders when missing); print writes one line.
 */
package com.zzwx.utils.errorreport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class LogWriter {
    private final Writer out;

    private LogWriter(Writer out) {
        this.out = out;
    }

    public static LogWriter open(String path) throws IOException {
        File f = new File(path);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        return new LogWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
    }

    public void print(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }
}

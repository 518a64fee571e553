/*
 * Stand-in for the framework's file helper (stubs/, not part of the harness): a plain file
 * on the local disk, a relative path being taken from the working directory.
 */
package com.belvenix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ISCFile {

    private final File file;

    public ISCFile(String path) {
        file = new File(path);
    }

    public static File getCanonicalFile(String path) throws IOException {
        return new File(path).getCanonicalFile();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}

package com.fenrenix.wfm.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

import org.nanohttpd.protocols.http.NanoHTTPD;

public class MimeTypes {

    /**
     * Guesses the MIME type from the file's contents, then from its name,
     * falling back to {@code application/octet-stream}.
     *
     * @param file
     *            The file.
     * @return The MIME type.
     */
    public String getMime(File file) {
        String type = null;
        FileInputStream s = null;
        try {
            s = new FileInputStream(file);
            // Content sniffing needs mark/reset support, which BufferedInputStream provides.
            // Without it the guess returns null.
            type = URLConnection.guessContentTypeFromStream(new BufferedInputStream(s));
        } catch (Exception e) {
            // Any failure to open or read the file falls back at once, without trying the file
            // name.
            return "application/octet-stream";
        } finally {
            NanoHTTPD.safeClose(s);
        }

        if (type != null) {
            return type;
        }

        if (URLConnection.guessContentTypeFromName(file.getName()) != null) {
            return URLConnection.guessContentTypeFromName(file.getName());
        }

        return "application/octet-stream";
    }
}

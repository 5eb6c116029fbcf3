/*
 * Hands out download URLs that map to prepared HTTP responses, each URL registered under the user
 * who asked for it. makeDownloadUrl takes or builds a response, marks it as an attachment, numbers
 * it from a shared counter and stores it in two maps. getFileResponse returns a response only when
 * the URL belongs to that user, and cancelDownload drops the URL from both maps. The counter and
 * map writes happen under one lock object.
 */
package com.fenrenix.wfm.server;

import com.fenrenix.wfm.utils.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class DownloadManager {

    /**********************************************************************************************/

    private int counter = 0;
    /**
     * Inserted between the base and the counter in every generated URL; nothing here changes it
     * after construction.
     */
    private String idPrefix = "";
    private String urlBase = "";
    private MimeTypes mimeTypes = new MimeTypes();

    /**
     * Per user, the set of URLs issued to them, used to check that a requested URL belongs to the
     * caller.
     */
    private Map<String, Set<String>> urlsContainer= new HashMap<>();
    /**
     * Maps each issued URL to the prepared response it serves; an entry stays until cancelDownload
     * removes it.
     */
    private Map<String, Response> urlToResponse = new HashMap<>();

    private final Object lock = new Object();

    /**********************************************************************************************/

    public DownloadManager(String urlBase) {
        this.urlBase = urlBase;
    }

    /**********************************************************************************************/

    public String makeDownloadUrl(String username, Response response, String filename) {
        synchronized(lock) {
            Set<String> userUrls = urlsContainer.get(username);
            // A user's URL set is created on the first URL made for them.
            if (userUrls == null) {
                userUrls = new HashSet<>();
                urlsContainer.put(username, userUrls);
            }

            setFileContentDisposition(response, filename);

            // Pre-increment makes the first id 1, so the third URL is the base, a slash, the
            // prefix and then 3.
            String url = createUrl(Integer.toString(++counter));
            userUrls.add(url);
            urlToResponse.put(url, response);

            return url;
        }
    }

    public String makeDownloadUrl(String username, File file) throws FileNotFoundException {
        Response response = downloadFile(file);
        return makeDownloadUrl(username, response, file.getName());
    }

    /**
     * Returns null unless the URL was issued to this username and still has a stored response; the
     * entry is left in place, so the caller removes it with cancelDownload.
     */
    public Response getFileResponse(String username, String url) {
        Set<String> userUrls = urlsContainer.get(username);
        if (userUrls == null) {
            return null;
        }

        if (!userUrls.contains(url)) {
            return null;
        }

        Response response = urlToResponse.get(url);
        if (response == null) {
            return null;
        }

        return response;
    }

    public void cancelDownload(String username, String url) {
        synchronized(lock) {
            Set<String> userUrls = urlsContainer.get(username);
            if (userUrls != null) {
                userUrls.remove(url);
            }

            urlToResponse.remove(url);
        }
    }

    /**
     * Opens the file and wraps the stream in a fixed-length OK response sized by file.length(),
     * with the MIME type from MimeTypes; no Content-Disposition is set here. Throws
     * FileNotFoundException if the file can't be opened.
     */
    public Response downloadFile(File file) throws FileNotFoundException {
        String mime = mimeTypes.getMime(file);
        FileInputStream stream = new FileInputStream(file);
        Response response = Response.newFixedLengthResponse(
                Status.OK, mime, stream, file.length());

        return response;
    }

    private String createUrl(String urlPostfix) {
        return new StringBuilder(urlBase).append("/").append(idPrefix).append(urlPostfix).toString();
    }

    private void setFileContentDisposition(Response response, String fileName) {
        // Example: report.pdf gives attachment; filename="report.pdf", so browsers save the body
        // rather than display it.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    /**********************************************************************************************/


}

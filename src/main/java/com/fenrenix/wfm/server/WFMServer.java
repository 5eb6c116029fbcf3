/*
 * Routes NanoHTTPD GET, POST and DELETE requests for the file manager: web assets, API calls under
 * the versioned API prefix, and plain URIs read as local filesystem paths. Headers are checked,
 * task ids and JSON bodies parsed, and each case is handed to an abstract handler that a subclass
 * supplies. Bad input gets a JSON error built from resource bundle messages. The client's remote
 * IP address serves as the username for tasks, downloads and file actions, and download links made
 * through the shared DownloadManager are served once by the GET download route.
 */
package com.fenrenix.wfm.server;

import com.fenrenix.wfm.API;
import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.interfaces.environment.ServerConfigProvider;
import com.fenrenix.wfm.interfaces.resources.ResourceManager;
import com.fenrenix.wfm.interfaces.users.validators.UserAccessValidator;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;
import com.fenrenix.wfm.request.CopyRequest;
import com.fenrenix.wfm.request.DeleteRequest;
import com.fenrenix.wfm.request.DownloadRequest;
import com.fenrenix.wfm.request.MakeDirRequest;
import com.fenrenix.wfm.request.RenameRequest;
import com.fenrenix.wfm.request.TaskUpdateRequest;
import com.fenrenix.wfm.request.TreeRequest;
import com.fenrenix.wfm.response.server.errors.TaskStatusError;
import com.fenrenix.wfm.server.servlet.Servlet;
import com.fenrenix.wfm.webservice.api.response.ErrorResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The do* methods here only validate and dispatch; subclasses do the actual work in the abstract
 * handlers.
 */
public abstract class WFMServer extends Servlet {

    /**********************************************************************************************/

    private Gson gson = new Gson(); // Parsing objects to json

    /**
     * Its URL base matches the download branch in doGet, so URLs it issues are found again there
     * by the full request URI.
     */
    protected DownloadManager downloadManager = new DownloadManager("/wfm/api/v1/download");

    /**
     * Kept to read the locale for the lang cookie on the index page; the superclass also receives
     * it.
     */
    private EnvironmentInformer environmentInformer;

    /**********************************************************************************************/

    public WFMServer(ServerConfigProvider configProvider, UserAccessValidator userAccessValidator,
                     UserAuthValidator userAuthValidator, EnvironmentInformer environmentInformer,
                     Notifier notifier, String filesPath, String tmpWorkPath,
                     ResourceManager resourceManager) {
        super(configProvider, userAccessValidator, userAuthValidator, environmentInformer,
                notifier, filesPath, tmpWorkPath, resourceManager);

        this.environmentInformer = environmentInformer;
    }

    /**********************************************************************************************/

    @Override
    public Response doGet(IHTTPSession session) {
        final String uri = session.getUri();
        // The client IP stands in as the username, so download links and tasks are tied to the
        // address they came from.
        final String username = session.getRemoteIpAddress();

        // Web assets are served before any API or filesystem handling.
        if (uri.startsWith("/wfm/web")) {
            return getResource(uri);
        }

        if (API.isApiCall(uri)) {
            // Strip the "/wfm/api/v1" prefix
            String apiCall = uri.substring(11);

            if (apiCall.startsWith("/download/")) {
                // The lookup uses the full URI because DownloadManager registers URLs that include
                // the /wfm/api/v1/download base.
                Response downloadResponse = downloadManager.getFileResponse(username, session.getUri());
                if (downloadResponse != null) {
                    // Removing the link on the first hit makes each download URL single-use; a
                    // second request gets the 404 page below.
                    downloadManager.cancelDownload(username, session.getUri());
                    return downloadResponse;
                }

                // Unknown download URLs, or URLs issued to another IP, get the 404 page.
                final InputStream is404 = getAssetFile("web/404.html");
                final Response response404 = Response.newChunkedResponse(Status.OK, "text/html", is404);
                return response404;
            }

            if ("/vacant_dir_name".equals(apiCall)) {
                String referer = session.getHeaders().get("referer");
                if (referer == null) {
                    return getErrorResponse(
                            Status.BAD_REQUEST,
                            "No referer header",
                            "Probably the request was made not from gui");
                }
                String host = session.getHeaders().get("host");
                if (host == null) {
                    return getErrorResponse(
                            Status.BAD_REQUEST,
                            "No host header",
                            "Probably the request was made not from gui");
                }

                String hostExpression = "http://" + host;

                if (!referer.startsWith(hostExpression)) {
                    return getErrorResponse(
                            Status.BAD_REQUEST,
                            "Host and referer doesn't match",
                            "Probably the request was made not from gui");
                }

                String dirPathInServer = referer.substring(hostExpression.length());
                String currentWFMPath = URLDecoder.decode(dirPathInServer);
                return getVacantDirName(currentWFMPath);
            }


            if ("/tasks".equals(apiCall)) {
                return getTasks(username);
            }

            // Task ids follow "/tasks/": "/tasks/12" gives 12, "/tasks/-3" gives 404 with
            // negative_id, and "/tasks/abc" or "/tasks/" give 400 with bad_id.
            if (apiCall.startsWith("/tasks/")) {
                String taskIdStr = apiCall.substring(7);
                int id;
                try {
                    id = Integer.parseInt(taskIdStr);
                    if (id < 0) {
                        String idStr = Integer.toString(id);
                        // Messages come from the ServerResponses bundle, with the offending id
                        // passed as the argument.
                        String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                        String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "negative_id", idStr);
                        TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                        Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(taskError));
                        return response;
                    }
                }
                catch(NumberFormatException err) {
                    String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                    String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "bad_id", taskIdStr);
                    TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                    Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(taskError));
                    return response;
                }
                // Only an id of zero or more reaches the handler.
                return getTaskInfo(username, id);
            }
        }

        // API calls that matched no branch above also fall through to here, where the URI is taken
        // as a local filesystem path.
        File file = new File(uri);

        if (!file.exists()) {
            final InputStream is404 = getAssetFile("web/404.html");
            final Response response404 = Response.newChunkedResponse(Status.NOT_FOUND, "text/html", is404);
            return response404;
        }

        // The custom prefer header picks the delivery: json for a directory listing, download for
        // an attachment, and anything else for inline display.
        String requestedTypeStr = session.getHeaders().get("prefer");

        // Files are streamed directly; a FileNotFoundException here means the file exists but
        // couldn't be opened, and the client gets a 500.
        if (file.isFile()) {
            Response getFileResponse = null;
            try {
                getFileResponse = downloadManager.downloadFile(file);
            } catch (FileNotFoundException e) {
                return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                        "Something went wrong. Can't read the file");
            }
            setFileContentDisposition(getFileResponse, requestedTypeStr, file.getName());

            return getFileResponse;
        }

        if (isJsonPreferred(requestedTypeStr)) {
            // Directories are listed as JSON only when asked; otherwise the browser gets a
            // redirect or the GUI page below.
            return getDirContent(file);
        }

        // A request for / is redirected to the configured default path unless that path is /
        // itself; a default of home/user becomes /home/user.
        if (uri.equals("/") && !"/".equals(getDefaultPath())) {
            Response redirect = Response.newFixedLengthResponse(Status.FOUND, "", "");
            String redirectPath = getDefaultPath();
            if (!redirectPath.startsWith("/")) {
                redirectPath = "/" + redirectPath;
            }
            redirect.addHeader("Location", redirectPath);
            return redirect;
        }

        // Any other directory gets index.html; Vary: Accept tells caches that the response may
        // differ by the Accept header.
        final InputStream is = getAssetFile("web/index.html");
        final Response getIndexResponse = Response.newChunkedResponse(Status.OK, "text/html", is);
        getIndexResponse.addHeader("Vary", "Accept");

        // The lang cookie carries the environment locale's language code, such as en, for the
        // page.
        getIndexResponse.addCookieHeader("lang=" + environmentInformer.getLocale().getLanguage());
        return getIndexResponse;
    }

    @Override
    public Response doPost(IHTTPSession session) {
        final String uri = session.getUri();

        // POST accepts only API calls; others get 400 with wrong_api and the URI.
        if (!API.isApiCall(uri)) {
            String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "wrong_api", uri);
            ErrorResponse error = new ErrorResponse(errorTitle, errorDetails);
            Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(error));
            return response;
        }

        // Strip the "/wfm/api/v1" prefix
        String apiCall = uri.substring(11);

        System.out.println(apiCall);

        String refererHeader = session.getHeaders().get("referer");
        String username = session.getRemoteIpAddress();

        if (refererHeader == null) {
            String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "no_header", "referer");
            ErrorResponse error = new ErrorResponse(errorTitle, errorDetails);
            Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(error));
            return response;
        }

        String host = session.getHeaders().get("host");
        if (host == null) {
            String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "no_header", "host");
            ErrorResponse errorResponse = new ErrorResponse(errorTitle, errorDetails);
            Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
            return response;
        }

        if (!refererHeader.startsWith("http://" + host + "/")) {
            String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "host_referer_mismatch");
            ErrorResponse errorResponse = new ErrorResponse(errorTitle, errorDetails);
            Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
            return response;
        }

        // File where we work now and have to do something
        String currentPathInServer = URLDecoder.decode(refererHeader.substring(host.length() + 7)); // + 7 because of "http://"

        // parseBody fills this map: an uploaded file field maps to the path of NanoHTTPD's
        // temporary copy, and a non-form body is stored under postData.
        Map<String, String> filesMap = new HashMap<>();
        try {
            // Parse failures are only printed; the request goes on, and any missing keys lead to
            // the error responses below.
            session.parseBody(filesMap);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NanoHTTPD.ResponseException e) {
            e.printStackTrace();
        }

        if ("/file_upload".equals(apiCall)) {

            // The multipart field must be named file; without it there is no temporary copy to
            // hand over, and the client gets a 500.
            String tmpFilePath = filesMap.get("file");
            if (tmpFilePath == null) {
                String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "cant_handle");
                String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "cant_obtain_tmp_file");
                ErrorResponse errorResponse = new ErrorResponse(errorTitle, errorDetails);
                Response response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", gson.toJson(errorResponse));
                return response;
            }

            // Temporary file holding the uploaded data
            File currentFile = new File(tmpFilePath);

            // Change its name
            List<String> filenames = session.getParameters().get("file");
            // The client's original filename, read from the file parameter, replaces the temporary
            // name so the handler sees the real name; if the rename fails, the temporary name is
            // kept.
            if (filenames != null) {
                String name = filenames.get(0);
                File newCurrentFile = new File(currentFile.getParentFile(), name);
                if (name != null) {
                    if (currentFile.renameTo(newCurrentFile)) {
                        currentFile = newCurrentFile;
                    }
                }
            }

            // The handler gets the uploaded file and the target directory taken from the referer.
            Response response = fileUpload(currentFile, new File(currentPathInServer), username);

            // Recreate the temporary file, because NanoHTTPD will want to delete the old one
            File tmpFile = new File(tmpFilePath);
            // If the handler moved the file away, or the rename took it, an empty file is put back
            // at the temporary path.
            if (!tmpFile.exists()) {
                try {
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return response;
        }

        /******************************************************************************************/

        // So, it is definitely not a file upload. So we can fetch the data
        String postData = filesMap.get("postData");

        // Every other POST route needs a JSON body; a missing one gives 400 with null_post.
        if (postData == null) {
            String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String errorDetails = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse error = new ErrorResponse(errorTitle, errorDetails);
            Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(error));
            return response;
        }

        /******************************************************************************************/

        if (apiCall.startsWith("/tasks/")) {
            // Same id rules as in doGet: "/tasks/7" gives 7, negative ids give 404 and non-numbers
            // give 400.
            String apiCallEnding = apiCall.substring(7);

            int id;
            try {
                id = Integer.parseInt(apiCallEnding);
                if (id < 0) {
                    String idStr = Integer.toString(id);
                    String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                    String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "negative_id", idStr);
                    TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                    Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(taskError));
                    return response;
                }
            }
            catch(NumberFormatException err) {
                String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "bad_id", apiCallEnding);
                TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(taskError));
                return response;
            }

            // Gson maps the JSON body onto TaskUpdateRequest, and the parsed id is passed
            // alongside it.
            TaskUpdateRequest taskUpdateRequest = gson.fromJson(postData, TaskUpdateRequest.class);
            return updateTask(taskUpdateRequest, username, id);
        }

        // The remaining routes match the API call exactly, and each parses postData into its own
        // request type.
        if (apiCall.equals("/get_tree")) {
            TreeRequest treeRequest = gson.fromJson(postData, TreeRequest.class);
            return getTree(treeRequest);
        }

        if (apiCall.equals("/download")) {
            DownloadRequest downloadRequest = gson.fromJson(postData, DownloadRequest.class);
            Response downloadResponse = null;
            try {
                downloadResponse = download(downloadRequest, username);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return downloadResponse;
        }

        if (apiCall.equals("/mkdir")) {
            MakeDirRequest makeDirRequest = gson.fromJson(postData, MakeDirRequest.class);
            // The new directory is made relative to the directory named by the referer.
            Response makeDirResponse = makeDir(makeDirRequest, new File(currentPathInServer));
            return makeDirResponse;
        }

        if (apiCall.equals("/delete")) {
            DeleteRequest deleteRequest = gson.fromJson(postData, DeleteRequest.class);
            Response deleteResponse = doDelete(deleteRequest, username);
            return deleteResponse;
        }

        if (apiCall.equals("/copy")) {
            CopyRequest copyRequest = gson.fromJson(postData, CopyRequest.class);
            Response copyResponse = doCopy(copyRequest, username);
            return copyResponse;
        }

        if (apiCall.equals("/move")) {
            // Move reuses the copy request shape and differs only in the handler called.
            CopyRequest moveRequest = gson.fromJson(postData, CopyRequest.class);
            Response moveResponse = doMove(moveRequest, username);
            return moveResponse;
        }

        if (apiCall.equals("/rename")) {
            RenameRequest renameRequest = gson.fromJson(postData, RenameRequest.class);
            // Rename is the only file action that is passed no username.
            Response renameResponse = doRename(renameRequest);
            return renameResponse;
        }

        // Unmatched API calls get 400 with wrong_api naming the full URI.
        String errorTitle = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
        String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "wrong_api", session.getUri());
        ErrorResponse error = new ErrorResponse(errorTitle, errorDetails);
        Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(error));
        return response;
    }

    @Override
    public Response doPut(IHTTPSession session) {
        return null;
    }

    @Override
    public Response doDelete(IHTTPSession session) {
        String uri = session.getUri();

        // Only task cancellation is routed here: "/wfm/api/v1/tasks/5" loses its 18 prefix
        // characters to leave 5, and the id gets the same checks as in doGet.
        if (uri.startsWith("/wfm/api/v1/tasks/")) {
            String taskIdStr = uri.substring(18);
            int id;
            try {
                id = Integer.parseInt(taskIdStr);
                if (id < 0) {
                    String idStr = Integer.toString(id);
                    String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                    String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "negative_id", idStr);
                    TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                    Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(taskError));
                    return response;
                }
            }
            catch(NumberFormatException err) {
                String errorTitle = readBundle("com.fenrenix.wfm.server.ServerResponses", "task_reading_error");
                String errorDetails = readBundle("com.fenrenix.wfm.server.ServerResponses", "bad_id", taskIdStr);
                TaskStatusError taskError = new TaskStatusError(errorTitle, errorDetails);
                Response response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(taskError));
                return response;
            }
            // The client IP is passed as the owner of the task being cancelled.
            return cancelTask(session.getRemoteIpAddress(), id);
        }

        return null;
    }

    /**********************************************************************************************/

    protected abstract Response getVacantDirName(String currentPath);

    /**
     * Called with an existing directory when the prefer header is json.
     */
    protected abstract Response getDirContent(File dir);

    /**
     * Receives the parsed request body and an id of zero or more.
     */
    protected abstract Response updateTask(TaskUpdateRequest request, String username, int id);

    /**
     * Receives the get_tree body; no username or current directory is passed.
     */
    protected abstract Response getTree(TreeRequest request);

    /**
     * A FileNotFoundException thrown here is caught and printed by doPost.
     */
    protected abstract Response download(DownloadRequest request, String username) throws FileNotFoundException;

    /**
     * dir is the decoded referer path; its existence is not checked before this call.
     */
    protected abstract Response makeDir(MakeDirRequest request, File dir);

    /**
     * Overloads the HTTP doDelete; this one serves the /delete POST action.
     */
    protected abstract Response doDelete(DeleteRequest request, String username);

    /**
     * Reached from an HTTP DELETE on the tasks path, with an id of zero or more.
     */
    protected abstract Response cancelTask(String username, int id);

    /**
     * Lists the tasks belonging to the client IP used as the username.
     */
    protected abstract Response getTasks(String username);

    protected abstract Response getTaskInfo(String username, int id);

    /**
     * file may still carry its temporary name if the rename failed; an empty file is put back at
     * its temporary path after this returns.
     */
    protected abstract Response fileUpload(File file, File path, String username);

    /**
     * Called for /copy with the parsed body and the client IP.
     */
    protected abstract Response doCopy(CopyRequest request, String username);

    /**
     * Called for /move, with a body shaped like a copy request.
     */
    protected abstract Response doMove(CopyRequest request, String username);

    protected abstract Response doRename(RenameRequest request);



    /**********************************************************************************************/

    // Helper functions to determine the way to deliver files
    private boolean isJsonPreferred(String requestedTypeStr) {
        // Exact, case-sensitive match, so null, JSON or Json all count as not preferred.
        return requestedTypeStr != null && requestedTypeStr.equals("json");
    }

    private boolean isDownloadPreferred(String requestedTypeStr) {
        return requestedTypeStr != null && requestedTypeStr.equals("download");
    }

    private String getDisposition(String requestedTypeStr) {
        // Only "download" gives attachment; null or any other value gives inline, so browsers
        // display what they can.
        return isDownloadPreferred(requestedTypeStr) ? "attachment" : "inline";
    }

    protected final void setFileContentDisposition(Response response, String requestedTypeStr, String fileName) {
        // Example: prefer download and notes.txt give attachment; filename="notes.txt";
        // charset=UTF-8.
        response.addHeader(
                "Content-Disposition",
                getDisposition(requestedTypeStr) + "; filename=\"" + fileName + "\"; charset=UTF-8");
    }

    // Builds a JSON error response with the given status
    protected final Response getErrorResponse(Status status, String title, String details) {
        // title and details are passed to the ErrorResponse constructor, and Gson serializes it as
        // the JSON body.
        ErrorResponse error = new ErrorResponse(title, details);
        return Response.newFixedLengthResponse(status, "application/json", gson.toJson(error));
    }

    /**********************************************************************************************/

}

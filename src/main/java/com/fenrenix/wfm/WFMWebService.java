/*
 * Exposes the file server's operations as HTTP handlers. Each handler checks its request fields in
 * a fixed order and answers the first problem as a JSON ErrorResponse, whose title and description
 * mostly come from readBundle. Listing, directory creation, renaming and picking a free folder
 * name happen directly on the file system. Copy, move, delete, upload and zip download are built
 * as Tasks by taskFactory and handed to taskExecutor, which returns a task id. taskInformer looks
 * up task status by token and conflictResolver settles conflicts. Tree browsing gives directories
 * integer ids through two mappers, and getTree fills both mappers as it hands the ids out.
 */
package com.fenrenix.wfm;

import com.fenrenix.wfm.implementations.tasks.FileLocker;
import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.interfaces.environment.ServerConfigProvider;
import com.fenrenix.wfm.interfaces.resources.ResourceManager;
import com.fenrenix.wfm.interfaces.tasks.ConflictResolver;
import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.interfaces.tasks.TaskExecutor;
import com.fenrenix.wfm.interfaces.tasks.TaskInformer;
import com.fenrenix.wfm.interfaces.users.validators.UserAccessValidator;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;
import com.fenrenix.wfm.request.CopyRequest;
import com.fenrenix.wfm.request.DeleteRequest;
import com.fenrenix.wfm.request.DownloadRequest;
import com.fenrenix.wfm.request.MakeDirRequest;
import com.fenrenix.wfm.request.RenameRequest;
import com.fenrenix.wfm.request.TaskUpdateRequest;
import com.fenrenix.wfm.request.TreeRequest;
import com.fenrenix.wfm.response.TaskStatus;
import com.fenrenix.wfm.response.api.DownloadResponse;
import com.fenrenix.wfm.server.WFMServer;
import com.fenrenix.wfm.tasks.building.Task;
import com.fenrenix.wfm.tasks.building.TaskFactory;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.utils.LocaledReader;
import com.fenrenix.wfm.utils.SAFNotifier;
import com.fenrenix.wfm.utils.SharedSentences;
import com.fenrenix.wfm.webservice.IdToPathMapper;
import com.fenrenix.wfm.webservice.Mapper;
import com.fenrenix.wfm.webservice.NodeData;
import com.fenrenix.wfm.webservice.PathToIdMapper;
import com.fenrenix.wfm.webservice.api.response.DirContent;
import com.fenrenix.wfm.webservice.api.response.ErrorResponse;
import com.fenrenix.wfm.webservice.api.response.ui_tree_node.UiNode;
import com.fenrenix.wfm.webservice.api.response.uifile.UiFile;
import com.fenrenix.wfm.webservice.api.response.uifile.UiFileNameComparator;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.logging.Level;

import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Este modulo es una extension de la clase WFMServer, cuya tarea es hacer que las funciones del servidor puedan ser accedidas a través de peticiones HTTP.
 */
public class WFMWebService extends WFMServer {

    /**
     * One Gson instance serializes every JSON body in this class: errors, task statuses, listings,
     * tree nodes and download URLs.
     */
    private Gson gson = new Gson();
    /**
     * Handed to taskFactory in the constructor, so every task built here shares this one locker.
     */
    private Locker<File> locker = new FileLocker();
    private TaskExecutor taskExecutor;
    private TaskInformer taskInformer;
    private EnvironmentInformer environmentInformer;
    private ConflictResolver conflictResolver;
    /**
     * Turns an absolute directory path into the integer id sent to the tree client; getTree is the
     * only method here that uses it.
     */
    private Mapper<String, Integer> pathIdMapper;
    /**
     * Reverse of pathIdMapper. Every id issued by getTree is stored here at the same time, so a
     * later tree request can turn the id back into a path.
     */
    private Mapper<Integer, String> idToPathMapper;
    private SAFNotifier safNotifier;
    private TaskFactory taskFactory;

    /**
     * Passes the shared server dependencies to WFMServer, keeps the task collaborators, then
     * builds the mappers, the locale readers, the notifier wrapper and the task factory from them.
     */
    public WFMWebService(ServerConfigProvider serverConfig, UserAccessValidator userAccessValidator, UserAuthValidator authValidator, EnvironmentInformer environmentInformer, Notifier notifier, String initialDir, String rootPath, ResourceManager resourceManager, TaskExecutor taskExecutor, TaskInformer taskInformer, ConflictResolver conflictResolver) {
        super(serverConfig, userAccessValidator, authValidator, environmentInformer, notifier, initialDir, rootPath, resourceManager);
        this.taskExecutor = taskExecutor;
        this.taskInformer = taskInformer;
        this.environmentInformer = environmentInformer;
        this.conflictResolver = conflictResolver;

        pathIdMapper = new PathToIdMapper(null);
        idToPathMapper = new IdToPathMapper();

        // SharedSentences and LocaledReader get the environment informer through static setters,
        // so localized text read anywhere after this goes through this informer.
        SharedSentences.setLocaleReader(environmentInformer);
        LocaledReader.setLocaleReader(environmentInformer);
        this.safNotifier = new SAFNotifier(notifier, environmentInformer);
        // Built last because it needs both locker and safNotifier, which are set just above.
        this.taskFactory = new TaskFactory(locker, safNotifier);
    }

    /**
     * Checks run in this order: files not null, source path not null, source directory exists,
     * list not empty. So an empty list with a missing directory reports the missing directory,
     * with EXPECTATION_FAILED. A single non-directory entry with zip off gets a direct download
     * URL. Anything else is streamed as a zip built by a task. In both cases the client only gets
     * JSON with a URL, and the content is served later through downloadManager.
     */
    @Override
    protected Response download(DownloadRequest downloadRequest, String username) throws FileNotFoundException {
        ArrayList<String> files = downloadRequest.getFiles();
        if (files == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "files_null");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String srcPathStr = downloadRequest.getSrcPath();
        if (srcPathStr == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "src_path_null");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        File srcDir = new File(srcPathStr);
        if (!srcDir.exists()) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "src_doesnt_exist", srcPathStr);
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
        }

        if (files.size() == 0) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "files_empty");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        } else if (files.size() == 1 && !downloadRequest.isZip()) {
            File file = new File(srcDir, files.get(0));
            if (!file.isDirectory()) {
                String url = downloadManager.makeDownloadUrl(username, file);
                DownloadResponse downloadResponse = new DownloadResponse(url);
                return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(downloadResponse));
            }
        }
        // Every named entry must exist under the source directory before any zip task starts. The
        // first missing one gives EXPECTATION_FAILED naming that entry and the source path.
        for (String file : files) {
            File f = new File(srcDir, file);
            if (!f.exists()) {
                String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
                String description = readBundle("com.fenrenix.wfm.ApiResponses", "file_doesnt_exist", file, srcPathStr);
                ErrorResponse errorResponse = new ErrorResponse(title, description);
                return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
            }
        }
        // The zip task writes into this output end. The connected input end becomes the body of
        // the chunked response that the download URL serves.
        PipedOutputStream pipedOutputStream = new PipedOutputStream();
        Task zipTask = taskFactory.buildZipTask(files, srcDir, pipedOutputStream);
        PipedInputStream pipedInputStream = null;
        try {
            // The pipe is connected here, before the task is executed at 143, because writing to
            // an unconnected PipedOutputStream throws IOException.
            pipedInputStream = new PipedInputStream(pipedOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        taskExecutor.execute(zipTask, username);
        Response response = Response.newChunkedResponse(Status.OK, "application/zip", pipedInputStream);
        // The stored response is registered under a file name of "wfm-" plus the current epoch
        // milliseconds plus ".zip".
        String url = downloadManager.makeDownloadUrl(username, response, "wfm-" + Calendar.getInstance().getTimeInMillis() + ".zip");
        DownloadResponse downloadResponse = new DownloadResponse(url);
        return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(downloadResponse));
    }

    @Override
    protected Response getTasks(String token) {
        // Returns the running tasks for this token, serialized as a JSON array.
        TaskStatus[] tasks = taskInformer.runningTasks(token);
        return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(tasks));
    }

    /**
     * Builds one UiFile per child and six Integer index arrays. Each array starts as 0..n-1 and is
     * sorted by a comparator over dirFiles for name, size or date, in each direction. The client
     * can then show any order by walking an index array instead of re-sorting; with three
     * children, each array is some order of 0, 1 and 2 pointing into dirFiles.
     */
    @Override
    protected Response getDirContent(File dir) {
        NanoHTTPD.LOG.log(Level.INFO, "Getting directory content: " + dir.getAbsolutePath());
        File[] children = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // this method returns null, and makeDir and doRename pass that null straight back as their
        // own result.
        if (children == null) {
            NanoHTTPD.LOG.log(Level.WARNING, "Cannot get content of directory" + dir.getAbsolutePath());
            return null;
        }
        UiFile[] dirFiles = new UiFile[children.length];
        // These are Integer rather than int arrays because Arrays.sort with a Comparator only
        // accepts object arrays.
        Integer[] indexesByName = new Integer[children.length];
        Integer[] indexesByNameReversed = new Integer[children.length];
        Integer[] indexesBySize = new Integer[children.length];
        Integer[] indexesBySizeReversed = new Integer[children.length];
        Integer[] indexesByDate = new Integer[children.length];
        Integer[] indexesByDateReversed = new Integer[children.length];
        UiFile.UiFileFactory uiFileFactory = new UiFile.UiFileFactory();
        for (int i = 0; i < children.length; i++) {
            File child = children[i];
            UiFile uiFile;
            if (child.isDirectory()) {
                uiFile = uiFileFactory.buildDir(child);
            } else {
                uiFile = uiFileFactory.buildFile(child);
            }
            uiFile.roundToHighestUnit();
            dirFiles[i] = uiFile;
            indexesByName[i] = i;
            indexesByNameReversed[i] = i;
            indexesBySize[i] = i;
            indexesBySizeReversed[i] = i;
            indexesByDate[i] = i;
            indexesByDateReversed[i] = i;
        }
        Arrays.sort(indexesByName, new UiFileNameComparator(dirFiles));
        Arrays.sort(indexesByNameReversed, new UiFileNameComparator(dirFiles, false, UiFile.NAME));
        Arrays.sort(indexesBySize, new UiFileNameComparator(dirFiles, true, UiFile.SIZE));
        Arrays.sort(indexesBySizeReversed, new UiFileNameComparator(dirFiles, false, UiFile.SIZE));
        Arrays.sort(indexesByDate, new UiFileNameComparator(dirFiles, true, UiFile.DATE));
        Arrays.sort(indexesByDateReversed, new UiFileNameComparator(dirFiles, false, UiFile.DATE));
        DirContent content = new DirContent(dirFiles, indexesByName, indexesByNameReversed, indexesBySize, indexesBySizeReversed, indexesByDate, indexesByDateReversed);
        String json = gson.toJson(content);
        Response response = Response.newFixedLengthResponse(Status.OK, "application/json", json);
        // Vary: Accept tells HTTP caches that this response can differ by the request's Accept
        // header.
        response.addHeader("Vary", "Accept");
        return response;
    }

    /**
     * A first request returns the storage roots. Internal storage is always included; external
     * storage is added only when it is non-null. Roots get parent "#". A later request parses the
     * node id, maps it back to a path, checks that the path exists and is a readable directory,
     * and returns only its subdirectories as child nodes. Every path returned is registered in
     * both mappers, so the client can expand it next.
     */
    @Override
    protected Response getTree(TreeRequest treeRequest) {
        ArrayList<UiNode> nodes = new ArrayList<>();
        if (treeRequest.isFirst()) {
            String internalPath = environmentInformer.getInternalStorageDir().getAbsolutePath();
            Integer nodeId = pathIdMapper.map(internalPath);
            // The reverse entry is stored right after the id is made. Without it, expanding this
            // root later would fail with "Wrong id".
            idToPathMapper.set(nodeId, internalPath);
            nodes.add(new UiNode(nodeId.toString(), "Device Storage", "#", "/wfm/web/images/internal.png", new NodeData(internalPath)));
            File externalDir = environmentInformer.getExternalStorageDir();
            if (externalDir != null) {
                nodeId = pathIdMapper.map(externalDir.getAbsolutePath());
                idToPathMapper.set(nodeId, externalDir.getAbsolutePath());
                nodes.add(new UiNode(nodeId.toString(), "SD Memory Card", "#", "/wfm/web/images/external.png", new NodeData(externalDir.getAbsolutePath())));
            }
            return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(nodes));
        }
        // The method isn't 'first invocation'
        String id = treeRequest.getNodeId();
        if (id == null) {
            return getErrorResponse(Status.BAD_REQUEST, "Cannot handle tree request", "Path is null");
        }
        Integer dir_id;
        try {
            // Example: nodeId "abc" throws NumberFormatException and gets 400 "Id should be an
            // integer"; "7" parses and moves on to the path lookup.
            dir_id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return getErrorResponse(Status.BAD_REQUEST, "Cannot handle tree request", "Id should be an integer");
        }
        // A null path means the id was never stored in idToPathMapper by a tree response.
        String path = idToPathMapper.map(dir_id);
        if (path == null) {
            return getErrorResponse(Status.BAD_REQUEST, "Wrong id", "Such node doesn't exist");
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return getErrorResponse(Status.PRECONDITION_FAILED, dir.getAbsolutePath() + " doesn't exist", null);
        }
        if (!dir.isDirectory()) {
            return getErrorResponse(Status.PRECONDITION_FAILED, "Cannot handle tree request", dir.getAbsolutePath() + " is a file, not a directory");
        }
        File[] children = dir.listFiles();
        if (children == null) {
            // listFiles gave null even though the path was checked to be an existing directory, so
            // the contents could not be read.
            return getErrorResponse(Status.INTERNAL_ERROR, "Cannot read the contents of the " + dir.getAbsolutePath() + " directory", "Root access needed");
        }
        for (File child : children) {
            // Plain files are skipped, so the tree only ever shows directories.
            if (child.isDirectory()) {
                Integer childId = pathIdMapper.map(child.getAbsolutePath());
                idToPathMapper.set(childId, child.getAbsolutePath());
                // child.getParent() is the path string this directory was built from, so the
                // parent id comes from mapping the requested path again.
                nodes.add(new UiNode(childId.toString(), child.getName(), pathIdMapper.map(child.getParent()).toString()));
            }
        }
        return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(nodes));
    }

    /**
     * The uploaded file already sits in some directory. It is moved into destinationDir by a move
     * task, and the task id is returned. If destinationDir does not exist, the method returns null
     * and no task is built.
     */
    @Override
    protected Response fileUpload(File file, File destinationDir, String username) {
        log(500, null, null, "API: ", "Upload");
        log(500, null, null, "Upload. ", "Destdir: ", destinationDir.getAbsolutePath());
        log(500, null, null, "Upload. ", "File: " + file.getAbsolutePath());
        if (!destinationDir.exists()) {
            return null;
        }
        ArrayList<String> files = new ArrayList<>();
        files.add(file.getName());
        // Move tasks take names relative to a source directory, so the single file is wrapped in a
        // list and its own parent is used as the source.
        Task moveTask = taskFactory.buildMoveTask(files, destinationDir, file.getParentFile());
        int taskId = taskExecutor.execute(moveTask, username);
        // The JSON is built by string concatenation, and the id is quoted. For example, task id 12
        // gives { "taskId": "12" }.
        return Response.newFixedLengthResponse(Status.OK, "application/json", "{ \"taskId\": \"" + taskId + "\" }");
    }

    @Override
    protected Response getTaskInfo(String token, int taskId) {
        // A null status means the informer knows no task with this id for this token. That gives
        // 404 with the id in the description.
        TaskStatus task = taskInformer.informAbout(taskId, token);
        if (task == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "task_doesnt_exist", Integer.toString(taskId));
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(errorResponse));
        }
        return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(task));
    }

    @Override
    protected Response updateTask(TaskUpdateRequest updateRequest, String token, int taskId) {
        // Checks run in order: the task is known for the token, it is currently in conflict, there
        // is a body, there is an action, and the action names a Conflict.Action constant. Only
        // then does conflictResolver get the token, id, action and the request's data. Success
        // returns 200 with an empty body and an empty MIME type.
        TaskStatus taskStatus = taskInformer.informAbout(taskId, token);
        if (taskStatus == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "task_doesnt_exist", Integer.toString(taskId));
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(errorResponse));
        }
        if (!taskStatus.hasConflict()) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "not_in_conflict");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        if (updateRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String strAction = updateRequest.getAction();
        if (strAction == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "action_null");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        Conflict.Action action;
        try {
            // valueOf needs the exact constant name and is case-sensitive. Any other text throws
            // IllegalArgumentException and gets a 400.
            action = Conflict.Action.valueOf(strAction);
        } catch (IllegalArgumentException ex) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "action_doesnt_exist");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        conflictResolver.resolve(token, taskId, action, updateRequest.getData());
        return Response.newFixedLengthResponse(Status.OK, "", "");
    }

    @Override
    protected Response doCopy(CopyRequest copyRequest, String username) {
        if (copyRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String root = copyRequest.getSrcPath();
        ArrayList<String> files = copyRequest.getFiles();
        // Each listed entry must exist under the source path. For "docs/y.txt" the error shows
        // "y.txt", because getName drops the directory part, together with the root.
        for (String file :
                files) {
            File f = new File(root, file);
            if (!f.exists()) {
                String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
                String description = readBundle("com.fenrenix.wfm.ApiResponses", "file_doesnt_exist", f.getName(), root);
                ErrorResponse errorResponse = new ErrorResponse(title, description);
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", gson.toJson(errorResponse));
            }
        }
        // A copy task is built from the names, the destination directory and the source directory,
        // and only its id goes back to the client.
        Task copyTask = taskFactory.buildCopyTask(files, new File(copyRequest.getDestPath()), new File(root));
        int taskId = taskExecutor.execute(copyTask, username);
        return Response.newFixedLengthResponse(Status.OK, "application/json", "{ \"taskId\": \"" + taskId + "\" }");
    }

    @Override
    protected Response doMove(CopyRequest moveRequest, String username) {
        if (moveRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String root = moveRequest.getSrcPath();
        ArrayList<String> files = moveRequest.getFiles();
        // This is the same existence check as doCopy, but a missing entry returns null instead of
        // a JSON error.
        for (String file :
                files) {
            File f = new File(root, file);
            if (!f.exists()) {
                return null;
            }
        }
        Task moveTask = taskFactory.buildMoveTask(files, new File(moveRequest.getDestPath()), new File(root));
        int taskId = taskExecutor.execute(moveTask, username);
        return Response.newFixedLengthResponse(Status.OK, "application/json", "{ \"taskId\": \"" + taskId + "\" }");
    }

    @Override
    protected Response doDelete(DeleteRequest deleteRequest, String username) {
        if (deleteRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        // A missing file list or source path returns null. Unlike copy and move, no existence
        // check is done here before the delete task is built.
        if (deleteRequest.getFileNames() == null) {
            return null;
        }
        if (deleteRequest.getSrcPath() == null) {
            return null;
        }
        Task deleteTask = taskFactory.buildDeleteTask(deleteRequest.getFileNames(), new File(deleteRequest.getSrcPath()));
        int taskId = taskExecutor.execute(deleteTask, username);
        return Response.newFixedLengthResponse(Status.OK, "application/json", "{ \"taskId\": \"" + taskId + "\" }");
    }

    @Override
    protected Response makeDir(MakeDirRequest makeDirRequest, File parentDir) {
        if (makeDirRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        if (!parentDir.exists()) {
            return getErrorResponse(Status.NOT_FOUND, parentDir.getAbsolutePath() + " doesn't exist", null);
        }
        String name = makeDirRequest.getDirName();
        // Rejecting '/' keeps the new entry directly inside parentDir. For example, "a/b" gets 400
        // with bad_name.
        if (name.contains("/")) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "dir_not_created");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "bad_name", name);
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        File dir = new File(parentDir, name);
        if (dir.exists()) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "dir_not_created", name);
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "dir_exists", name);
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
        }
        // Because the parent exists and the name has no '/', mkdirs here creates just the one new
        // directory. A false result means it was not created.
        if (!dir.mkdirs()) {
            return getErrorResponse(Status.INTERNAL_ERROR, "Cannot create dir with name " + dir.getName(), null);
        }
        return getDirContent(parentDir);
    }

    @Override
    protected Response getVacantDirName(String parent) {
        File parentDir = new File(parent);
        if (!parentDir.exists()) {
            return getErrorResponse(Status.EXPECTATION_FAILED, "Current directory " + parentDir.getAbsolutePath() + " doesn't exist. Refresh the page", null);
        }
        String nameFormat = "New folder" + " (%d)";
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        File file = new File(parentDir, "New folder");
        int i = 1;
        while (file.exists()) {
            // The Formatter appends to sb, so the builder is cleared before each attempt.
            // Otherwise the numbered names would pile up in one string.
            sb.setLength(0);
            formatter.format(nameFormat, i);
            file = new File(parentDir, sb.toString());
            i++;
        }

        // The name goes into the JSON by string concatenation, without escaping.
        return Response.newFixedLengthResponse(Status.OK, "application/json", "{ \"name\": \"" + file.getName() + "\"}");
    }

    @Override
    protected Response doRename(RenameRequest renameRequest) {
        if (renameRequest == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "null_post");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String path = renameRequest.getPath();
        if (path == null) {
            String title = readBundle("com.fenrenix.wfm.SharedSentences", "bad_request");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "path_null");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        String name = renameRequest.getName();
        if (name == null) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "null_name");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
        }
        String fileName = renameRequest.getFileName();
        if (fileName == null) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "files_null");
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        if (name.contains("/")) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            String description = readBundle("com.fenrenix.wfm.ApiResponses", "bad_name", name);
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, "application/json", gson.toJson(errorResponse));
        }
        File file = new File(path, fileName);
        if (!file.exists()) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "file_doesnt_exist", file.getAbsolutePath());
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
        }
        File destDir = file.getParentFile();
        File destFile = new File(destDir, name);
        // isDirectory is false for a missing path, so a missing target counts as the same kind as
        // a file. The exists check below then lets it through.
        boolean sameKind = (file.isDirectory() && destFile.isDirectory()) ||
                (!file.isDirectory() && !destFile.isDirectory());
        // The rename is refused only when the target exists and is the same kind as the source.
        // Example: renaming file "a.txt" to "b" when "b" is an existing directory gives sameKind
        // false, so no error is returned here and renameTo is tried.
        if (destFile.exists() && sameKind) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            String description = readBundle("com.fenrenix.wfm.SharedSentences", "file_exists", name, destDir.getAbsolutePath());
            ErrorResponse errorResponse = new ErrorResponse(title, description);
            return Response.newFixedLengthResponse(Status.EXPECTATION_FAILED, "application/json", gson.toJson(errorResponse));
        }
        if (!file.renameTo(destFile)) {
            String title = readBundle("com.fenrenix.wfm.ApiResponses", "cant_rename");
            ErrorResponse errorResponse = new ErrorResponse(title, null);
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", gson.toJson(errorResponse));
        }
        // file still points to the old path, but its parent is destDir, so the listing shows the
        // entry under its new name.
        return getDirContent(file.getParentFile());
    }

    @Override
    protected Response cancelTask(String token, int taskId) {
        // A task unknown for this token gets 404 with inline JSON naming the id. Otherwise the
        // executor is asked to stop it and an empty text/plain 200 is returned.
        TaskStatus task = taskInformer.informAbout(taskId, token);
        if (task == null) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", "{ \"error\": \"task " + taskId + " doesn't exist\"}");
        }
        taskExecutor.stop(taskId, token);
        return Response.newFixedLengthResponse(Status.OK, "text/plain", "");
    }
}

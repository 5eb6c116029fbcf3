/*
 * Exercises the file manager's task engine end to end in a Robolectric run. Each test starts the
 * app on a free port, creates temporary src and dest folders, and builds a TaskFactory that shares
 * this class's FileLocker. The API tests post jobs as JSON, read the taskId back, and poll GET
 * /wfm/api/v1/tasks/N or the task list until a predicate on the progress object holds. They then
 * compare directory trees or zip contents as sorted maps from path to Base64. The rule tests build
 * tasks straight from the factory and run them inline or on their own thread, steering conflicts
 * with resolve and cancel while polling getProgress. Every wait is bounded by poll's 10 second
 * deadline, so a task that never reaches the expected state fails the test rather than hanging it.
 */
package com.fenrenix.wfm.tasks;

import com.fenrenix.app.AppLauncher;
import com.fenrenix.app.androidservice.MainService;
import com.fenrenix.wfm.Http;
import com.fenrenix.wfm.implementations.tasks.FileLocker;
import com.fenrenix.wfm.tasks.building.Task;
import com.fenrenix.wfm.tasks.building.TaskFactory;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.utils.SAFNotifier;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The task engine (W4, W5, W8-W10, W12): jobs through the HTTP API, then the rules of progress and conflicts. */
@RunWith(RobolectricTestRunner.class)
public class TaskEngineTest {

    /**
     * A fresh temporary root for each test, so src, dest and the extra folders never carry files
     * from one test into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serializes request bodies, and turns TaskProgress objects into JsonObjects so that
     * in-process tasks are read through the same field names as the API replies.
     */
    private final Gson gson = new Gson();
    private AppLauncher app;
    private Http http;
    private File src, dest;
    /**
     * The same instance goes into factory, so a file locked here is seen as held by another task
     * when the factory's tasks reach it.
     */
    private FileLocker locker = new FileLocker();
    /**
     * Built in setUp because its SAFNotifier needs the running MainService.
     */
    private TaskFactory factory;

    @Before
    public void setUp() throws IOException {
        // A free port is found first so that the server and the Http client agree on it.
        int port = Http.freePort();
        app = new AppLauncher().start(port, null, false);
        http = new Http(port);
        src = tmp.newFolder("src");
        dest = tmp.newFolder("dest");
        // The upload test expects files without a path to land in src, the folder passed here.
        http.on(src.getAbsolutePath());
        MainService service = app.service.get();
        factory = new TaskFactory(locker, new SAFNotifier(service, service));
    }

    @After
    public void tearDown() {
        // Takes the activity down in lifecycle order, pause then stop then destroy, and only then
        // destroys the service.
        app.activity.pause().stop().destroy();
        app.service.destroy();
    }

    // ---- jobs through the API ----

    @Test
    public void copyCopiesTreesByteForByteAndIsReportedDoneOnce() throws Exception {
        // The poll ends on the first status that shows done, and the very next GET returns 404, so
        // a finished task is reported and then dropped. Comparing src again after the copy checks
        // that the source was left untouched.
        makeTree(src);
        Map<String, String> before = tree(src, "t", "f.txt");
        int id = post("copy", "srcPath", src.getPath(), "destPath", dest.getPath(), "files", List.of("t", "f.txt"));
        await(id, this::done);
        assertEquals(404, http.get("/wfm/api/v1/tasks/" + id).status);
        assertEquals(before, tree(dest, "t", "f.txt"));
        assertEquals(before, tree(src, "t", "f.txt"));
    }

    /**
     * Afterwards src must be empty and dest/m must hold both the old and the new file, so moving
     * into an existing folder merges into it and keeps what was there.
     */
    @Test
    public void moveRenamesOrElseCopiesAndDeletes() throws Exception {
        makeTree(src);
        Map<String, String> before = tree(src, "t", "f.txt");
        write(src, "m/new.txt", "moved in".getBytes(StandardCharsets.UTF_8));
        write(dest, "m/old.txt", "was there".getBytes(StandardCharsets.UTF_8));
        // dest/m exists and is not empty: renameTo fails for m, so m goes by copy + delete
        int id = post("move", "srcPath", src.getPath(), "destPath", dest.getPath(), "files", List.of("t", "f.txt", "m"));
        await(id, this::done);
        assertArrayEquals(new String[0], src.list());
        assertEquals(before, tree(dest, "t", "f.txt"));
        assertEquals("moved in", read(new File(dest, "m/new.txt")));
        assertEquals("was there", read(new File(dest, "m/old.txt")));
    }

    /**
     * The key here is fileNames, not files. The whole t tree goes, including its empty folder e,
     * and keep.txt, which was not listed, is the only entry left.
     */
    @Test
    public void deleteRemovesFilesAndWholeTrees() throws Exception {
        makeTree(src);
        write(src, "keep.txt", "stays".getBytes(StandardCharsets.UTF_8));
        int id = post("delete", "srcPath", src.getPath(), "fileNames", List.of("t", "f.txt"));
        await(id, this::done);
        assertArrayEquals(new String[]{"keep.txt"}, src.list());
    }

    /**
     * The URL from the download call is fetched as a second request. Its zip must hold every
     * folder and file of t plus f.txt, with folders compared as "/".
     */
    @Test
    public void downloadOfSeveralFilesIsAZip() throws Exception {
        makeTree(src);
        String url = download(List.of("t", "f.txt"));
        Http.Reply zip = http.get(url);
        assertEquals(200, zip.status);
        assertEquals(tree(src, "t", "f.txt"), unzip(zip.body));
    }

    /**
     * The name carries System.nanoTime() to keep it unique. The reply must carry a taskId, and
     * that task must finish before the bytes are compared.
     */
    @Test
    public void uploadedFileLandsInTheRefererDirectory() throws Exception {
        byte[] data = random(30000);
        String name = "upload-" + System.nanoTime() + ".bin";
        Http.Reply reply = http.upload("/wfm/api/v1/file_upload", name, data);
        assertEquals(reply.text(), 200, reply.status);
        await(JsonParser.parseString(reply.text()).getAsJsonObject().get("taskId").getAsInt(), this::done);
        assertArrayEquals(data, Files.readAllBytes(new File(src, name).toPath()));
    }

    @Test
    public void tasksAreListedWithProgressAndCancelled() throws Exception {
        write(src, "f.txt", "copied".getBytes(StandardCharsets.UTF_8));
        byte[] big = random(65536);
        write(src, "big.bin", big);
        write(src, "small.txt", "never zipped".getBytes(StandardCharsets.UTF_8));
        int copy = post("copy", "srcPath", src.getPath(), "destPath", dest.getPath(), "files", List.of("f.txt"));
        // nobody reads the zip yet: the zip task blocks in big.bin, running and not in conflict
        String url = download(List.of("big.bin", "small.txt"));

        // the finished copy is listed (once) next to the running zip, even when it is not the last one
        JsonArray list = poll(this::tasks, l -> find(l, copy) != null && done(find(l, copy)));
        // At the moment the copy is first seen done, both tasks are listed: the finished copy and
        // the running zip.
        assertEquals(2, list.size());
        assertEquals("copied", read(new File(dest, "f.txt")));
        // The second poll waits for the copy to drop out of the list and for the zip to count its
        // two files. While it is blocked, ready stays 0.
        list = poll(this::tasks, l -> l.size() == 1 && progress(l.get(0)).get("total").getAsInt() == 2);
        JsonObject zip = list.get(0).getAsJsonObject();
        assertEquals(0, progress(zip).get("ready").getAsInt());
        assertFalse(progress(zip).get("hasConflict").getAsBoolean());

        int id = zip.get("id").getAsInt();
        // SKIP is refused for a task that is not in a conflict: the server answers 400 with a
        // message that says so.
        Http.Reply update = http.post("/wfm/api/v1/tasks/" + id, "{\"action\":\"SKIP\"}");
        assertEquals(400, update.status);
        assertTrue(update.text(), update.text().contains("not in conflict"));

        // DELETE takes the task away at once: the next GET is 404 and the list is empty.
        assertEquals(200, http.delete("/wfm/api/v1/tasks/" + id).status);
        assertEquals(404, http.get("/wfm/api/v1/tasks/" + id).status);
        assertEquals(0, tasks().size());
        // the cancelled zip ends inside big.bin and never reaches small.txt
        Map<String, String> entries = unzip(http.get(url).body);
        assertEquals(List.of("big.bin"), new ArrayList<>(entries.keySet()));
        // The decoded entry is shorter than the 65536 bytes written, so the zip stopped partway
        // through big.bin.
        assertTrue(Base64.getDecoder().decode(entries.get("big.bin")).length < big.length);
    }

    @Test
    public void conflictsAreShownAndResolvedThroughTheApi() throws Exception {
        makeTree(src);
        // before records t so that the SKIP step can show the locked tree unchanged.
        Map<String, String> before = tree(src, "t");
        File keep = write(src, "keep.txt", "deleted".getBytes(StandardCharsets.UTF_8));
        File blocker = write(src, "blocker", "a file, not a folder".getBytes(StandardCharsets.UTF_8));
        String t = new File(src, "t").getPath();

        // copying into a "folder" that is a file: the task waits in a conflict, holding its lock on t
        int stuck = post("copy", "srcPath", src.getPath(), "destPath", blocker.getPath(), "files", List.of("t"));
        // A "saf" conflict offers exactly four actions, in the fixed order RETRY, SKIP, SKIP_ALL,
        // CANCEL.
        JsonObject progress = progress(await(stuck, this::conflict));
        assertEquals("saf", progress.get("conflictType").getAsString());
        assertEquals("[\"RETRY\",\"SKIP\",\"SKIP_ALL\",\"CANCEL\"]", progress.getAsJsonObject("dialog").get("actions").toString());

        // SKIP: the locked tree is left, the rest is done
        int skip = post("delete", "srcPath", src.getPath(), "fileNames", List.of("t", "keep.txt"));
        progress = progress(await(skip, this::conflict));
        // The delete reaches t while the stuck copy still holds its lock, so the conflict is of
        // type lock and its text names the path of t.
        assertEquals("lock", progress.get("conflictType").getAsString());
        assertTrue(progress.getAsJsonObject("dialog").get("text").getAsString().contains(t));
        // SKIP drops only t and lets the delete go on to keep.txt.
        resolve(skip, "SKIP");
        await(skip, this::done);
        assertFalse(keep.exists());
        assertEquals(before, tree(src, "t"));

        // CANCEL stops the stuck copy (its lock goes), then RETRY lets the waiting delete go on
        int retry = post("delete", "srcPath", src.getPath(), "fileNames", List.of("t"));
        await(retry, this::conflict);
        resolve(stuck, "CANCEL");
        // The stuck copy is polled until it reads CANCELLING. The RETRY that follows depends on
        // its lock on t being gone by then.
        await(stuck, s -> s.get("status").getAsString().equals("CANCELLING"));
        resolve(retry, "RETRY");
        await(retry, this::done);
        assertFalse(new File(t).exists());
        // blocker is still a plain file afterwards, so the cancelled copy never turned it into a
        // folder.
        assertTrue(blocker.isFile());

        // a move whose copy of k1.txt is stuck (a folder stands in its place): CANCEL or DELETE ends the
        // whole move, and k2.txt stays where it is
        File from = tmp.newFolder(), to = tmp.newFolder();
        write(from, "k1.txt", "1".getBytes(StandardCharsets.UTF_8));
        File k2 = write(from, "k2.txt", "2".getBytes(StandardCharsets.UTF_8));
        write(to, "k1.txt/in", "a folder".getBytes(StandardCharsets.UTF_8));
        // to already holds k1.txt as a folder with a file inside, so the move stops in a conflict
        // on k1.txt before it reaches k2.txt.
        int move = post("move", "srcPath", from.getPath(), "destPath", to.getPath(), "files", List.of("k1.txt", "k2.txt"));
        await(move, this::conflict);
        resolve(move, "CANCEL");
        await(move, s -> s.get("status").getAsString().equals("CANCELLING"));
        assertTrue(k2.exists());
        // Arguments are names, destination, source, as in buildCopyTask(names, dest, src). So this
        // task moves k1.txt and k2.txt from from into to, the same job as the posted move, and
        // hits the same conflict.
        Task deleted = factory.buildMoveTask(names("k1.txt", "k2.txt"), to, from); // what DELETE tasks/N does
        // Runs on its own thread because the task blocks in the conflict until the test cancels
        // it.
        Thread thread = start(deleted);
        awaitConflict(deleted);
        // cancel() is called directly while the task waits, with no Conflict.Action. The thread
        // must still end within 10 seconds and leave k2.txt in place.
        deleted.cancel();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(k2.exists());
    }

    // ---- rules, on tasks built by the server's TaskFactory and run directly ----

    @Test
    public void progressCountsEachDirectoryAsOneEntryUntilDone() throws Exception {
        // The tree has 6 entries: t, t/d, t/d/e, t/a.txt, t/d/b.bin and f.txt. Every task below
        // must therefore report a total of 6, with each folder counted once.
        makeTree(src); // 3 directories and 3 files
        File moved = tmp.newFolder("moved");
        ArrayList<String> names = names("t", "f.txt");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The four tasks form a chain and must run in this order. The copy fills dest, the zip
        // reads src, the move empties dest into moved, and the delete empties moved.
        Task[] tasks = {factory.buildCopyTask(names, dest, src), factory.buildZipTask(names, src, zip),
                factory.buildMoveTask(names, moved, dest), factory.buildDeleteTask(names, moved)};
        for (Task task : tasks) {
            // a task handed to the executor may be polled before it starts: 0 %, as valid JSON
            assertEquals(0, progress(task).get("totalDonePercentage").getAsDouble(), 0);
            // run() is called on the test thread, so progress is read only after the task has
            // returned.
            task.run();
            JsonObject progress = progress(task);
            assertEquals(task.getClass().getSimpleName(), 6, progress.get("total").getAsInt());
            assertEquals(6, progress.get("ready").getAsInt());
            assertEquals(100, progress.get("totalDonePercentage").getAsDouble(), 0);
            assertTrue(task.getProgress().isDone());
        }
        // The zip must match src, and both dest and moved must end up empty.
        assertEquals(tree(src, "t", "f.txt"), unzip(zip.toByteArray()));
        assertArrayEquals(new String[0], dest.list());
        assertArrayEquals(new String[0], moved.list());
    }

    @Test
    public void aLockedFileHoldsTheTaskInALockConflictUntilRetried() throws Exception {
        File file = write(src, "f.txt", "locked".getBytes(StandardCharsets.UTF_8));
        locker.lock(file); // this thread stands for another task's
        // Built by factory, so it checks the same locker that holds f.txt.
        Task copy = factory.buildCopyTask(names("f.txt"), dest, src);
        Thread thread = start(copy);
        JsonObject progress = progress(awaitConflict(copy));
        assertEquals("lock", progress.get("conflictType").getAsString());
        JsonObject dialog = progress.getAsJsonObject("dialog");
        assertEquals("File is in use", dialog.get("title").getAsString());
        assertTrue(dialog.get("text").getAsString().contains(file.getPath()));
        // A lock conflict offers every Conflict.Action, unlike the four offered by a "saf"
        // conflict.
        assertEquals(Conflict.Action.values().length, dialog.getAsJsonArray("actions").size());

        copy.resolve(Conflict.Action.RETRY, null); // still locked: asked again
        awaitConflict(copy);
        // Nothing was copied while the file was still locked.
        assertFalse(new File(dest, "f.txt").exists());
        locker.unlock(file);
        // Once the file is unlocked, the second RETRY lets the copy go on. The thread ends,
        // progress is done and the content matches.
        copy.resolve(Conflict.Action.RETRY, null);
        thread.join(10000);
        assertTrue(copy.getProgress().isDone());
        assertEquals("locked", read(new File(dest, "f.txt")));
    }

    @Test
    public void skipSkipAllAndCancelDecideWhatTheTaskDoesNext() throws Exception {
        // Each of a, b and c holds its own name as content. a and b are then locked, and c stays
        // free.
        for (String name : new String[]{"a", "b", "c"}) {
            write(src, name, name.getBytes(StandardCharsets.UTF_8));
        }
        locker.lock(new File(src, "a"));
        locker.lock(new File(src, "b"));

        // SKIP leaves that file, asks again for the next one, copies the rest and reaches done
        File skipped = tmp.newFolder();
        // Copying a, b and c raises two conflicts in turn, one for a and one for b. Each SKIP
        // answers one of them.
        Task skip = factory.buildCopyTask(names("a", "b", "c"), skipped, src);
        Thread thread = start(skip);
        awaitConflict(skip);
        skip.resolve(Conflict.Action.SKIP, null);
        awaitConflict(skip);
        skip.resolve(Conflict.Action.SKIP, null);
        thread.join(10000);
        assertTrue(skip.getProgress().isDone());
        assertArrayEquals(new String[]{"c"}, skipped.list());

        // SKIP_ALL does not ask again
        File skippedAll = tmp.newFolder();
        Task skipAll = factory.buildCopyTask(names("a", "b", "c"), skippedAll, src);
        thread = start(skipAll);
        awaitConflict(skipAll);
        // A single SKIP_ALL also covers b, so the thread ends without a second conflict.
        skipAll.resolve(Conflict.Action.SKIP_ALL, null);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(skipAll.getProgress().isDone());
        assertArrayEquals(new String[]{"c"}, skippedAll.list());

        // CANCEL stops the task there
        File cancelled = tmp.newFolder();
        // The order c, a, b lets c be copied before the conflict on a. CANCEL then leaves exactly
        // c, isCancelled true and progress not done.
        Task cancel = factory.buildCopyTask(names("c", "a", "b"), cancelled, src);
        thread = start(cancel);
        awaitConflict(cancel);
        cancel.resolve(Conflict.Action.CANCEL, null);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(cancel.isCancelled());
        assertFalse(cancel.getProgress().isDone());
        assertArrayEquals(new String[]{"c"}, cancelled.list());
    }

    @Test
    public void aFailingEntryOrInstructionEndsTheTaskCancelled() throws Exception {
        write(src, "f.txt", "zipped once".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Task twice = factory.buildZipTask(names("f.txt", "f.txt"), src, zip); // the second entry can't be put
        // The task ends cancelled, yet the bytes written so far still unzip to a single f.txt
        // entry.
        twice.run();
        assertTrue(twice.isCancelled());
        assertEquals(tree(src, "f.txt"), unzip(zip.toByteArray()));

        // A FileLocker whose lock throws on every call. It shows that an exception in the engine's
        // own steps also ends the task cancelled.
        FileLocker broken = new FileLocker() {
            @Override
            public void lock(File path) {
                throw new IllegalStateException("fails on every call");
            }
        };
        MainService service = app.service.get();
        // A separate factory is needed so that the copy uses the broken locker. dest stays empty
        // because the failure comes before anything is written.
        Task copy = new TaskFactory(broken, new SAFNotifier(service, service)).buildCopyTask(names("f.txt"), dest, src);
        Thread thread = start(copy);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(copy.isCancelled());
        assertArrayEquals(new String[0], dest.list());
    }

    // ---- helpers ----

    /** t/a.txt, t/d/b.bin, t/d/e/ (empty) and f.txt */
    private void makeTree(File dir) throws IOException {
        write(dir, "t/a.txt", "text".getBytes(StandardCharsets.UTF_8));
        write(dir, "t/d/b.bin", random(20000));
        // mkdirs returns false if e already exists, so the assert also ensures the folder is new.
        // f.txt has zero bytes, so every task also handles an empty file.
        assertTrue(new File(dir, "t/d/e").mkdirs());
        write(dir, "f.txt", new byte[0]);
    }

    private static File write(File dir, String path, byte[] data) throws IOException {
        File file = new File(dir, path);
        // Missing parent folders are created first, so a path such as "t/d/b.bin" or "k1.txt/in"
        // works in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes repeatable: two calls with 20000 give the
        // same array.
        new Random(size).nextBytes(data);
        return data;
    }

    private static ArrayList<String> names(String... names) {
        // A mutable ArrayList, the type the factory methods take.
        return new ArrayList<>(Arrays.asList(names));
    }

    /** Relative path -> content (Base64), "/" for a directory. */
    private static Map<String, String> tree(File dir, String... names) throws IOException {
        // The TreeMap keeps keys sorted, so two maps compare equal whatever order the walk took.
        // Files.walk includes the named root itself, so tree(src, "t", "f.txt") yields 6 keys,
        // with t mapped to "/". Keys are relative to dir, so trees under src and dest compare
        // directly.
        Map<String, String> map = new TreeMap<>();
        for (String name : names) {
            try (Stream<Path> paths = Files.walk(new File(dir, name).toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    map.put(dir.toPath().relativize(path).toString(), Files.isDirectory(path) ? "/"
                            : Base64.getEncoder().encodeToString(Files.readAllBytes(path)));
                }
            }
        }
        return map;
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> map = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // A trailing "/" is stripped from folder entries, so "t/d/e/" matches the key tree
                // gives for that folder. readAllBytes reads only the current entry.
                map.put(entry.getName().replaceAll("/$", ""), entry.isDirectory() ? "/"
                        : Base64.getEncoder().encodeToString(in.readAllBytes()));
            }
        }
        return map;
    }

    private int post(String api, Object... keyValues) throws IOException {
        return json(api, keyValues).get("taskId").getAsInt();
    }

    private String download(List<String> files) throws IOException {
        return json("download", "srcPath", src.getPath(), "files", files).get("url").getAsString();
    }

    private JsonObject json(String api, Object... keyValues) throws IOException {
        Map<String, Object> body = new HashMap<>();
        // Arguments are read as pairs: index 0 with 1, 2 with 3, and so on. Values may be strings
        // or lists, and Gson writes lists as JSON arrays.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        Http.Reply reply = http.post("/wfm/api/v1/" + api, gson.toJson(body));
        // Any status other than 200 fails the test with the reply body as the message.
        assertEquals(reply.text(), 200, reply.status);
        return JsonParser.parseString(reply.text()).getAsJsonObject();
    }

    private void resolve(int id, String action) throws IOException {
        // The action name is placed into the JSON as it is, so it must be a plain name such as
        // SKIP or CANCEL.
        Http.Reply reply = http.post("/wfm/api/v1/tasks/" + id, "{\"action\":\"" + action + "\"}");
        assertEquals(reply.text(), 200, reply.status);
    }

    private JsonArray tasks() throws IOException {
        Http.Reply reply = http.get("/wfm/api/v1/tasks");
        assertEquals(reply.text(), 200, reply.status);
        return JsonParser.parseString(reply.text()).getAsJsonArray();
    }

    /**
     * Returns null when no listed task has the id, and callers check for that before reading the
     * task.
     */
    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement task : list) {
            if (task.getAsJsonObject().get("id").getAsInt() == id) {
                return task.getAsJsonObject();
            }
        }
        return null;
    }

    /** Polls GET /wfm/api/v1/tasks/N until the TaskStatus matches. */
    private JsonObject await(int id, Predicate<JsonObject> until) throws Exception {
        return poll(() -> {
            Http.Reply reply = http.get("/wfm/api/v1/tasks/" + id);
            // Each probe asserts 200, so a task that disappears with 404 before the predicate
            // holds fails the test instead of being polled again.
            assertEquals(reply.text(), 200, reply.status);
            return JsonParser.parseString(reply.text()).getAsJsonObject();
        }, until);
    }

    private TaskProgress awaitConflict(Task task) throws Exception {
        // Polls the task object in memory, not the API.
        return poll(task::getProgress, TaskProgress::hasConflict);
    }

    private static <T> T poll(Callable<T> probe, Predicate<T> until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The probe runs once before any deadline check, so a value that already matches returns
        // at once. Otherwise it retries every 50 ms for up to 10 seconds, about 200 probes, and
        // then fails with the last value seen.
        T value = probe.call();
        while (!until.test(value)) {
            assertTrue("timed out, last: " + value, System.currentTimeMillis() < end);
            Thread.sleep(50);
            value = probe.call();
        }
        return value;
    }

    private static JsonObject progress(JsonElement status) {
        return status.getAsJsonObject().getAsJsonObject("progress");
    }

    private JsonObject progress(TaskProgress progress) {
        return gson.toJsonTree(progress).getAsJsonObject();
    }

    private JsonObject progress(Task task) {
        return progress(task.getProgress());
    }

    private boolean done(JsonObject status) {
        JsonObject progress = progress(status);
        // Both are required: ready equal to total, and a percentage of exactly 100.
        return progress.get("ready").getAsInt() == progress.get("total").getAsInt()
                && progress.get("totalDonePercentage").getAsDouble() == 100;
    }

    private boolean conflict(JsonObject status) {
        return progress(status).get("hasConflict").getAsBoolean();
    }

    private static Thread start(Task task) {
        // On its own thread, a task can block in a conflict while the test thread resolves it.
        // Callers join with a 10 second timeout and then check isAlive.
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }
}

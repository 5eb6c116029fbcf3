package com.fenrenix.wfm;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.fenrenix.app.AppLauncher;
import com.fenrenix.app.androidservice.MainService;
import com.fenrenix.app.androidservice.settings.UserAccessConfigurator;
import com.fenrenix.wfm.interfaces.listener.LogListener;
import com.fenrenix.wfm.server.servlet.security_layer.SecureServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web jobs W1-W3, W4 (one file), W6, W7, W11, W13-W15 over real HTTP against the started app. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppLauncher app;
    private Http http;
    private File dir;

    private void start(String password, boolean manual) throws IOException {
        int port = Http.freePort();
        app = new AppLauncher().start(port, password, manual);
        http = new Http(port);
        dir = tmp.newFolder("files");
    }

    @After
    public void stop() {
        if (app != null) {
            app.activity.pause().stop().destroy();
            app.service.destroy();
        }
    }

    /** The running app's server. */
    private SecureServer server() throws ReflectiveOperationException {
        Field field = MainService.class.getDeclaredField("service");
        field.setAccessible(true);
        return (SecureServer) field.get(app.service.get());
    }

    private File write(File parent, String name, int size) throws IOException {
        File file = new File(parent, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static JsonElement json(Http.Reply reply) {
        return JsonParser.parseString(reply.text());
    }

    /** The full names of the listed files in the given sort order. */
    private static List<String> order(JsonObject content, String key) {
        JsonArray files = content.getAsJsonArray("files");
        List<String> names = new ArrayList<>();
        for (JsonElement index : content.getAsJsonArray(key)) {
            JsonObject file = files.get(index.getAsInt()).getAsJsonObject();
            String extension = file.get("extension").getAsString();
            names.add(file.get("name").getAsString() + (extension.isEmpty() ? "" : "." + extension));
        }
        return names;
    }

    private static void assertOrder(JsonObject content, String key, String... expected) {
        List<String> list = Arrays.asList(expected);
        assertEquals(key, list, order(content, "indexesBy" + key));
        List<String> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        assertEquals(key + "Reversed", reversed, order(content, "indexesBy" + key + "Reversed"));
    }

    @Test
    public void browseListsEntriesInTheSixSortOrders() throws IOException {
        start(null, false);
        assertTrue(new File(dir, "sub").mkdir());
        write(dir, "A.txt", 10).setLastModified(1_000_000_000_000L);
        write(dir, ".hidden", 5).setLastModified(2_000_000_000_000L);
        write(dir, "c.txt", 1).setLastModified(3_000_000_000_000L);
        write(dir, "b.txt", 3).setLastModified(4_000_000_000_000L);
        write(dir, "e", 0).setLastModified(5_000_000_000_000L);

        Http.Reply reply = http.get(dir.getPath(), "prefer", "json");

        assertEquals(200, reply.status);
        JsonObject content = json(reply).getAsJsonObject();
        assertOrder(content, "Name", "sub", ".hidden", "A.txt", "b.txt", "c.txt", "e");
        assertOrder(content, "Size", "sub", "e", "c.txt", "b.txt", ".hidden", "A.txt");
        assertOrder(content, "Date", "sub", "A.txt", ".hidden", "c.txt", "b.txt", "e");
        for (JsonElement file : content.getAsJsonArray("files")) { // all under 1000 bytes, the empty one too
            assertEquals("B", file.getAsJsonObject().get("dataSizeUnit").getAsString());
        }
    }

    @Test
    public void pageIsIndexWithLangCookieAndRootRedirectsToDefaultPath() throws IOException {
        start(null, false);

        Http.Reply page = http.get(dir.getPath());
        assertEquals(200, page.status);
        assertTrue(page.text().contains("<title>WFM</title>"));
        assertTrue(page.header("Set-Cookie").startsWith("lang=en"));

        Http.Reply root = http.get("/");
        assertEquals(302, root.status);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), root.header("Location"));
    }

    @Test
    public void openFileGivesItsBytesInlineOrAsAttachment() throws IOException {
        start(null, false);
        File file = new File(dir, "note.txt");
        byte[] data = "some text".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), data);

        Http.Reply inline = http.get(file.getPath());
        assertArrayEquals(data, inline.body);
        assertTrue(inline.header("Content-Disposition").startsWith("inline; filename=\"note.txt\""));

        Http.Reply attachment = http.get(file.getPath(), "prefer", "download");
        assertArrayEquals(data, attachment.body);
        assertTrue(attachment.header("Content-Disposition").startsWith("attachment; filename=\"note.txt\""));
    }

    @Test
    public void downloadOfOneFileGivesItsBytesOnce() throws IOException {
        start(null, false);
        byte[] data = "download me".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "d.txt").toPath(), data);

        Http.Reply reply = http.on(dir.getPath()).post("/wfm/api/v1/download",
                "{\"srcPath\": \"" + dir.getPath() + "\", \"files\": [\"d.txt\"], \"zip\": false}");
        assertEquals(200, reply.status);
        String url = json(reply).getAsJsonObject().get("url").getAsString();

        Http.Reply first = http.get(url);
        assertArrayEquals(data, first.body);
        assertTrue(first.header("Content-Disposition").contains("attachment"));
        Http.Reply second = http.get(url);
        assertFalse(Arrays.equals(data, second.body));
        assertTrue(second.text().contains("404 - Not found"));
    }

    @Test
    public void mkdirCreatesTheDirAndRejectsExistingOrBadNames() throws IOException {
        start(null, false);
        http.on(dir.getPath());

        Http.Reply made = http.post("/wfm/api/v1/mkdir", "{\"dirName\": \"docs\"}");
        assertEquals(200, made.status);
        assertTrue(new File(dir, "docs").isDirectory());
        assertEquals(Collections.singletonList("docs"), order(json(made).getAsJsonObject(), "indexesByName"));

        assertEquals(417, http.post("/wfm/api/v1/mkdir", "{\"dirName\": \"docs\"}").status);
        assertEquals(400, http.post("/wfm/api/v1/mkdir", "{\"dirName\": \"a/b\"}").status);
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void vacantDirNameSkipsTakenNames() throws IOException {
        start(null, false);
        http.on(dir.getPath());

        assertEquals("New folder", vacantName());
        assertTrue(new File(dir, "New folder").mkdir());
        assertEquals("New folder (1)", vacantName());
        assertTrue(new File(dir, "New folder (1)").mkdir());
        assertEquals("New folder (2)", vacantName());
    }

    private String vacantName() throws IOException {
        return json(http.get("/wfm/api/v1/vacant_dir_name")).getAsJsonObject().get("name").getAsString();
    }

    @Test
    public void renameRenamesOnDiskAndRejectsBadRequests() throws IOException {
        start(null, false);
        http.on(dir.getPath());
        write(dir, "old.txt", 4);
        write(dir, "other.txt", 2);
        String body = "{\"path\": \"" + dir.getPath() + "\", \"fileName\": \"%s\", \"name\": %s}";

        Http.Reply renamed = http.post("/wfm/api/v1/rename", String.format(body, "old.txt", "\"new.txt\""));
        assertEquals(200, renamed.status);
        assertFalse(new File(dir, "old.txt").exists());
        assertEquals(4, new File(dir, "new.txt").length());
        assertEquals(Arrays.asList("new.txt", "other.txt"), order(json(renamed).getAsJsonObject(), "indexesByName"));

        assertEquals(417, http.post("/wfm/api/v1/rename", String.format(body, "new.txt", "null")).status);
        assertEquals(400, http.post("/wfm/api/v1/rename", String.format(body, "new.txt", "\"x/y\"")).status);
        assertEquals(417, http.post("/wfm/api/v1/rename", String.format(body, "new.txt", "\"other.txt\"")).status);
        assertEquals(417, http.post("/wfm/api/v1/rename", String.format(body, "gone.txt", "\"g.txt\"")).status);
        assertEquals(4, new File(dir, "new.txt").length());
        assertEquals(2, new File(dir, "other.txt").length());
    }

    @Test
    public void treeGivesStorageRootThenChildDirectories() throws IOException {
        start(null, false);
        http.on(dir.getPath());
        File internal = Environment.getExternalStorageDirectory();
        assertTrue(new File(internal, "tree-a").mkdirs());
        assertTrue(new File(internal, "tree-b").mkdirs());
        write(internal, "tree-file", 1);

        String rootId = null;
        for (JsonElement node : json(http.post("/wfm/api/v1/get_tree", "{\"first\": true}")).getAsJsonArray()) {
            JsonObject root = node.getAsJsonObject();
            assertEquals("#", root.get("parent").getAsString());
            if (internal.getAbsolutePath().equals(root.getAsJsonObject("data").get("path").getAsString())) {
                rootId = root.get("id").getAsString();
            }
        }
        assertTrue("internal storage node", rootId != null);

        List<String> children = new ArrayList<>();
        for (JsonElement node : json(http.post("/wfm/api/v1/get_tree", "{\"nodeId\": \"" + rootId + "\"}")).getAsJsonArray()) {
            assertEquals(rootId, node.getAsJsonObject().get("parent").getAsString());
            children.add(node.getAsJsonObject().get("text").getAsString());
        }
        assertTrue(children.containsAll(Arrays.asList("tree-a", "tree-b")));
        assertFalse(children.contains("tree-file"));
    }

    @Test
    public void passwordLoginByHeaderOrCookieAndAuthEventsReachLogListeners() throws Exception {
        start("pass", false);
        List<String> logs = new CopyOnWriteArrayList<>();
        server().addLogListener(new LogListener() {
            @Override
            public void onInfo(String info) {
                logs.add(info);
            }

            @Override
            public void onError(String error) {
                logs.add(error);
            }
        });
        String token = Base64.getEncoder().encodeToString("127.0.0.1:pass".getBytes(StandardCharsets.UTF_8));
        assertTrue(token.endsWith("="));

        assertTrue(http.get(dir.getPath(), "prefer", "json").text().contains("<title>Login</title>"));
        assertEquals("127.0.0.1", json(http.get("/wfm/api/v1/username")).getAsJsonObject().get("username").getAsString());

        Http.Reply auth = http.get("/wfm/api/v1/auth", "Authorization", "Basic " + token);
        assertEquals(200, auth.status);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                json(auth).getAsJsonObject().get("defaultPath").getAsString());
        String wrong = Base64.getEncoder().encodeToString("127.0.0.1:wrong".getBytes(StandardCharsets.UTF_8));
        assertEquals(406, http.get("/wfm/api/v1/auth", "Authorization", "Basic " + wrong).status);
        assertEquals(Arrays.asList("Authorization request from 127.0.0.1", "127.0.0.1 authorized",
                "Authorization request from 127.0.0.1"), logs);

        Http.Reply listing = http.get(dir.getPath(), "prefer", "json", "Cookie", "authorization=" + token);
        assertEquals(200, listing.status);
        assertTrue(json(listing).getAsJsonObject().has("indexesByName"));
    }

    @Test
    public void manualApprovalHoldsThenDeniesThenGrantsTheClient() throws IOException {
        start(null, true);
        assertTrue(http.get(dir.getPath()).text().contains("<title>Waiting for approval</title>"));
        assertEquals(403, http.get("/wfm/api/v1/access_status").status);

        Intent intent = new Intent().setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_ACCESS");
        UserAccessConfigurator access = ((MainService.LocalBinder) app.service.get().onBind(intent)).getUserAccessConfigurator();
        access.denyServerAccess("127.0.0.1");
        Http.Reply api = http.get("/wfm/api/v1/tasks");
        assertEquals(403, api.status);
        assertTrue(json(api).getAsJsonObject().get("description").getAsString().contains("blocked"));
        assertTrue(http.get(dir.getPath()).text().contains("<title>Access denied</title>"));

        access.grantServerAccess("127.0.0.1");
        Http.Reply status = http.get("/wfm/api/v1/access_status");
        assertEquals(200, status.status);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                json(status).getAsJsonObject().get("defaultPath").getAsString());
    }

    @Test
    public void storagePermissionIsAskedOutsideTheInternalDir() throws IOException {
        start(null, false);
        Application application = RuntimeEnvironment.getApplication();
        // the app's own dir (its cache) needs no permission, the shared storage and the rest do
        String own = application.getCacheDir().getAbsolutePath();

        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("Grant read permission", http.get(dir.getPath(), "prefer", "json").text());
        assertTrue(json(http.get(own, "prefer", "json")).getAsJsonObject().has("indexesByName"));

        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Grant write permission", http.on(dir.getPath()).get("/wfm/api/v1/vacant_dir_name").text());
        assertTrue(json(http.get(dir.getPath(), "prefer", "json")).getAsJsonObject().has("indexesByName"));
    }

    @Test
    public void staticResourceIsServedFromTheClasspath() throws IOException {
        start(null, false);
        byte[] png;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("web/images/internal.png")) {
            png = in.readAllBytes();
        }

        Http.Reply reply = http.get("/wfm/web/images/internal.png");
        assertEquals(200, reply.status);
        assertEquals("image/png", reply.header("Content-Type"));
        assertArrayEquals(png, reply.body);
    }

    @Test
    public void postIsRejectedWithoutMatchingRefererBodyOrKnownApi() throws IOException {
        start(null, false);
        String mkdir = "{\"dirName\": \"x\"}";

        assertTrue(reason(http.post("/wfm/api/v1/mkdir", mkdir), 400).contains("referer header"));
        http.referer = "http://elsewhere.example" + dir.getPath();
        assertTrue(reason(http.post("/wfm/api/v1/mkdir", mkdir), 400).contains("do not match"));
        http.on(dir.getPath());
        assertTrue(reason(http.post("/wfm/api/v1/mkdir", ""), 400).contains("no data"));
        assertTrue(reason(http.post("/wfm/api/v1/nothing", mkdir), 400).contains("not an API call"));
        assertTrue(reason(http.post("/wfm/api/v1/vacant_dir_name", mkdir), 400).contains("not an API call"));
        assertFalse(new File(dir, "x").exists());
    }

    @Test
    public void badNegativeAndUnknownTaskIdsAreRejectedOnGetPostAndDelete() throws IOException {
        start(null, false);
        http.on(dir.getPath());

        assertTaskError("abc", 400, "abc is not a number");
        assertTaskError("-2", 404, "-2 is negative");
        assertTaskError("999", 404, "999 does");
    }

    private void assertTaskError(String id, int status, String text) throws IOException {
        String path = "/wfm/api/v1/tasks/" + id;
        for (Http.Reply reply : Arrays.asList(http.get(path), http.post(path, "{\"action\": \"SKIP\"}"), http.delete(path))) {
            assertEquals(reply.text(), status, reply.status);
            assertTrue(reply.text(), reply.text().contains(text));
        }
    }

    private static String reason(Http.Reply reply, int status) {
        assertEquals(reply.text(), status, reply.status);
        return json(reply).getAsJsonObject().get("reason").getAsString();
    }
}

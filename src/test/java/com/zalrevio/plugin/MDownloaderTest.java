/*
 * Exercises the MDownloader plugin through PageBridge.exec, with downloads served by a
 * MockWebServer on loopback and SQL operations applied to a SQLite file in a temporary folder.
 * call packs the arguments into a JSON array, and its return value is what page.await takes to
 * collect a given number of messages for that call. Each message starts with a prefix such as S0
 * or F0 and carries a JSON object in its third space-separated field. The tests read that object's
 * status: 1 first, 2 at the end, 3 for an error and 4 for file progress.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvavio.hongkehui.MainActivity;
import com.velvavio.hongkehui.PageBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {
    /**
     * Applied in order to table t: the first insert makes 1=a 2=b 3=c. The ignored conflicting
     * insert of id 3 changes nothing, replace_insert turns 2 into B, the update sets 3 to C and
     * the delete removes 1, leaving "2=B 3=C".
     */
    private static final String OPERATIONS = "{\"result\":["
            + "{\"table\":\"t\",\"operation\":\"insert\",\"rows\":[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"},{\"id\":\"3\",\"name\":\"c\"}]},"
            + "{\"table\":\"t\",\"operation\":\"insert\",\"onconflict\":\"ignore\",\"rows\":[{\"id\":\"3\",\"name\":\"x\"}]},"
            + "{\"table\":\"t\",\"operation\":\"replace_insert\",\"rows\":[{\"id\":\"2\",\"name\":\"B\"}]},"
            + "{\"table\":\"t\",\"operation\":\"update\",\"condition\":\"id = 3\",\"set\":{\"name\":\"C\"}},"
            + "{\"table\":\"t\",\"operation\":\"delete\",\"condition\":\"id = 1\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private PageBridge page;
    private String db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url later gives the full address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        page = new PageBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        db = new File(tmp.getRoot(), "data.db").getPath();
        // id is INTEGER PRIMARY KEY, so rows with the same id conflict, as the ignore and replace
        // operations need. The handle is closed so that the plugin opens the file on its own.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        database.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
        database.close();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String rows() {
        // Opens read-only and lists rows ordered by id as id=name separated by spaces; an empty
        // table gives "".
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = database.rawQuery("SELECT id, name FROM t ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getInt(0)).append('=').append(cursor.getString(1)).append(' ');
            }
        }
        database.close();
        return rows.toString().trim();
    }

    private static JSONObject json(String message) throws Exception {
        // The limit of 3 keeps any spaces inside the JSON within the third part.
        return new JSONObject(message.split(" ", 3)[2]);
    }

    private String call(String action, Object... args) {
        // JSONObject and JSONArray arguments are nested as they are, so the plugin receives them
        // as objects, not strings.
        return page.exec("MDownloader", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    @Test
    public void downloadDataByGetAppliesEachOperation() throws Exception {
        server.enqueue(new MockResponse().setBody(OPERATIONS));
        List<String> messages = page.await(call("downloadData", server.url("/data").toString(), db), 2);
        assertEquals(1, json(messages.get(0)).getInt("status"));
        assertEquals(2, json(messages.get(1)).getInt("status"));
        assertEquals("2=B 3=C", rows());
        // No params are passed, so GET is what the plugin uses by default.
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void downloadDataByPostSendsBodyAndHeaderFields() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":[]}"));
        // httpMethod 2 selects POST. Body fields are sent form-encoded, as page=1, and header
        // fields as request headers.
        JSONObject params = new JSONObject("{\"httpMethod\":2,\"httpBodyFields\":{\"page\":\"1\"},\"httpHeaderFields\":{\"X-Token\":\"abc\"}}");
        List<String> messages = page.await(call("downloadData", server.url("/data").toString(), db, params), 2);
        assertEquals(2, json(messages.get(1)).getInt("status"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("page=1", request.getBody().readUtf8());
        assertEquals("abc", request.getHeader("X-Token"));
    }

    @Test
    public void downloadDataErrorsRollBackOrAnswerTheError() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":[{\"table\":\"t\",\"operation\":\"insert\","
                + "\"rows\":[{\"id\":\"9\",\"name\":\"z\"}]}],\"errCode\":\"E7\",\"errMsg\":\"expired\"}"));
        List<String> messages = page.await(call("downloadData", server.url("/data").toString(), db), 2);
        assertTrue(messages.get(1).startsWith("F0"));
        JSONObject error = json(messages.get(1));
        assertEquals(3, error.getInt("status"));
        assertEquals("E7", error.getJSONArray("data").getJSONObject(0).getString("errCode"));
        assertEquals("expired", error.getJSONArray("data").getJSONObject(0).getString("errMsg"));
        // The result held an insert of 9=z, yet errCode and errMsg turn the call into status 3 and
        // the table stays empty.
        assertEquals("", rows());

        // A 500 response fails with an F0 message containing the plugin's fixed error text.
        server.enqueue(new MockResponse().setResponseCode(500));
        messages = page.await(call("downloadData", server.url("/data").toString(), db), 2);
        assertTrue(messages.get(1), messages.get(1).startsWith("F0") && messages.get(1).contains(" s请求url错误"));
    }

    @Test
    public void downloadDataFromFilesWritesAllFilesOrNothing() throws Exception {
        File first = tmp.newFile("1.json");
        File second = tmp.newFile("2.json");
        Files.write(first.toPath(), OPERATIONS.getBytes(StandardCharsets.UTF_8));
        Files.write(second.toPath(), "{\"result\":[{\"table\":\"t\",\"operation\":\"update\",\"set\":{\"name\":\"D\"},\"condition\":\"id = 2\"}]}"
                .getBytes(StandardCharsets.UTF_8));

        // The second path names a file that does not exist, so although first.json is valid,
        // status 3 comes back and none of its rows are written.
        JSONArray withMissing = new JSONArray().put(first.getPath()).put(new File(tmp.getRoot(), "none.json").getPath());
        List<String> messages = page.await(call("downloadDataFromFiles", withMissing, db), 2);
        assertEquals(3, json(messages.get(1)).getInt("status"));
        assertEquals("", rows());

        // Files apply in array order: OPERATIONS leaves 2=B 3=C, then second.json sets id 2 to D,
        // giving 2=D 3=C. The reverse order would end with 2=B.
        messages = page.await(call("downloadDataFromFiles", new JSONArray().put(first.getPath()).put(second.getPath()), db), 2);
        assertEquals(2, json(messages.get(1)).getInt("status"));
        assertEquals("2=D 3=C", rows());
    }

    @Test
    public void downloadFileReportsEachFileAndTheEnd() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /a succeeds, so the b.txt entry gets a 404.
                return request.getPath().equals("/a") ? new MockResponse().setBody("AAA") : new MockResponse().setResponseCode(404);
            }
        });
        // a.txt sits in a files folder that does not exist yet, so the final check also shows that
        // the plugin creates it.
        File a = new File(tmp.getRoot(), "files/a.txt");
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("url", server.url("/a").toString()).put("path", a.getPath()))
                .put(new JSONObject().put("url", server.url("/b").toString()).put("path", new File(tmp.getRoot(), "b.txt").getPath()));
        List<String> messages = page.await(call("downloadFile", files), 4);
        assertEquals(4, messages.size());
        assertEquals(1, json(messages.get(0)).getInt("status"));
        JSONObject progress = json(messages.get(1));
        assertEquals(4, progress.getInt("status"));
        // The regex drops everything up to the last "},", so this checks that the progress data
        // ends with the numbers 1 and 2 after its objects.
        assertEquals("[1,2]", progress.getJSONArray("data").toString().replaceAll(".*\\},", "["));
        JSONObject failure = json(messages.get(2));
        assertEquals(3, failure.getInt("status"));
        // The failure data's second entry carries the 404 status as errCode.
        assertEquals(404, failure.getJSONArray("data").getJSONObject(1).getInt("errCode"));
        // The queue still ends with an S0 message of status 2, though one file failed.
        assertTrue(messages.get(3), messages.get(3).startsWith("S0") && json(messages.get(3)).getInt("status") == 2);
        assertEquals("AAA", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void interruptDownloadStopsARunningQueueOnly() throws Exception {
        // 65536 x characters sent at 1024 bytes per 100 ms take about 6.4 seconds, so the download
        // is still running when the interrupt arrives.
        server.enqueue(new MockResponse().setBody(new String(new char[64 * 1024]).replace('\0', 'x'))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        JSONArray files = new JSONArray().put(new JSONObject().put("url", server.url("/slow").toString())
                .put("path", new File(tmp.getRoot(), "slow.bin").getPath()));
        String download = call("downloadFile", files);
        // The download's first message carries the queueId that interruptDownload takes.
        long queueId = json(page.await(download, 1).get(0)).getJSONArray("data").getJSONObject(0).getLong("queueId");

        List<String> answer = page.await(call("interruptDownload", queueId), 1);
        assertEquals(queueId, json(answer.get(0)).getLong("queueId"));
        // The wait gives the stopped download time to emit more. The checks then expect one
        // message for the download and no slow.bin file.
        Thread.sleep(500);
        assertEquals(1, page.await(download, 1).size());
        assertTrue(!new File(tmp.getRoot(), "slow.bin").exists());

        // A second interrupt of the same, now stopped queue fails with an F0 message and the
        // plugin's fixed text.
        answer = page.await(call("interruptDownload", queueId), 1);
        assertTrue(answer.get(0), answer.get(0).startsWith("F0") && answer.get(0).contains("无法停止该下载队列"));
    }
}

/*
 * Tests the modules that talk to the SharePoint site by calling them through ReactHost. The calls
 * go to an in-memory SharePointServer, started on a free loopback port before each test and
 * stopped after it. Each test signs in first, because AuthenticationRepository keeps the
 * credentials and base URL that later GetRepository and PostRepository calls use. The test then
 * checks the success or error text that the callbacks receive. The server keeps its lists and
 * files per instance, so every test starts with empty lists and item Ids from 1.
 */
package com.talvelio.ReactModules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvelio.ReactHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sharepoint.SharePointServer;

/** The jobs that call the SharePoint site, against its stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SharePointJobsTest {
    /**
     * The error text expected whenever the server refuses the NTLM answer.
     */
    private static final String WRONG_CREDENTIALS = "error: Kullanıcı adın ve şifreni kontrol etmeni rica ederiz.";

    private final ReactHost host = new ReactHost();
    /**
     * Each entry is a user name, domain and password, and the n-th one is site user n, so the
     * second account has Id 2.
     */
    private final SharePointServer server = new SharePointServer(Arrays.asList(
            new String[] {"ayse", "CORP", "secret"}, new String[] {"mehmet", "CORP", "parola"}));
    private String site;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startSite() throws Exception {
        site = "http://localhost:" + server.start(0);
    }

    @After
    public void stopSite() {
        server.stop();
    }

    private String signIn(String user, String password, String baseUrl) throws Exception {
        return host.call("AuthenticationRepository", "authenticate", user, password, "CORP", baseUrl);
    }

    /**
     * Fails with the whole result as its message when the call answered through the error callback
     * or not at all. Otherwise parses the JSON after the "success: " prefix.
     */
    private static JSONObject ok(String result) throws Exception {
        assertTrue(result, result != null && result.startsWith("success: "));
        return new JSONObject(result.substring("success: ".length()));
    }

    private JSONObject post(String url, String json) throws Exception {
        // The digest argument is a fixed word, which the server does not check.
        return ok(host.call("PostRepository", "postData", url, "digest", json)).getJSONObject("d");
    }

    private static JSONArray results(String result) throws Exception {
        return ok(result).getJSONObject("d").getJSONArray("results");
    }

    @Test
    public void authenticateGivesTheFormDigestAndTellsWrongPasswordsFromUnreachableHosts() throws Exception {
        JSONObject info = ok(signIn("ayse", "secret", site)).getJSONObject("d").getJSONObject("GetContextWebInformation");
        assertTrue(info.getString("FormDigestValue").length() > 0);
        // The server refuses the wrong Type 3 answer with 401, which is told apart from the
        // unreachable host below.
        assertEquals(WRONG_CREDENTIALS, signIn("ayse", "wrong", site));
        // A .invalid host never resolves, so this failure is a connection failure, not a refusal.
        assertEquals("error: Bağlantı durumunu kontrol etmeni rica ederiz.", signIn("ayse", "secret", "http://nohost.invalid"));
    }

    @Test
    public void refreshTokenSignsInAgainWithTheStoredCredentials() throws Exception {
        String first = ok(signIn("ayse", "secret", site)).toString();
        // Each contextinfo answer carries a fresh random form digest, so a second sign-in gives
        // different JSON.
        assertNotEquals(first, ok(host.call("AuthenticationRepository", "refreshToken")).toString());
        // The failed sign-in is expected to replace the stored password, so refreshToken then
        // fails with its own message.
        assertEquals(WRONG_CREDENTIALS, signIn("ayse", "wrong", site));
        assertEquals("error: Kullanıcı adı veya şifre hatalı.", host.call("AuthenticationRepository", "refreshToken"));
    }

    @Test
    public void currentUserDataIsTheSignedInUsersItem() throws Exception {
        ok(signIn("mehmet", "parola", site));
        JSONObject user = ok(host.call("GetRepository", "getCurrentUserData")).getJSONObject("d");
        assertEquals(2, user.getInt("Id"));
        assertEquals("mehmet", user.getString("Title"));

        // Nothing is expected to listen on port 1, so the user lookup that follows fails to
        // connect with the stored base URL.
        signIn("mehmet", "parola", "http://localhost:1");
        assertEquals("error: Kullanıcı Bilgileri Alınamadı.", host.call("GetRepository", "getCurrentUserData"));
    }

    @Test
    public void pushNotificationLookupMatchesTheUserOrTheIdWithQuotesDoubled() throws Exception {
        ok(signIn("ayse", "secret", site));
        final HttpUrl[] sent = new HttpUrl[1];
        // The interceptor records the URL of the lookup request, so the test learns which list the
        // module queries and posts its items there.
        AuthenticationRepository.httpClient = AuthenticationRepository.httpClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                sent[0] = chain.request().url();
                return chain.proceed(chain.request());
            }
        }).build();
        // The list is made empty on first use, so the first lookup finds nothing.
        assertEquals(0, results(host.call("GetRepository", "checkPushNotificationID", "none")).length());
        String items = sent[0].encodedPath();
        post(items, "{\"Title\":\"ayse\",\"spMobileNotificationID\":\"old\"}");
        post(items, "{\"Title\":\"o'neil\",\"spMobileNotificationID\":\"id'1\"}");
        post(items, "{\"Title\":\"mehmet\",\"spMobileNotificationID\":\"id\"}");

        // The filter matches the signed-in user's Title or the given Id, with the quote doubled to
        // stay inside the OData literal. The third item matches neither, and results come in
        // insertion order.
        JSONArray found = results(host.call("GetRepository", "checkPushNotificationID", "id'1"));
        assertEquals(2, found.length());
        assertEquals("ayse", found.getJSONObject(0).getString("Title"));
        assertEquals("o'neil", found.getJSONObject(1).getString("Title"));
    }

    @Test
    public void getDataGivesTheJsonOrTheError() throws Exception {
        ok(signIn("ayse", "secret", site));
        post("/_api/web/lists/getbytitle('Tasks')/items", "{\"Title\":\"first\"}");
        JSONArray tasks = results(host.call("GetRepository", "getData", "/_api/web/lists/getbytitle('Tasks')/items"));
        assertEquals("first", tasks.getJSONObject(0).getString("Title"));
        assertEquals("error: Veri Alınırken Sorun Oluştu.", host.call("GetRepository", "getData", "/_api/web/nothing"));
    }

    @Test
    public void getPictureGivesTheStoredBytesAsBase64() throws Exception {
        ok(signIn("ayse", "secret", site));
        // The bytes include 0 and 0xff, which any text decoding on the way would alter, so equal
        // Base64 shows they were passed through raw.
        String picture = Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 10});
        ok(host.call("PostRepository", "uploadPicture", "/_api/web/getfolderbyserverrelativeurl('/Pictures')/files/add(url='a.png',overwrite=true)", "digest", picture));
        assertEquals("success: " + picture, host.call("GetRepository", "getPicture", "/Pictures/a.png"));
        assertEquals("error: Resim alınırken Bir Sorun Oluştu", host.call("GetRepository", "getPicture", "/Pictures/none.png"));
    }

    @Test
    public void postDataGivesTheNewItemAndTellsDuplicatesFromOtherRefusals() throws Exception {
        ok(signIn("ayse", "secret", site));
        // The server drops __metadata and gives the first item of a new list Id 1.
        JSONObject item = post("/_api/web/lists/getbytitle('Tasks')/items", "{\"__metadata\":{\"type\":\"SP.Data.TasksListItem\"},\"Title\":\"first\"}");
        assertEquals(1, item.getInt("Id"));
        assertEquals("first", item.getString("Title"));
        // A repeated Title makes the server answer 500, which postData reports apart from the 404
        // of an unknown path below.
        assertEquals("error: Aynı Kayıt Mevcut", host.call("PostRepository", "postData", "/_api/web/lists/getbytitle('Tasks')/items", "digest", "{\"Title\":\"first\"}"));
        assertEquals("error: Sorun Oluştu", host.call("PostRepository", "postData", "/_api/web/nothing", "digest", "{}"));
    }

    @Test
    public void sendSmsGivesTheServersAnswerWhateverItsStatus() throws Exception {
        ok(signIn("ayse", "secret", site));
        JSONObject sms = ok(host.call("PostRepository", "sendSMS", "/_api/web/lists/getbytitle('Outbox')/items", "{\"Title\":\"5551234567\"}"));
        assertEquals("5551234567", sms.getJSONObject("d").getString("Title"));
        // The server's 404 body still reaches the success callback, so it holds an error key
        // instead of d.
        assertTrue(ok(host.call("PostRepository", "sendSMS", "/_api/web/nothing", "{}")).has("error"));

        signIn("ayse", "secret", "http://localhost:1");
        // A connection failure does reach the error callback, with OkHttp's exception message.
        assertTrue(host.call("PostRepository", "sendSMS", "/_api/web/nothing", "{}").startsWith("error: Failed to connect"));
    }

    @Test
    public void updateDataMergesTheFieldsOrGivesZero() throws Exception {
        ok(signIn("ayse", "secret", site));
        post("/_api/web/lists/getbytitle('Tasks')/items", "{\"Title\":\"first\",\"Status\":\"open\"}");
        // The server answers MERGE with 204, which updateData reports as 1; the 404 for an unknown
        // item is reported as 0.
        assertEquals("success: 1", host.call("PostRepository", "updateData", "/_api/web/lists/getbytitle('Tasks')/items(1)", "digest", "{\"Status\":\"done\"}"));
        JSONObject item = ok(host.call("GetRepository", "getData", "/_api/web/lists/getbytitle('Tasks')/items(1)")).getJSONObject("d");
        assertEquals("done", item.getString("Status"));
        assertEquals("first", item.getString("Title"));
        assertEquals("error: 0", host.call("PostRepository", "updateData", "/_api/web/lists/getbytitle('Tasks')/items(9)", "digest", "{}"));
    }

    @Test
    public void uploadPictureStoresTheDecodedBytesOrGivesZero() throws Exception {
        ok(signIn("ayse", "secret", site));
        // The 8 Base64 characters "/9j/4AAQ" decode to 6 bytes, hence a Length of "6". With
        // nothing before /_api/, the file lands under /Lists/Photos.
        JSONObject file = ok(host.call("PostRepository", "uploadPicture", "/_api/web/lists/getbytitle('Photos')/RootFolder/Files/add(url='b.jpg',overwrite=true)", "digest", "/9j/4AAQ")).getJSONObject("d");
        assertEquals("/Lists/Photos/b.jpg", file.getString("ServerRelativeUrl"));
        assertEquals("6", file.getString("Length"));
        assertEquals("error: 0", host.call("PostRepository", "uploadPicture", "/_api/web/nothing", "digest", "/9j/4AAQ"));
    }

    @Test
    public void uploadVideoSendsOneOrManyChunksAndRefusesHugeFiles() throws Exception {
        ok(signIn("ayse", "secret", site));
        for (int size : new int[] {1048576, 5 * 1048576}) {
            byte[] video = new byte[size];
            // Seeding Random with the size makes the content the same on every run.
            new Random(size).nextBytes(video);
            File path = folder.newFile();
            Files.write(path.toPath(), video);
            JSONObject file = ok(host.call("PostRepository", "uploadVideo", "content://video", path.getPath(), "digest")).getJSONObject("d");
            assertEquals(String.valueOf(size), file.getString("Length"));
            // Reading the file back through getPicture and comparing every byte shows that all
            // that was sent arrived in order.
            assertEquals("success: " + Base64.getEncoder().encodeToString(video), host.call("GetRepository", "getPicture", file.getString("ServerRelativeUrl")));
        }
        File huge = folder.newFile();
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
            // setLength gives a 150 MiB file without writing its bytes.
            file.setLength(150 * 1048576);
        }
        assertEquals("error: ÇOK BÜYÜK GELDİ", host.call("PostRepository", "uploadVideo", "content://video", huge.getPath(), "digest"));

        // on a base URL below the site the chunks are refused, and the refusal is an error
        ok(signIn("ayse", "secret", site + "/sub"));
        File video = folder.newFile();
        Files.write(video.toPath(), new byte[1048576]);
        assertEquals("error: 404 Not Found", host.call("PostRepository", "uploadVideo", "content://video", video.getPath(), "digest"));
    }
}

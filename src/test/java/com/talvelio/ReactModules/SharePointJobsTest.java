package com.talvelio.ReactModules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvelio.ReactHost;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sharepoint.SharePointServer;

/** The jobs that call the SharePoint site, against its stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SharePointJobsTest {
    private static final String WRONG_CREDENTIALS = "error: Kullanıcı adın ve şifreni kontrol etmeni rica ederiz.";

    private final ReactHost host = new ReactHost();
    private final SharePointServer server = new SharePointServer(Arrays.asList(
            new String[] {"ayse", "CORP", "secret"}, new String[] {"mehmet", "CORP", "parola"}));
    private String site;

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

    private static JSONObject ok(String result) throws Exception {
        assertTrue(result, result != null && result.startsWith("success: "));
        return new JSONObject(result.substring("success: ".length()));
    }

    private JSONObject post(String url, String json) throws Exception {
        return ok(host.call("PostRepository", "postData", url, "digest", json)).getJSONObject("d");
    }

    private static JSONArray results(String result) throws Exception {
        return ok(result).getJSONObject("d").getJSONArray("results");
    }

    @Test
    public void authenticateGivesTheFormDigestAndTellsWrongPasswordsFromUnreachableHosts() throws Exception {
        JSONObject info = ok(signIn("ayse", "secret", site)).getJSONObject("d").getJSONObject("GetContextWebInformation");
        assertTrue(info.getString("FormDigestValue").length() > 0);
        assertEquals(WRONG_CREDENTIALS, signIn("ayse", "wrong", site));
        assertEquals("error: Bağlantı durumunu kontrol etmeni rica ederiz.", signIn("ayse", "secret", "http://nohost.invalid"));
    }

    @Test
    public void refreshTokenSignsInAgainWithTheStoredCredentials() throws Exception {
        String first = ok(signIn("ayse", "secret", site)).toString();
        assertNotEquals(first, ok(host.call("AuthenticationRepository", "refreshToken")).toString());
        assertEquals(WRONG_CREDENTIALS, signIn("ayse", "wrong", site));
        assertEquals("error: Kullanıcı adı veya şifre hatalı.", host.call("AuthenticationRepository", "refreshToken"));
    }

    @Test
    public void currentUserDataIsTheSignedInUsersItem() throws Exception {
        ok(signIn("mehmet", "parola", site));
        JSONObject user = ok(host.call("GetRepository", "getCurrentUserData")).getJSONObject("d");
        assertEquals(2, user.getInt("Id"));
        assertEquals("mehmet", user.getString("Title"));

        signIn("mehmet", "parola", "http://localhost:1");
        assertEquals("error: Kullanıcı Bilgileri Alınamadı.", host.call("GetRepository", "getCurrentUserData"));
    }

    @Test
    public void pushNotificationLookupMatchesTheUserOrTheIdWithQuotesDoubled() throws Exception {
        ok(signIn("ayse", "secret", site));
        final HttpUrl[] sent = new HttpUrl[1];
        AuthenticationRepository.httpClient = AuthenticationRepository.httpClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                sent[0] = chain.request().url();
                return chain.proceed(chain.request());
            }
        }).build();
        assertEquals(0, results(host.call("GetRepository", "checkPushNotificationID", "none")).length());
        String items = sent[0].encodedPath();
        post(items, "{\"Title\":\"ayse\",\"spMobileNotificationID\":\"old\"}");
        post(items, "{\"Title\":\"o'neil\",\"spMobileNotificationID\":\"id'1\"}");
        post(items, "{\"Title\":\"mehmet\",\"spMobileNotificationID\":\"id\"}");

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
        String picture = java.util.Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 10});
        ok(host.call("PostRepository", "uploadPicture", "/_api/web/getfolderbyserverrelativeurl('/Pictures')/files/add(url='a.png',overwrite=true)", "digest", picture));
        assertEquals("success: " + picture, host.call("GetRepository", "getPicture", "/Pictures/a.png"));
        assertEquals("error: Resim alınırken Bir Sorun Oluştu", host.call("GetRepository", "getPicture", "/Pictures/none.png"));
    }
}

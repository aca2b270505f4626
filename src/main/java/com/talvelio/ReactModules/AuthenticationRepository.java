/*
 * Logs a user in to a server over NTLM and keeps the session for the other native modules.
 * authenticate stores the credentials in the static User, builds the static OkHttp client, posts
 * to /_api/contextinfo and reports the raw JSON body or a message through the JavaScript
 * callbacks. refreshToken rebuilds the client from the stored User and repeats the same post.
 * Because both fields are static, every instance, including the one GetRepository creates, sees
 * the client and user from the latest call, so the other requests depend on authenticate having
 * run first.
 */
package com.talvelio.ReactModules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.talvelio.CustomClasses.User;
import com.talvelio.NTLMPackage.NTLMAuthenticator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthenticationRepository extends ReactContextBaseJavaModule {
    static OkHttpClient httpClient;
    static User user = new User();

    public AuthenticationRepository(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AuthenticationRepository";
    }

    /**
     * Pins two SHA-256 public key hashes for hosts matching the wildcard, which in OkHttp covers
     * exactly one label below corp.example. A handshake with such a host passes when any
     * certificate in the chain matches either hash, and hosts outside the pattern are not pinned.
     */
    private static CertificatePinner buildCertificatePinner() {
        String knowizz_public_key = "EYW0IdHj9CyLCCzLcJ4AJNv7PKPpulnzGQmMH8UhSUI=";
        String knowizz_public_key2 = "Zqvu878juYKC5oG4yhqVoFUD0S3092xcyfk3eL0rUxs=";
        return new CertificatePinner.Builder()
                .add("*.corp.example", "sha256/" + knowizz_public_key)
                .add("*.corp.example", "sha256/" + knowizz_public_key2)
                .build();
    }

    @ReactMethod
    public void authenticate(String userName, String password, String domain, String baseUrl, Callback success, Callback error) {
        // Credentials are stored before the client is built so that refreshToken can later rebuild
        // the authenticator from them.
        user.setUserName(userName);
        user.setBaseUrl(baseUrl);
        user.setDomain(domain);
        user.setPassword(password);
        // HTTP/1.1 only, because NTLM authorises a single connection, which HTTP/2 multiplexing
        // does not provide; with retries on connection failure turned off, a failed connect goes
        // straight to onFailure.
        httpClient = new OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .certificatePinner(buildCertificatePinner())
                .connectTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .retryOnConnectionFailure(false)
                .authenticator(new NTLMAuthenticator(userName, password, domain, ""))
                .build();


        Request request = new Request.Builder()
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .url(user.getBaseUrl() + "/_api/contextinfo")
                .method("POST", RequestBody.create(null, new byte[0]))
                .build();
        try {
            // enqueue returns at once and the call runs on OkHttp's dispatcher threads, so this
            // thread ends right away; the catch below only sees exceptions thrown while starting
            // it, and request failures arrive in onFailure.
            new Thread(new Runnable() {
                public void run() {
                    httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (e instanceof SocketTimeoutException) {
                                error.invoke("Bağlantı durumunu kontrol etmeni rica ederiz.");
                            } else if (e instanceof UnknownHostException) {
                                error.invoke("Bağlantı durumunu kontrol etmeni rica ederiz.");
                            } else {
                                error.invoke("Kullanıcı adın ve şifreni kontrol etmeni rica ederiz.");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                // string() reads the whole body and closes it, so this branch
                                // needs no separate close.
                                String jsonData = response.body().string();
                                success.invoke(jsonData);
                            } else {
                                // Any non-200 code, for example a 401 the authenticator could not
                                // resolve, is closed unread and reported as a credentials problem.
                                response.close();
                                error.invoke("Kullanıcı adın ve şifreni kontrol etmeni rica ederiz.");
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            if (ex.getMessage().indexOf("failed to connect") != -1) {

                error.invoke("Bağlantı durumunu kontrol etmeni rica ederiz.");
            } else {
                error.invoke("Kullanıcı adın ve şifreni kontrol etmeni rica ederiz.");
            }
        }

    }

    @ReactMethod
    public void refreshToken(Callback success, Callback error) {

        // Unlike authenticate, this client keeps OkHttp's default protocols, ten-second timeouts
        // and retry behaviour, and it replaces the shared client that GetRepository uses.
        httpClient = new OkHttpClient.Builder()
                .certificatePinner(buildCertificatePinner())
                .authenticator(new NTLMAuthenticator(user.getUserName(), user.getPassword(), user.getDomain(), ""))
                .build();

        Request request = new Request.Builder()
                .url(user.getBaseUrl() + "/_api/contextinfo")
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .method("POST", RequestBody.create(null, new byte[0]))
                .build();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Every transport failure here gets the same message, with no split
                            // between connection and credential errors.
                            error.invoke("Kullanıcı adı veya şifre hatalı.");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                String jsonData = response.body().string();
                                success.invoke(jsonData);
                            } else {
                                response.close();
                                error.invoke("Kullanıcı adı veya şifre hatalı.");
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            error.invoke("Kullanıcı adın ve şifrenle bağlantı durumunu kontrol etmeni rica ederiz.");
        }
    }
}

/*
 * Reads data from the same server through the session that AuthenticationRepository set up,
 * handing raw responses back to JavaScript. Each request takes the base URL from the shared User
 * and runs on the shared client, so authenticate must have succeeded first. getUserID is the one
 * synchronous call: getCurrentUserData runs it on the calling thread and only then queues a second
 * request with the returned id. The other methods build one GET, queue it from a new thread, and
 * report a 200 body through success and anything else through error.
 */
package com.talvelio.ReactModules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;

import jcifs.util.Base64;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRepository extends ReactContextBaseJavaModule {
    /**
     * Field initialisers run after the super constructor, so the context is already set here; the
     * instance serves only to reach AuthenticationRepository's static user and httpClient.
     */
    AuthenticationRepository repo = new AuthenticationRepository(this.getReactApplicationContext());

    public GetRepository(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GetRepository";
    }

    // single quotes are doubled so the value stays inside an OData string literal
    private static String escapeODataString(String value) {
        // Null passes through unchanged and is then concatenated as the text null; O'Brien becomes
        // O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    public int getUserID() {
        Request request = new Request.Builder()
                .url(repo.user.getBaseUrl() + "/_api/web/currentUser")
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .build();
        try {
            // execute blocks the current thread until the response arrives; a missing client, a
            // network error or a pinning failure is caught below and becomes -1.
            Response response = repo.httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String jsonResponse = response.body().string();
                try {
                    JSONObject object = new JSONObject(jsonResponse);
                    // Android's getString also converts a numeric value, so {"d":{"Id":12}} gives
                    // "12" and then 12. A non-numeric string makes parseInt throw, and the outer
                    // catch turns that into -1.
                    String userID = object.getJSONObject("d").getString("Id");
                    return Integer.parseInt(userID);

                } catch (JSONException ex) {
                    return -1;
                }
            } else {
                response.close();
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    @ReactMethod
    public void getCurrentUserData(Callback success, Callback error) throws IOException {
        // -1 is the only failure signal from getUserID, so any failed lookup ends in the message
        // below without a second request.
        int userID = getUserID();
        if (userID != -1) {
            Request request = new Request.Builder()
                    .url(repo.user.getBaseUrl() + "/_api/web/siteuserinfolist/items(" + userID + ")")
                    .header("Accept", "application/json;odata=verbose")
                    .header("Device", "Knowizz-Mobile")
                    .build();
            try {
                new Thread(new Runnable() {
                    public void run() {
                        repo.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                error.invoke("Kullanıcı Bilgisi Alınırken Hata Oluştu");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.code() == 200) {
                                    String jsonData = response.body().string();
                                    success.invoke(jsonData);
                                } else {
                                    response.close();
                                    error.invoke("Kullanıcı Bilgisi Alınırken Hata Oluştu");
                                }
                            }
                        });
                    }
                }).start();
            } catch (Exception ex) {
                // Only exceptions thrown while starting the thread land here; request errors come
                // through onFailure.
                error.invoke(ex.getMessage());
            }
        } else {
            error.invoke("Kullanıcı Bilgileri Alınamadı.");
        }
    }

    @ReactMethod
    public void checkPushNotificationID(String notificationID, Callback success, Callback error) {
        Request request = new Request.Builder()
                .url(repo.user.getBaseUrl() + "/_api/web/lists/getbytitle('Knowizz%20Mobile%20Push%20Notification%20Config')/items?$filter=Title+eq+'" + escapeODataString(repo.user.getUserName()) + "'+or+spMobileNotificationID+eq+'" + escapeODataString(notificationID) + "'")
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .build();
        try {
            new Thread(new Runnable() {
                public void run() {
                    repo.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            error.invoke("Push Notification ID Alınırken Hata Oluştu");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                String jsonData = response.body().string();
                                success.invoke(jsonData);
                            } else {
                                response.close();
                                error.invoke("Push Notification ID Alınırken Hata Oluştu");
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            error.invoke(ex.getMessage());
        }
    }
    @ReactMethod
    public void getData(String url, Callback success, Callback error) {
        Request request = new Request.Builder()
                .url(repo.user.getBaseUrl() + url)
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .build();
        try {
            new Thread(new Runnable() {
                public void run() {
                    repo.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            error.invoke("Veri Alınırken Sorun Oluştu.");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                String jsonData = response.body().string();
                                success.invoke(jsonData);
                            } else {
                                response.close();
                                error.invoke("Veri Alınırken Sorun Oluştu.");
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            error.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void getPicture(String pictureURL, Callback success, Callback error) {
        Request request = new Request.Builder()
                .url(repo.user.getBaseUrl()+pictureURL)
                .header("Accept", "application/json;odata=verbose")
                .header("Device", "Knowizz-Mobile")
                .build();
        try {
            new Thread(new Runnable() {
                public void run() {
                    repo.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            error.invoke("Resim alınırken Bir Sorun Oluştu");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.code() == 200) {
                                // the image is read and Base64-encoded on a separate thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The whole image is held in memory before encoding.
                                            // If reading fails, the error callback is invoked.
                                            success.invoke(Base64.encode(response.body().bytes()));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            error.invoke("Resim alınırken Bir Sorun Oluştu");
                                        }
                                    }
                                }).start();
                            } else {
                                // Non-200 responses are closed without reading, which frees the
                                // connection for the client's next request.
                                response.close();
                                error.invoke("Resim alınırken Bir Sorun Oluştu");
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            error.invoke(ex.getMessage());
        }
    }
}

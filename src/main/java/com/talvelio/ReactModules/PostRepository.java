/*
 * Exposes HTTP POST operations to React Native JavaScript, against a server whose base URL, shared
 * OkHttp client and user credentials come from static members of AuthenticationRepository. Each
 * method joins that base URL with a caller-supplied path, sends the request and reports through a
 * success or an error callback. postData, updateData and uploadPicture send asynchronously with
 * enqueue. sendSMS and uploadVideo block the calling thread with execute. uploadVideo splits a
 * local file into 2 MB chunks and runs a startupload, continueupload and finishupload sequence
 * keyed by one random UUID.
 */
package com.talvelio.ReactModules;

import static com.talvelio.ReactModules.AuthenticationRepository.httpClient;
import static com.talvelio.ReactModules.AuthenticationRepository.user;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.talvelio.NTLMPackage.NTLMAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRepository extends ReactContextBaseJavaModule {
    /**
     * Built in a field initializer, which runs after the super constructor has stored the context;
     * uploadVideo reads the NTLM credentials through this field's user.
     */
    AuthenticationRepository repo = new AuthenticationRepository(getReactApplicationContext());

    public PostRepository(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.PostRepository, so this string must
        // match the name used there.
        return "PostRepository";
    }

    /**
     * Sends dataString as a JSON body with the given request digest. Both 200 and 201 pass the
     * response text to successCallback. A 500 is reported as a duplicate-record message, and any
     * other status or a transport failure as a generic error message. The callbacks run on
     * OkHttp's dispatcher thread, not on the caller's.
     */
    @ReactMethod
    public void postData(final String endpointUrl, final String requestDigest, String dataString, final Callback successCallback, final Callback errorCallback) {
        // endpointUrl is appended verbatim to the base URL, so it must carry its own
        // leading path and any query string.
        final Request req = new Request.Builder().url(user.getBaseUrl() + endpointUrl)
                .method("POST", RequestBody.create(MediaType.parse("application/json;odata=verbose"), dataString.getBytes()))
                .headers(new Headers.Builder()
                        .add("Accept", "application/json;odata=verbose")
                        .add("Content-Type", "application/json")
                        .add("Device", "Knowizz-Mobile")
                        .add("X-RequestDigest", requestDigest).build()).build();

        try {
            // The catch below only sees exceptions from creating or starting this thread; anything
            // thrown inside run or inside the OkHttp callbacks does not reach it.
            new Thread(new Runnable() {
                public void run() {

                    httpClient.newCall(req).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            errorCallback.invoke("Sorun Oluştu");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int code = response.code();
                            if (code == 201) {
                                // string() reads the whole body and closes it, so the success
                                // branches need no explicit close.
                                final String responseText = response.body().string();
                                successCallback.invoke(responseText);
                            }
                            else if (code == 500) {
                                response.close();
                                errorCallback.invoke("Aynı Kayıt Mevcut");
                            }
                            else if (code == 200) {
                                final String responseText = response.body().string();
                                successCallback.invoke(responseText);
                            }
                            else{
                                response.close();
                                errorCallback.invoke("Sorun Oluştu");
                            }
                        }
                    });
                }
            }).start();
        }catch (Exception ex){
            errorCallback.invoke(ex.getMessage());
        }
    }

    /**
     * Blocks the calling thread until the server answers, because execute() is synchronous. Any
     * status code, error codes included, hands the body text to successCallback; only exceptions
     * such as a network failure reach errorCallback, with their message.
     */
    @ReactMethod
    public void sendSMS(final String url, final String data, final Callback successCallback, final Callback errorCallback){
        Request req = new Request.Builder().url(user.getBaseUrl() + url)
                .method("POST", RequestBody.create(MediaType.parse("application/json"), data.getBytes()))
                .headers(new Headers.Builder()
                        .add("Content-Type", "application/json")
                        .add("Device", "Knowizz-Mobile")
                        .build()).build();
        try{
            Response response = httpClient.newCall(req).execute();
            successCallback.invoke(response.body().string());
        }catch (Exception ex){
            errorCallback.invoke(ex.getMessage());
        }
    }

    /**
     * Sends an update as a POST tunnelled as MERGE through X-HTTP-Method, with If-Match * so the
     * server applies it whatever the item's current version. Only a 204 counts as success and
     * yields the number 1. Other statuses and transport failures yield 0, while an exception from
     * enqueue yields a message string, so JavaScript receives either type.
     */
    @ReactMethod
    public void updateData(final String endpointUrl,final String requestDigest,String dataString,final Callback successCallback, final Callback errorCallback) {
        final Request req = new Request.Builder().url(user.getBaseUrl()+endpointUrl)
                .method("POST", RequestBody.create(MediaType.parse("application;json;odata=verbose"), dataString.getBytes()))
                .headers(new Headers.Builder()
                        .add("Accept", "application/json;odata=verbose")
                        .add("Device", "Knowizz-Mobile")
                        .add("Content-Type", "application/json;odata=verbose")
                        .add("If-Match", "*")
                        .add("X-RequestDigest", requestDigest)
                        .add("X-HTTP-Method","MERGE").build()).build();

        try {
            httpClient.newCall(req).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    errorCallback.invoke(0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing first still leaves the status code readable, since code() is kept on
                    // the Response object and no body is read afterwards.
                    response.close();
                    if(response.code() == 204){
                        successCallback.invoke(1);
                    }
                    else{
                        errorCallback.invoke(0);
                    }
                }
            });

        }catch (Exception ex){
            errorCallback.invoke(ex.getMessage());
        }
    }

    /**
     * picture must be Base64 text. It is decoded into raw bytes while the request is built,
     * outside the try, and sent with no media type. Only a 200 passes the response text on; other
     * statuses and transport failures pass 0.
     */
    @ReactMethod
    public void uploadPicture(final String endpointUrl, final String requestDigest, final String picture, final Callback successCallback, final Callback errorCallback) {
        final Request req = new Request.Builder().url(user.getBaseUrl()+ endpointUrl)
                .method("POST", RequestBody.create(null, Base64.decode(picture, Base64.DEFAULT)))
                .headers(new Headers.Builder().add("Accept", "application/json;odata=verbose")
                        .add("Device", "Knowizz-Mobile")
                        .add("X-RequestDigest", requestDigest).build()).build();

        try {
            new Thread(new Runnable() {
                public void run() {
                    httpClient.newCall(req).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            errorCallback.invoke(0);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            if(response.code()==200){
                                final String responseText = response.body().string();
                                successCallback.invoke(responseText);
                            }
                            else {
                                response.close();
                                errorCallback.invoke(0);
                            }
                        }
                    });
                }
            }).start();
        }catch (Exception ex){
            errorCallback.invoke(ex.getMessage());
        }
    }

    /**
     * Runs synchronously on the calling thread. If the file cannot be opened, the FileInputStream
     * constructor throws out of the method before any callback is invoked.
     */
    @ReactMethod
    public void uploadVideo(final String uri, String videoPath, String digest, final Callback successCallback, final Callback errorCallback) throws IOException {
        // A client of its own gives long video transfers 300 s timeouts and NTLM credentials from
        // the same static user.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.retryOnConnectionFailure(true);
        clientBuilder.connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS);
        clientBuilder.authenticator(new NTLMAuthenticator(
                        repo.user.getUserName(),
                        repo.user.getPassword(),
                        repo.user.getDomain(), ""));

        OkHttpClient client = clientBuilder.build();
        File file = new File(videoPath);
        FileInputStream stream = new FileInputStream(file);

        // 150 × 1,048,576 = 157,286,400 bytes; files of this size or larger are rejected before
        // any request is made.
        if (stream.getChannel().size() >= (150 * 1048576)) {
            errorCallback.invoke("ÇOK BÜYÜK GELDİ");
            stream.close();
        } else {
            // 2 × 1,048,576 = 2,097,152 bytes, the chunk size used by every request below.
            byte[] byteArray = new byte[1048576 * 2];
            // One random UUID serves as both the file name and the upload session id, tying the
            // add, startupload, continueupload and finishupload calls together.
            String fileId = UUID.randomUUID().toString();

            try {
                // Create the target file, then send its content in 2 MB chunks
                Request req = new Request.Builder()
                        .url(user.getBaseUrl() + "/bisosyal/_api/web/lists/getbytitle('SiteFeedAttachments')/RootFolder/Files/add(url='" + fileId + ".mp4', overwrite='true')?@TargetLibrary='SiteFeedAttachments'&@TargetFileName='" + fileId + ".mp4'")
                        .addHeader("Accept", "application/json;odata=verbose")
                        .addHeader("X-RequestDigest", digest)
                        .addHeader("Device", "Knowizz-Mobile")
                        .post(RequestBody.create(MediaType.parse("video/mp4"), byteArray))
                        .build();
                // Sent before any read, so its body is the freshly allocated buffer; the response
                // is closed without being read.
                client.newCall(req).execute().close();

                boolean firstChunk = true;
                long offset = 0;
                int bytesRead;
                // Example, a 5,242,880-byte file: chunk one (2,097,152 bytes) goes to startupload,
                // chunk two goes to continueupload at offset 2,097,152, and the remaining
                // 1,048,576 bytes go to finishupload at fileOffset 4,194,304. For an empty file
                // read returns -1 at once, so only the add request is sent.
                while ((bytesRead = stream.read(byteArray)) > 0) {
                    // Compares the channel position after the read with the file size, so the read
                    // that reaches end of file marks its chunk as the last one.
                    boolean last = stream.getChannel().position() == stream.getChannel().size();

                    // A one-chunk video opens the session with an empty startupload and is sent
                    // whole by finishupload below; otherwise the first chunk goes without padding.
                    if (firstChunk) {
                        req = new Request.Builder()
                                .url(user.getBaseUrl()+"/bisosyal/_api/web/getfilebyserverrelativeurl('/bisosyal/Lists/SiteFeedAttachments/" + fileId + ".mp4')/startupload(uploadId=guid'" + fileId + "')")
                                .addHeader("Accept", "application/json;odata=verbose")
                                .addHeader("X-RequestDigest", digest)
                                .addHeader("Device", "Knowizz-Mobile")
                                .post(RequestBody.create(MediaType.parse("video/mp4"), byteArray, 0, last ? 0 : bytesRead))
                                .build();
                        Response response = client.newCall(req).execute();
                        response.close();
                        // A refused chunk ends the upload through the catch below
                        if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
                        firstChunk = false;

                    }
                    if (last) {
                            // Last chunk: send only the bytes read and report the server's answer
                            byte[] lastBuffer = new byte[bytesRead];
                            // Only the first bytesRead bytes of byteArray belong to this chunk; the
                            // rest would be stale data from the previous read.
                            System.arraycopy(byteArray,0,lastBuffer,0,lastBuffer.length);
                            req = new Request.Builder()
                                    .url(user.getBaseUrl()+"/bisosyal/_api/web/getfilebyserverrelativeurl('/bisosyal/Lists/SiteFeedAttachments/" + fileId + ".mp4')/finishupload(uploadId=guid'" + fileId + "',fileOffset=" + offset + ")")
                                    .addHeader("Accept", "application/json;odata=verbose")
                                    .addHeader("X-RequestDigest", digest)
                                    .addHeader("Device", "Knowizz-Mobile")
                                    .post(RequestBody.create(MediaType.parse("video/mp4"), lastBuffer))
                                    .build();
                            Response response = client.newCall(req).execute();
                            String json = response.body().string();
                            response.close();
                            if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
                            successCallback.invoke(json);

                    } else if (offset > 0) {
                        // a middle chunk; the first was sent by startupload above
                        req = new Request.Builder()
                                .url(user.getBaseUrl() + "/bisosyal/_api/web/getfilebyserverrelativeurl('/bisosyal/Lists/SiteFeedAttachments/" + fileId + ".mp4')/continueupload(uploadId=guid'" + fileId + "',fileOffset=" + offset + ")")
                                .addHeader("Accept", "application/json;odata=verbose")
                                .addHeader("X-RequestDigest", digest)
                                .addHeader("Device", "Knowizz-Mobile")
                                .post(RequestBody.create(MediaType.parse("video/mp4"), byteArray))
                                .build();
                        Response response = client.newCall(req).execute();
                        response.close();
                        if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
                    }
                    // offset counts the bytes already sent and becomes the fileOffset of the next
                    // continueupload or finishupload call.
                    offset = (offset + bytesRead);
                    // Logs progress as a percentage; for example, 2,097,152 of 5,242,880 bytes
                    // gives 40.
                    Log.i("Completed", "%" + ((float) offset / stream.getChannel().size()) * 100);
                }

                stream.close();
            } catch (Exception ex) {
                // Every failed step, a refused chunk included, ends here: its message goes to
                // errorCallback and no further chunks are sent.
                errorCallback.invoke(ex.getMessage());
                stream.close();
            }
        }
    }
}

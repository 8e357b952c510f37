/*
 * Uploads log files to Dropbox after getting an OAuth2 access token. getToken returns a token
 * saved in the delegate's data store; without one, it opens the authorize page, waits on the
 * delegate's event stream for the URI carrying the reply, pulls out the code, exchanges it through
 * Retrofit and saves the token. upload chains on getToken and posts each file in turn on the IO
 * scheduler, reporting the percent of bytes sent. One instance is shared, built with the delegate
 * of the first getUploader call.
 */
package com.callazo.comms;

import android.net.Uri;

import com.callazo.data.DropboxEndpoints;
import com.callazo.data.LogFileEntry;
import com.callazo.data.Progress;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DropboxUploader
{
    private static DropboxUploader uploader;
    private static String TOKEN = "dropbox_token";
    private BlueMAXAppDelegate delegate;
    /**
     * Subscription waiting for the auth reply; each getToken that has to authorize overwrites it.
     */
    private static Disposable disposable;
    private static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static String SECRET ="YOUR_DROPBOX_APP_SECRET";
    private static String MAGIC ="YOUR_MAGIC_VALUE";
    /**
     * Redirect URI sent to the authorize page and again in the code exchange, where OAuth2 needs
     * the two to match; system properties can override the hosts.
     */
    private static String RETURN_URL = System.getProperty("bluemax.vendor.url", "https://www.vendor.example") + "/app-data/" + APP_KEY + ".php";
    private static String AUTH_URL = System.getProperty("bluemax.dropbox.url", "https://www.dropbox.com") + "/oauth2/authorize?response_type=code&client_id=" + APP_KEY;
    private static String UPLOAD_URL = System.getProperty("bluemax.dropbox.content.url", "https://content.dropboxapi.com") + "/2/files/upload";
    /**
     * Prefix an incoming URI event must start with to count as the auth reply.
     */
    private static String RESPONSE_URL = "db-" + APP_KEY + "://app-data?";
    /**
     * Retrofit client on the API host, used only to exchange the code for a token.
     */
    private final Retrofit retrofit;


    private DropboxUploader(BlueMAXAppDelegate delegate)
    {
        this.delegate = delegate;
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("bluemax.dropbox.api.url", "https://api.dropboxapi.com"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }


    public static DropboxUploader getUploader(BlueMAXAppDelegate delegate)
    {
        if(uploader == null)
            uploader = new DropboxUploader(delegate);
        return uploader;
    }

    /**
     * Emits Starting at 0, then one Uploading progress per file with the running percent of bytes,
     * then completes; the first failed reply ends the stream with an error and the remaining files
     * are not sent.
     */
    public Observable<Progress> upload(final List<LogFileEntry> files)
    {
        Observable<Progress> observable = getToken().flatMapObservable((token) -> {
            return Observable.create((e) -> {

                if (token == null || token.isEmpty())
                {
                    e.onError(new IOException("Invalid token"));
                    return;
                }

                OkHttpClient client = new OkHttpClient();
                long total = 0;
                for(LogFileEntry lfe : files)
                    total += lfe.length();
                long progress = 0;

                e.onNext(new Progress("Starting", 0,false));

                for(LogFileEntry lfe : files) {


                    JsonObject object = new JsonObject();

                    // Each file goes into a folder named by its entry type; add mode with
                    // autorename keeps an existing file and stores the new one under another name.
                    object.addProperty("path", "/" + lfe.getType().toString() + "/" + lfe.getName());
                    object.addProperty("mode", "add");
                    object.addProperty("autorename", true);
                    object.addProperty("mute", false);

                    // The body is the raw file contents, a LogFileEntry matching OkHttp's File
                    // overload, so the JSON arguments travel in the Dropbox-API-Arg header.
                    Request request = new Request.Builder()
                            .url(UPLOAD_URL)
                            .addHeader("Authorization", "Bearer " + token)
                            .addHeader("Dropbox-API-Arg", object.toString())
                            .post(RequestBody.create(MediaType.parse("application/octet-stream"), lfe))
                            .build();

                    // execute blocks, which is why the observable is subscribed on the IO
                    // scheduler.
                    Response response = client.newCall(request).execute();
                    // Closed at once because only the status is read, and the status stays
                    // readable after close.
                    response.close();
                    if (!response.isSuccessful())
                    {
                        e.onError(new IOException("Dropbox error: " + response.toString()));
                        return;
                    }

                    progress += lfe.length();
                    // Example: files of 300 and 700 bytes report 30 then 100; a total of 0 reports
                    // 100 rather than divide by zero.
                    int pc = total == 0 ? 100 : (int) (100 * progress / total);
                    e.onNext(new Progress("Uploading", pc, false));
                }
                e.onComplete();
            });
        });

        return observable.subscribeOn(Schedulers.io());

    }

    /**
     * A saved token is returned at once and is not checked with the server; otherwise the result
     * arrives only after the browser round trip and the code exchange.
     */
    public Single<String> getToken()
    {
        final String token = delegate.getDefaultDataStore().getString(TOKEN);
        if(token != null && !token.isEmpty())
            return Single.just(token);

        Single<String> single = Single.create((e) -> {

            // Waits for the first URI event starting with RESPONSE_URL; the timeout sits before
            // the filter, so it fails only after a minute with no event of any kind.
            disposable = delegate.getEventObservable()
                    .timeout(1, TimeUnit.MINUTES)
                    .filter((event) ->
                            event.action == BlueMaxEvent.Action.URI &&
                            event.data.toString().startsWith(RESPONSE_URL))
                    .take(1)
                    .observeOn(delegate.getMainScheduler())
                    .subscribe((event) -> {
                        String url = (String) event.data;
                        CJLog.logMsg("Got return url %s", url);
                        // Android's parser, as the app's scheme need not be a strict URI scheme.
                        Uri uri = Uri.parse(url);
                        CJLog.logMsg("Got return URI %s", uri.toString());

                        // The query is split by hand on & and =; values are not URL-decoded, and a
                        // pair that does not split into exactly two parts is skipped.
                        String ref = uri.getQuery();
                        if (ref != null) {
                            String[] ss = ref.split("&");
                            for (String s : ss) {
                                String[] r = s.split("=");
                                // The first code or error_description pair ends the search.
                                if (r.length == 2 && r[0].equalsIgnoreCase("code")) {
                                    String code = r[1];
                                    CJLog.logMsg("Got code");
                                    if (!e.isDisposed())
                                        e.onSuccess(code);
                                    return;
                                }
                                else if(r.length == 2 && r[0].equalsIgnoreCase("error_description")) {
                                    String error = r[1];
                                    if (!e.isDisposed())
                                        e.onError(new IOException(error));
                                    return;
                                }
                            }
                            CJLog.logMsg("No code in return value");
                            if (!e.isDisposed())
                                e.onError(new IOException("No token in return value"));
                        } else if (!e.isDisposed())
                            e.onError(new IOException("bad return from Dropbox auth"));
                    }, (throwable) -> {
                        // Timeout and stream errors reach the Single; once it is disposed they are
                        // only logged.
                        if (!e.isDisposed())
                            e.onError(throwable);
                        else
                            CJLog.logException(throwable);
                    });

            // The page is opened only after the listener has subscribed, so the reply cannot
            // arrive before anything is waiting for it.
            String url = AUTH_URL + "&redirect_uri=" + URLEncoder.encode(RETURN_URL, "UTF-8");
            if (!delegate.openUrl(url))
                e.onError(new IOException("Unable to open Dropbox auth URL"));

        });

        return single.flatMap((code) -> {
            // Exchanged with the authorization_code grant on the IO scheduler, passing the same
            // redirect URI as the authorize step.
            return retrofit.create(DropboxEndpoints.class).getToken(code, "authorization_code", APP_KEY, SECRET, RETURN_URL)
                    .subscribeOn(Schedulers.io());
        }).flatMap((dropboxAuthToken) -> {
            CJLog.logMsg("Got token");
            // Saved so the next getToken returns it without authorizing.
            delegate.getDefaultDataStore().putString(TOKEN, dropboxAuthToken.getAccess_token());

            return Single.just(dropboxAuthToken.getAccess_token());
        });

    }
}

/*
 * Logs on to the SavvyAnalysis website by scraping its HTML login form, lists the account's
 * aircraft from an HTML table, and uploads log files as multipart forms to a chosen aircraft. One
 * HttpConnector carries cookies and a Referer header from request to request; resetConnector
 * builds it fresh and restoreState reloads saved cookies and logon time for the same user.
 * lazyLogon logs on only when the last logon is over four hours old, and doPost and
 * getAircraftList force a new logon when the site answers with its login page. User name and
 * password must be set before any logon, and upload needs dataUrl set first.
 */
package com.callazo.comms;

import com.callazo.data.LogFileEntry;
import com.callazo.data.Progress;
import com.callazo.data.SavvyAircraft;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.DataStore;
import com.callazo.utility.FormData;
import com.callazo.utility.HttpConnector;
import com.callazo.utility.Parameter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SavvyConnector {
    public static final String SAVVY_CONNECTION_STATE = "savvy_connection_state";
    public static final String CSRFMIDDLEWARETOKEN = "csrfmiddlewaretoken";
    /**
     * URL_BASE ends in a slash for page paths; URL_HOST_NAME has none, since dataUrl is a path
     * appended to it.
     */
    static final String URL_BASE = System.getProperty("bluemax.savvy.url", "https://www.savvyanalysis.com") + "/";

    public static final String URL_SHOWFILE = URL_BASE + "show_file/";
    static final String URL_ACLIST = URL_BASE + "upload_aircraft_select";

    static final String URL_LOGINFORM = URL_BASE + "login";
    static final String URL_HOST_NAME = System.getProperty("bluemax.savvy.url", "https://www.savvyanalysis.com");
    /**
     * Data-store key prefix; with a file name appended it holds that file's Savvy id.
     */
    public static final String LOGFILE_UPLOADED = "savvy_logfile_id_";
    /**
     * Four hours in milliseconds: 4 × 3,600,000 = 14,400,000.
     */
    static final long LOGON_DELAY = 4 * 3600000;
    private static final int TIMEOUT = 20000;

    private DataStore dataStore;
    private static SavvyConnector singleton;

    private String userName;
    private String password;
    private String dataUrl;

    private long lastLogon;
    private HttpConnector httpConnector;

    /**
     * Cached after the first successful fetch; getAircraftList then returns it without a request
     * for the life of the singleton.
     */
    private ArrayList<SavvyAircraft> aircrafts;
    private Gson gson = new Gson();
    private ObservableEmitter<Progress> emitter;

    /**
     * userName is still null here, so the restoreState inside resetConnector restores nothing.
     */
    private SavvyConnector(BlueMAXAppDelegate delegate) {
        this.dataStore = delegate.getDefaultDataStore();
        resetConnector();
    }

    public static SavvyConnector getConnector(BlueMAXAppDelegate delegate) {
        if (singleton == null)
            singleton = new SavvyConnector(delegate);
        return singleton;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Judged only from the clock: true for four hours after the last logon, whatever the server's
     * session state.
     */
    boolean isLoggedIn() {
        return lastLogon + LOGON_DELAY > System.currentTimeMillis();
    }

    /**
     * A new connector drops all cookies and the Referer; restoreState then reloads a saved session
     * only if it belongs to the current user.
     */
    protected void resetConnector() {
        httpConnector = new HttpConnector();
        httpConnector.setTimeout(TIMEOUT);
        httpConnector.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:42.0) Gecko/20100101 Firefox/42.0");
        httpConnector.setRequestProperty("Origin", "https://www.savvyanalysis.com/");
        httpConnector.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpConnector.setRequestProperty("Pragma", "no-cache");
        httpConnector.setRequestProperty("Cache-Control", "no-cache");

        restoreState();
    }

    /**
     * Retries once on IOException and lets a second failure through; after success the connector's
     * URL becomes the Referer of the next request.
     */
    protected void postRequest(List<Parameter> postData) throws IOException {
        try {
            httpConnector.postRequest(postData);
        } catch (IOException ex) {
            httpConnector.postRequest(postData);
        }
        URL lastUrl = httpConnector.getUrl();
        if (null != lastUrl) {
            httpConnector.setRequestProperty("Referer", lastUrl.toString());
        }
    }

    /**
     * Same single retry and Referer update as postRequest, for a GET.
     */
    protected void getRequest() throws IOException {
        try {
            httpConnector.getRequest();
        } catch (IOException ex) {
            httpConnector.getRequest();
        }
        URL lastUrl = httpConnector.getUrl();
        if (null != lastUrl) {
            httpConnector.setRequestProperty("Referer", lastUrl.toString());
        }
    }

    /**
     * Kept as JSON in the data store so restoreState can resume the session for the same user.
     */
    public void saveState() {
        ConnectionState state = new ConnectionState();
        state.cookies = httpConnector.getCookieManager().getJSON();
        state.lastLogon = lastLogon;
        state.username = userName;
        dataStore.putString(SAVVY_CONNECTION_STATE, gson.toJson(state));
    }

    public void restoreState() {
        // Cleared first, so missing state or another user's state leaves the connector logged out.
        lastLogon = 0;
        String s = dataStore.getString(SAVVY_CONNECTION_STATE);
        if (s != null && !s.isEmpty()) {
            ConnectionState state = gson.fromJson(s, ConnectionState.class);
            if (state.username != null && state.username.equals(userName)) {
                lastLogon = state.lastLogon;
                httpConnector.getCookieManager().restoreJSON(state.cookies);
            }
        }
    }

    /**
     * Fetches the login form, takes the value of the first element named csrfmiddlewaretoken, and
     * posts it back with the credentials to the same URL; the reply HTML is returned for lazyLogon
     * to judge.
     */
    private String doLogon() throws IOException {
        setUrl(URL_LOGINFORM);
        getRequest();
        List<Parameter> postData = new ArrayList<>();
        String res =  httpConnector.getStringResult();
        Document doc = Jsoup.parse(res);
        Elements tokens = doc.getElementsByAttributeValue("name", CSRFMIDDLEWARETOKEN);
        String token;
        if (!tokens.isEmpty()) {
            token = tokens.get(0).attr("value");
        } else {
            throw new IOException("Invalid format of login form");
        }

        postData.add(new Parameter("username", userName));
        postData.add(new Parameter("password", password));
        postData.add(new Parameter("submit", "Log In"));
        postData.add(new Parameter(CSRFMIDDLEWARETOKEN, token));

        setUrl(URL_LOGINFORM);
        postRequest(postData);
        res =  httpConnector.getStringResult();
        httpConnector.disconnect();

        saveState();

        return res;
    }

    /**
     * Does nothing within four hours of the last logon. Otherwise it starts from a fresh connector
     * and judges the reply text: it must contain SavvyAnalysis and must not contain 'correct
     * username'. Any IOException is logged and rethrown with a logon-failed prefix.
     */
    private void lazyLogon() throws IOException {
        if (!isLoggedIn())
        {
            try {
                resetConnector();
                String res = doLogon();
                if (!res.contains("SavvyAnalysis"))
                    throw new IOException("Network error");
                if (res.contains("correct username"))
                    throw new IOException("Check username and password");
                lastLogon = System.currentTimeMillis();
                // Saved again now that the logon time is known, so a stored session is current.
                saveState();
                CJLog.logMsg("Set lastLogon time");
            } catch (IOException ex) {
                CJLog.logException(ex);
                throw new IOException("SavvyAnalysis logon failed:\n"+ex.getMessage());
            }
        }
    }

    private void setUrl(String url) throws IOException {
        httpConnector.setUrl(url);
        CJLog.logMsg("Set URL %s", url);
    }

    /**
     * A reply showing the login prompt means the session expired: lastLogon is zeroed so lazyLogon
     * really logs on, and the post is sent once more.
     */
    private String doPost(String url, List<Parameter> postData) throws IOException {
        setUrl(url);
        postRequest(postData);
        String res = httpConnector.getStringResult();
        httpConnector.disconnect();

        if (res.contains("Enter your username and password to login")) {
            lastLogon = 0;  //need force log in
            lazyLogon();
            if (!isLoggedIn())
                res = "Invalid login - check username and password";
            else {
                setUrl(url);
                postRequest(postData);
                res = httpConnector.getStringResult();
                httpConnector.disconnect();
            }
        }
        return  res;
    }

    /**
     * Logs on, builds one multipart form per file and posts them in order to the aircraft's page,
     * reading a JSON status from each reply; a status other than OK ends the stream with an error
     * and later files are not sent.
     */
    public Observable<Progress> upload(ArrayList<LogFileEntry> files) {
        Observable<Progress> observable = Observable.create((ObservableEmitter<Progress> e) -> {
            e.onNext(new Progress("Logging on", 0, false));
            lazyLogon();

            final String url = URL_HOST_NAME + this.dataUrl;
            // Every post below goes to this one URL.
            setUrl(url);
            // The aircraft id is the last path segment; split drops trailing empty strings, so
            // '/upload/42/' gives 42.
            String[] s = dataUrl.split("/");
            String id = s[s.length - 1];
            ArrayList<FormData> forms = new ArrayList<>();
            long total = 0;

            for (LogFileEntry lf : files) {
                FormData formData = new FormData();
                formData.add("name", lf.getName());
                formData.add("aircraft_id", id);
                formData.add("file", lf);
                forms.add(formData);
                // total sums the form sizes and is the denominator of the percentage.
                total += formData.getDataLength();
            }

            Type type = new TypeToken<Map<String, String>>() {}.getType();
            long sent = 0;
            int i = 0;
            for (FormData formData : forms) {
                CJLog.logMsg("Uploading %s", formData.getParameter("name"));
                // Unlike doPost, these posts have no retry and no re-logon.
                httpConnector.postRequest(formData);
                String res = httpConnector.getStringResult();

                Map<String, String> map = gson.fromJson(res, type);

                if ("OK".equals(map.get("status"))) {
                    int savvyId = Integer.parseInt(map.get("id"));
                    // The Savvy id is stored under the file name and also set on the entry. i
                    // keeps files and forms in step.
                    dataStore.putInt(LOGFILE_UPLOADED + formData.getParameter("name"), savvyId);
                    sent += formData.getDataLength();
                    // Example: forms of 400 and 600 bytes report 40 then 100.
                    e.onNext(new Progress("Uploading", (int) (100 * sent / total), false));
                    files.get(i).setSavvyId(savvyId);
                } else {
                    e.onError(new IOException("Upload failed: " + map.get("status")));
                    return;
                }
                i++;
            }

            e.onComplete();
        });

        return observable.subscribeOn(Schedulers.io());
     }

    /**
     * A cached list is returned at once. Otherwise it logs on and loads the aircraft page; if the
     * connector's URL afterwards contains the login form address, it logs on once more and reloads
     * before reading the aircraft-table element.
     */
    public Single<ArrayList<SavvyAircraft>> getAircraftList() {

        if(aircrafts != null)
            return Single.just(aircrafts);

        Single<ArrayList<SavvyAircraft>> single = Single.create((SingleEmitter<ArrayList<SavvyAircraft>> e) -> {

            lazyLogon();
            if (!isLoggedIn()) {
                e.onError(new IOException("Not logged in - check username and password"));
                return;
            }

            setUrl(URL_ACLIST);

            getRequest();

            // redirected to the login page: log on again and retry
            if (httpConnector.getUrl().toString().contains(URL_LOGINFORM)) {
                lastLogon = 0;  //need force log in
                lazyLogon();
                if (!isLoggedIn()) {
                    e.onError(new IOException("Not logged in - check username and password"));
                    return;
                }
                setUrl(URL_ACLIST);
                getRequest();
            }

            ArrayList<SavvyAircraft> list = new ArrayList<>();

            String res = httpConnector.getStringResult();

            Document doc = Jsoup.parse(res);
            Element table = doc.getElementById("aircraft-table");
            // Default columns when no header matches: tail at index 1, model at 4. A th reading
            // Tail or Aircraft Model sets the index to its position among all th cells of the
            // table.
            int tailIdx = 1;
            int modelIdx = 4;
            int i = 0;
            Elements ths = table.select("th");
            for (Element th : ths) {
                if ("Tail".equalsIgnoreCase(th.text()))
                    tailIdx = i;
                else if ("Aircraft Model".equalsIgnoreCase(th.text()))
                    modelIdx = i;
                i++;
            }

            // Only rows carrying a data-url are read as aircraft, and that attribute is kept with
            // the tail and model.
            Elements trs = table.select("tr[data-url]");
            for (Element tr : trs) {
                Elements rows = tr.getElementsByTag("td");
                list.add(new SavvyAircraft(rows.get(tailIdx).text(),rows.get(modelIdx).text(),tr.attr("data-url")));
            }

            aircrafts = list;

            e.onSuccess(list);
        });

        return single.subscribeOn(Schedulers.io());
    }

    public interface Listener {
        void updateStatus(String status, int progress, int total);
    }

    /**
     * Gson shape of the saved session; cookies holds the cookie manager's own JSON string.
     */
    class ConnectionState {
        String username;
        String cookies;
        long lastLogon;
    }
}

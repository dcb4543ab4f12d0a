/*
 * Shows the beam bar as a WebView inside a LinearLayout once a local NMC media service is running.
 * Construction starts NMC through NMCController; when it reports RUNNING, onNMCReadyWithPort
 * switches to the UI thread, builds and configures the WebView and loads the beam page with the
 * NMC port appended. Listener.js from assets is injected once, after the first application.html
 * resource load or console message, whichever comes first. The page then calls onMessage through
 * the AndroidEventInterface bridge, and its "state" values resize the view and raise READY.
 * BeamItem posts beam requests into the page, and destroy stops NMC and the WebView.
 */
package com.pv.twonky.nativebeam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pv.util.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created on a thread with a Looper, because mHandler binds to the constructing thread;
 * the WebView, and therefore BeamItem, is unavailable until NMC reports its port.
 */
public class BeamViewController extends LinearLayout implements NMCControllerListener {
    private static final String APPLICATION_NAME = "TwonkyNativeBeamSDK";
    private static final String TAG = "PVVIEW";
    private static final String JS_INTERFACE_EVENT = "AndroidEventInterface";
    /**
     * Null until onNMCReadyWithPort has run on the UI thread; every WebView call in this class
     * depends on that having happened.
     */
    private BeamWebView mWebView;
    private static String CUSTOMER_NAME_AND_ID = "customerNamePlaceholder";
    /**
     * Already carries a query string, so later parameters such as the NMC port are joined with
     * '&'.
     */
    private static final String HTML_PATH = "ui/application.html?beam-logger-level=debug&twonky-logger-level=debug";
    public static final String NETGEAR22_BEAM_IP = "192.168.1.2";
    public static final String NETGEAR22 = "http://" + NETGEAR22_BEAM_IP + ":8000/src/" + HTML_PATH;
    public static final String NATIVESTAGING_BEAM_IP = "staging-portal.example";
    public static final String NATIVESTAGINGERIC = "http://" + NATIVESTAGING_BEAM_IP + "/plugins/beambutton/dev/dist/" + HTML_PATH;
    /**
     * Static and mutable, so a change made by command affects every instance and applies on the
     * next loadURL.
     */
    public static String BEAM_MAIN_URL = NATIVESTAGINGERIC;
    protected static final CharSequence JSLOAD_TRIGGER = "application.html";
    protected static final CharSequence BEAM_TRIGGER = "checkmark_icon.png";
    /**
     * Port text from NMC, "-1" when NMC could not report one; it is set on the UI thread just
     * before the WebView is built.
     */
    protected String mNMCPort;
    protected boolean scriptsLoaded = false;
    private Context mContext;
    private BeamInterface beamInterface;
    private BeamLogInterface beamLogInterface;
    private BeamWebView webView;
    /**
     * Ensures listener.js is injected only once per instance, whichever trigger fires first.
     */
    private boolean firstTime = true;
    /**
     * Limits the ready toast and the READY event to the first Closed state.
     */
    private boolean beamBarReadyMsg = false;
    /**
     * Cache filled by the first getUserAgentString call and reused afterwards.
     */
    private String MF_USER_AGENT_STRING = null;
    private NMCController mNMCController;

    // Handler to refresh height of WebView from JavaScript
    private Handler mHandler = new Handler() {
        // Runs 200 ms after each updateWebView call, on the Looper of the thread that built this
        // view. It replaces the WebView layout params with wrap-content width and zero height; the
        // message content is ignored.
        @Override
        public void handleMessage(Message msg) {
            // Set WebView Height
            mWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0));
        }
    };


    /**
     * Both constructors start NMC at once; nothing is shown until NMC answers with a port.
     */
    public BeamViewController(Context context) {
        super(context);
        setView(context);
    }

    public BeamViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setView(context);
    }

    /**
     * Returns false for an empty URL, before the WebView exists, or if building the JSON fails.
     * Otherwise it makes the view visible and sends {"type":"beam","data":{"data-href":URL}} to
     * the page with postMessage and target '*'. Visibility is set before the JSON is built, so it
     * also changes when the JSON step fails.
     */
    public boolean BeamItem(String URL) {
        if (TextUtils.isEmpty(URL) || mWebView == null) {
            return false;
        }
        show();
        String beamMessage;
        try {
            JSONObject data = new JSONObject();
            data.put("data-href", URL);
            JSONObject beam = new JSONObject();
            beam.put("type", "beam");
            beam.put("data", data);
            beamMessage = beam.toString();
        } catch (JSONException e) {
            return false;
        }
        // The message travels as a JavaScript string literal, so the page receives text and must
        // parse it itself.
        mWebView.loadUrl("javascript:parent.window.postMessage(" + toScriptStringLiteral(beamMessage) + ", '*');");
        return true;
    }

    private static String toScriptStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void setBeamInterface(BeamInterface beamInterface) {
        this.beamInterface = beamInterface;
    }

    public void setBeamLogInterface(BeamLogInterface beamLogInterface) {
        this.beamLogInterface = beamLogInterface;
    }

    /**
     * Stops NMC asynchronously through NMCStopTask and clears the controller, so a repeated call
     * does not stop it again.
     */
    public void destroy() {
        if (mNMCController != null) {
            mNMCController.destroy();
            mNMCController = null;
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    private void setView(Context context) {
        mContext = context;
        startNMC();
    }

    /**
     * Registers this view as the listener; results come back through onNMCReadyWithPort,
     * onNMCCouldNotStart or onNMCError.
     */
    private void startNMC() {
        mNMCController = new NMCController(mContext);
        mNMCController.start(this);
    }

    /**
     * Runs on the UI thread after NMC reports a port. Clients and settings are applied before the
     * first load so JavaScript and the user agent take effect for the initial page, and the cache
     * is cleared so the page is fetched again.
     */
    private void onLoadContainerView() {
        mWebView = createWebView();
        if (mWebView != null) {
            setWebChromeClient();
            setWebViewClient();
            setWebSettings();

            // Clear the Cache
            mWebView.clearCache(true);

            // Add JavaScript Interface: the page reaches onMessage alone
            mWebView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onMessage(String message) {
                    // The page's text is passed unchanged to the outer onMessage, which expects a
                    // JSON object.
                    BeamViewController.this.onMessage(message);
                }
            }, JS_INTERFACE_EVENT);

            // Load the WebView URL
            loadURL();
        }
    }

    private void loadURL() {
        mWebView.loadUrl(getBeamBarURL());
    }

    /**
     * With port 9000 the result is BEAM_MAIN_URL followed by &twonky-nmc-port=9000. When the port
     * contains -1, the fixed 9010 is used only for the com.pv.twonkybeam package. Any other app
     * gets the base URL with no port, plus a notice to the log interface.
     */
    private String getBeamBarURL() {
        String url = BEAM_MAIN_URL;
        if (mNMCPort.contains("-1") && mContext.getPackageName().equals("com.pv.twonkybeam")) {
            url += "&twonky-nmc-port=9010";
        } else if (mNMCPort.contains("-1")) {
            Log.e(TAG, "Invalid NMC Port");
            notifyBeamLogInterface("Invalid NMC Port");
        } else {
            url += "&twonky-nmc-port=" + mNMCPort; // use port from NMC
        }
        Log.e(TAG, "loadUrl " + url);
        return url;
    }

    /**
     * JavaScript and DOM storage are needed by the page and by script injection through
     * javascript: URLs; the user agent identifies this SDK and the device.
     */
    private void setWebSettings() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(getUserAgentString());
    }

    /**
     * Built once, then cached. The format is TwonkyNativeBeamSDK/<versionName>-<versionCode>
     * (Android <release>; <manufacturer> <model> Build/<display>), with "; " and the customer text
     * before the closing parenthesis only when CUSTOMER_NAME_AND_ID is non-null and does not start
     * with customerName. Without package info the prefix becomes TwonkyBeamBrowser/??.
     */
    public String getUserAgentString() {
        String appUADeviceInfo = "";
        String version;

        if (MF_USER_AGENT_STRING == null) {
            Log.v(TAG, "Customer name and ID: " + CUSTOMER_NAME_AND_ID);
            if ((CUSTOMER_NAME_AND_ID != null) && (!CUSTOMER_NAME_AND_ID.startsWith("customerName"))) {
                appUADeviceInfo = " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + " Build/" + Build.DISPLAY + "; " + CUSTOMER_NAME_AND_ID + ")";
            } else {
                appUADeviceInfo = " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + " Build/" + Build.DISPLAY + ")";
            }
            version = getAppVersion();
            if (version != null) {
                MF_USER_AGENT_STRING = APPLICATION_NAME + "/" + version + appUADeviceInfo;
                Log.v(TAG, "App user-agent substring " + MF_USER_AGENT_STRING);
            } else {
                MF_USER_AGENT_STRING = "TwonkyBeamBrowser/??" + appUADeviceInfo;
                Log.w(TAG, "Couldn't get package name info.  Setting App user-agent substring to " + MF_USER_AGENT_STRING);
            }
            Log.v(TAG, "MF_USER_AGENT_STRING: " + MF_USER_AGENT_STRING);
        }

        return MF_USER_AGENT_STRING;
    }

    /**
     * Returns versionName-versionCode, so name 2.1 with code 7 gives 2.1-7, or null when the
     * package manager cannot find this app.
     */
    public String getAppVersion() {
        int verC;
        String verN;
        String s;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verC = info.versionCode;
            verN = info.versionName;
            s = verN + "-" + verC;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't get app version");
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    private void setWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "onPageFinished");
                super.onPageFinished(view, url);
            }

            // Frequent NMC polling requests for state, volume, play index and renderer feeds are
            // logged at debug level so they do not flood the error log.
            @Override
            public void onLoadResource(WebView view, String url) {
                // Log entry for onLoadResource
                if (url.contains("/nmc/rpc/get_state?renderer=") ||
                        url.contains("/nmc/rpc/get_volume_percent?renderer=") ||
                        url.contains("/nmc/rss/renderer/RBuuid:") ||
                        url.contains("/nmc/rpc/get_playindex?renderer=")
                        ) {
                    Log.d(TAG, "onLoadResource " + url);
                } else {
                    Log.e(TAG, "onLoadResource " + url);
                }

                // The first resource whose URL contains application.html triggers the one-time
                // listener.js injection.
                if (url.contains(JSLOAD_TRIGGER)) {
                    Log.e(TAG, "got " + JSLOAD_TRIGGER);
                    onContentFinished();
                }
                // The checkmark image is only logged.
                if (url.contains(BEAM_TRIGGER)) {
                    Log.e(TAG, "got "+BEAM_TRIGGER);
                }
                super.onLoadResource(view, url);
            }
        });
    }

    private void setWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Print out Console messages from the WebView

                String log = cm.message();
                if (log.length() > 1 && log.charAt(1) == ':') {
                    String logMsg = log.substring(2) + " From line " + cm.lineNumber() + " of " + cm.sourceId() ;
                    char logL = log.charAt(0);
                    if (logL == 'd') {
                        Log.d("PVVIEWCM", logMsg);
                    } else if (logL == 'w') {
                        Log.w("PVVIEWCM", logMsg);
                    } else {
                        Log.e("PVVIEWCM", logMsg);
                    }
                } else {
                    Log.e("PVVIEWCM", cm.message() + " From line " + cm.lineNumber() + " of " + cm.sourceId());
                }
                // Any console output also counts as page activity, so listener.js is injected
                // after the first message if application.html was not seen first.
                onContentFinished();
                if (cm.message().contains("NMC selected:")) {
                    cm.message().substring(cm.message().indexOf(":"));
                }
                return true;
            }

            @Override
            // LEGACY
            public void  onConsoleMessage (String message, int lineNumber, String sourceID) {
                Log.e(TAG, message + " -- From line " + lineNumber + " of " + sourceID);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }


    /**
     * The same view is stored in webView and, through the return value, in mWebView; it fills the
     * layout width and is added as a child of this layout.
     */
    private BeamWebView createWebView() {
        webView = new BeamWebView(mContext);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(webView);
        return webView;
    }

    private void show() {
        this.setVisibility(VISIBLE);
    }

    /**
     * Reached from a Closed state; it shows a short toast at the top and sends READY to the
     * BeamInterface, if one is set, at most once per instance.
     */
    protected void onBeamReady() {
        if (!beamBarReadyMsg) {
            final String text = "Beam bar is ready";
            final int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(mContext, text, duration);
            // Show the toast at the top center
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
            toast.show();
            beamBarReadyMsg = true;
            if (beamInterface != null)
                beamInterface.BeamEventHandler(BeamInterface.BeamEvent.READY);
        }
    }

    protected void onContentFinished() {

        if (firstTime) {
            // Inject the local listener script once
            loadLocalJS("listener.js");
            firstTime = false;
        }
    }

    /**
     * Reads an asset and runs it through a javascript: URL. Lines are joined without newline
     * characters, so the script must still work as a single line, for example with
     * semicolon-terminated statements and no // comments. If reading fails, the error is logged
     * and whatever was read, possibly nothing, is still injected.
     */
    protected void loadLocalJS(String file) {
        Log.d(TAG, "loading JS file: " + file);
        String jscontent = "";
        try {
            AssetManager am = mContext.getAssets();
            InputStream is = am.open(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;

            while ((line = br.readLine()) != null) {
                jscontent += line;
            }
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "!!!!!!!!!!!!!!! exception in loadJS: " + e);
        }
        Log.w(TAG, "injecting script: " + jscontent);
        mWebView.loadUrl("javascript:" + jscontent);
    }

    /**
     * This is used for message communication that needs to be handled by the BeamViewController class in the Application
     *
     * @param message JSON Object
     */
    public void onMessage(String message) {
        Log.w(TAG, "onMessage: " + message);
        try {
            // Input that is not a JSON object throws JSONException and is ignored by the empty
            // catch.
            JSONObject json = new JSONObject(message);
            Log.i(TAG, "<jsonobject>\n" + json.toString() + "\n</jsonobject>");
            // Names and values are walked in parallel by index; only the key "state" has an
            // effect, and other keys are just logged.
            JSONArray nameArray = json.names();
            JSONArray valArray = json.toJSONArray(nameArray);

            for (int i = 0; i < valArray.length(); i++) {
                Log.i(TAG, "<jsonname" + i + ">\n" + nameArray.getString(i) + "\n</jsonname" + i +
                        ">\n<jsonvalue" + i + ">\n" + valArray.getString(i) + "\n</jsonvalue" +
                        i + ">");
                if (nameArray.getString(i).equals("state")) {
                    String State = valArray.getString(i);
                    final int BEAMBAR_CLOSED = 0;
                    final int BEAMBAR_BASESIZE = 112;
                    final int BEAMBAR_LARGE = 192;
                    final int BEAMBAR_SMALL = 22;
                    int webContentSize;

                    // States map to heights as follows: Closed is 0 and also signals ready;
                    // FirstTime, RequirementsCheck and PlayerSelection are 192; Minimized is 22;
                    // Beaming and any unknown state are 112. Example: {"state":"Minimized"} calls
                    // updateWebView(22).
                    if (State.equals("Closed")) {
                        webContentSize = BEAMBAR_CLOSED;
                        onBeamReady();
                    } else if (State.equals("FirstTime")) {
                        webContentSize = BEAMBAR_LARGE;
                    } else if (State.equals("RequirementsCheck")) {
                        webContentSize = BEAMBAR_LARGE;
                    } else if (State.equals("Minimized")) {
                        webContentSize = BEAMBAR_SMALL;
                    } else if (State.equals("PlayerSelection")) {
                        webContentSize = BEAMBAR_LARGE;
                    } else if (State.equals("Beaming")) {
                        webContentSize = BEAMBAR_BASESIZE;
                    } else {
                        webContentSize = BEAMBAR_BASESIZE;
                    }
                    updateWebView(webContentSize);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Passes the height to the BeamWebView, then queues a message so mHandler resets the layout
     * params 200 ms later. Each call queues its own message, and earlier messages are not removed.
     */
    private void updateWebView(int webContentSize) {
        Log.w(TAG, "updateWebView with: " + webContentSize);

        mWebView.setInternalHeightInPixel(webContentSize);
        // Set a Handler to reset the layout
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 200);
    }


    /**
     * May be called from an NMC thread; post moves the port assignment and WebView creation onto
     * this view's UI thread and keeps them in that order.
     */
    @Override
    public void onNMCReadyWithPort(final String port) {
        Log.e(TAG, "NMC Port is at: " + port);
        post(new Runnable() {
            @Override
            public void run() {
                mNMCPort = port;
                onLoadContainerView();
            }
        });
    }

    /**
     * ABORT is also delivered on the UI thread through post.
     */
    @Override
    public void onNMCCouldNotStart() {
        post(new Runnable() {
            @Override
            public void run() {
                if (beamInterface != null)
                    beamInterface.BeamEventHandler(BeamInterface.BeamEvent.ABORT);
            }
        });
    }

    /**
     * Not posted, so the log callback runs on the caller's thread; errors raised by NMCStartTask
     * arrive on that task's background thread.
     */
    @Override
    public void onNMCError(String errorMsg) {
        notifyBeamLogInterface(errorMsg);
    }

    /**
     * Only changeServer with DevNetgear22 has an effect. It switches the static BEAM_MAIN_URL for
     * every instance and reloads this WebView, which must already exist.
     */
    private void command(String command, String parameter) {
        if (command.equals("changeServer")) {
            if (parameter.equals("DevNetgear22")) {
                BEAM_MAIN_URL = NETGEAR22;
                loadURL(); // reload webview
            }
        }
    }

    private void notifyBeamLogInterface(String message) {
        if (beamLogInterface != null)
            beamLogInterface.BeamLogMessageHandler(message);
    }

}

/*
 * Runs a game's account flow against a server whose base URL, product id and other settings come
 * from the app's manifest meta-data. Entry points such as login, uploadScore, doLogin and
 * doQuickStart build a JSON body, and PostTask POSTs it off the UI thread. It then calls a method
 * of this class by name through reflection, such as onLoginReply or onScoreReply. Replies update
 * shared fields such as login state, user id, return status and message, and are reported to the
 * game through onReturnToDev. Page changes on ZensatorActivity go through runOnDialog, which holds
 * one action until that activity resumes if mZensatorActivity is not yet set. Saved accounts live
 * in a private SharedPreferences file as parallel JSON arrays that saveLogin keeps in step.
 */
package com.zensator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Zensator account SDK: login, register, guest, Facebook, binding, profile, scores and
 * support, shown in ZensatorActivity over the game activity. Results go to the game through
 * ZensatorInterface.onReturn(status, message).
 */
public class Zensator {
    // Status codes handed to the game.
    public static final int STATUS_NONE = -1;
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGOUT_SUCCESS = 2;
    /**
     * post stores one of these two in mnFailStatus, and onLoginReply reports it when a reply's
     * status is not 0.
     */
    public static final int LOGIN_FAILED = 6;
    public static final int REGISTER_FAILED = 8;
    public static final int USER_CANCELED = 16;

    /**
     * When true, dp writes nothing to the debug log.
     */
    public static boolean mbProduction = false;

    private Activity mActivity;
    private ZensatorInterface mZensatorInterface;
    private ImageButton mAssistive = null;
    // What to do on the dialog once it has resumed, when it was asked before that.
    private Runnable mDialogAction = null;
    /**
     * Parameters of the most recent PostTask, set in doInBackground, callback name included;
     * retryPost sends them again unchanged.
     */
    private String[] mLastPost = null;
    /**
     * Set by login when a saved current account exists. onLoginReply reads and clears it to choose
     * between showing the login page and returning to the previous page after a failure.
     */
    private boolean mbAutoLogin = false;
    /**
     * True while a bind request is pending; a successful reply then opens the profile page instead
     * of reporting LOGIN_SUCCESS.
     */
    private boolean mbBinding = false;
    private boolean mbBound = false;
    private int mnFailStatus = LOGIN_FAILED;
    // The saved-login entry that a pending login request fills.
    private String msPendingName, msPendingKey, msPendingFbName;
    private int mnScore = 0, mnShake = 0;

    ZensatorActivity mZensatorActivity = null;

    String msProductId, msFbFansPage, msRedeemSwitch;
    String msLoginUrl, msRegisterUrl, msFbLoginUrl, msQuickStartUrl, msQuickLoginUrl, msBindUrl, msScoreUrl, msSupportURL;

    /**
     * STATUS_NONE until a reply or a logout sets it, and reset before each request.
     */
    int mnReturnStatus = STATUS_NONE;
    String msReturnMessage = null;
    String notifMessage = null;
    // 1 while the dialog was opened to log in.
    int nTag = 0;
    String msUserId = null;
    boolean mbLoggedIn = false;
    boolean mbProfileShown = false;
    boolean loginFromScore = false;
    boolean scoreAfterLogin = false;
    /**
     * Raw text of the last score reply, as onScoreReply received it.
     */
    String msScoreValue = null;
    /**
     * Rebuilt by every loadLoginPref call from the saved names; null when none are saved.
     */
    String[] mLoginPageParams = null;

    public Zensator(Activity activity, ZensatorInterface zensatorInterface) {
        mActivity = activity;
        mZensatorInterface = zensatorInterface;
        ZensatorActivity.mZensator = this;

        // If the lookup throws, this empty Bundle stays, so each get below returns null and
        // String.valueOf turns it into the text "null".
        Bundle meta = new Bundle();
        try {
            meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            dp("no meta-data: " + e);
        }
        String server = String.valueOf(meta.get("ZensatorServerUrl"));
        msProductId = String.valueOf(meta.get("ZensatorProductId"));
        msFbFansPage = String.valueOf(meta.get("ZensatorFbFansPage"));
        msRedeemSwitch = String.valueOf(meta.get("ZensatorRedeemSwitch"));
        // Each endpoint is the server value with a fixed path appended.
        msLoginUrl = server + "/login";
        msRegisterUrl = server + "/register";
        msFbLoginUrl = server + "/fblogin";
        msQuickStartUrl = server + "/guest/start";
        msQuickLoginUrl = server + "/guest/login";
        msBindUrl = server + "/bind";
        msScoreUrl = server + "/score";
        msSupportURL = server + "/support";

        // A request that arrives before the dialog has resumed waits here for it.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                // Only the dialog activity takes the held action. The field is cleared before
                // posting, so the action runs once.
                if (a instanceof ZensatorActivity && mDialogAction != null) {
                    final Runnable action = mDialogAction;
                    mDialogAction = null;
                    // Posted, so it runs after ZensatorActivity.onResume has finished.
                    new Handler(Looper.getMainLooper()).post(action);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    private static void dp(String s) {
        if (mbProduction == false)
            Log.d("GsDebug", "Zensator: " + s);
    }

    /**
     * Runs the action at once when the dialog is attached. Otherwise it keeps only this action and
     * replaces any action already held.
     */
    private void runOnDialog(Runnable action) {
        if (mZensatorActivity != null)
            action.run();
        else
            mDialogAction = action;
    }

    /**
     * Clearing the held action first means that only actions queued after this call run when the
     * new dialog resumes. The blogin extra tells the dialog whether it opened for login.
     */
    private void showDialog(boolean blogin) {
        mDialogAction = null;
        Intent intent = new Intent(mActivity, ZensatorActivity.class);
        intent.putExtra("blogin", blogin);
        mActivity.startActivity(intent);
    }

    /**
     * Opens the login dialog: a saved current account logs in by itself, otherwise the login page
     * shows.
     */
    public void login() {
        nTag = 1;
        mnReturnStatus = STATUS_NONE;
        String[] data = loadLoginPref();
        // data[3] is the saved current index as text, "-1" for none, so any index of 0 or above
        // starts an automatic login.
        int current = Integer.parseInt(data[3]);
        mbAutoLogin = current >= 0;
        // The dialog is started before the request, so the reply can act on it or wait for it
        // through runOnDialog. For example, names ["x","Guest"] with current 1 take the guest
        // path. A Facebook entry's key is the encoded "me" JSON, decoded here and sent again.
        showDialog(true);
        if (mbAutoLogin) {
            String name = parseArray(data[0]).optString(current);
            String key = decodeEncryptedPassword(getStringFromJsonArray(data[1], data[3]));
            if (name.equals("Guest"))
                doQuickStart(msQuickLoginUrl);
            else if (name.equals("Facebook_Enabled"))
                doFbLogin(key, false);
            else
                doLogin(name, key, false);
        } else {
            showLoginPage();
        }
    }

    private void showLoginPage() {
        runOnDialog(new Runnable() {
            @Override
            public void run() {
                mZensatorActivity.changePage(mZensatorActivity.PAGE_LOGIN);
            }
        });
    }

    public void uploadScore(int score, int shake) {
        // Kept for postScore. When nobody is logged in, scoreAfterLogin makes onLoginReply send
        // them after the login succeeds, instead of closing the dialog.
        mnScore = score;
        mnShake = shake;
        if (mbLoggedIn) {
            postScore(true);
        } else {
            scoreAfterLogin = true;
            login();
        }
    }

    public void getTopScore() {
        // Same request without the score and shake fields; with msUserId null, org.json leaves
        // user_id out of the body.
        postScore(false);
    }

    private void postScore(boolean withScore) {
        try {
            JSONObject json = new JSONObject().put("user_id", msUserId).put("product_id", msProductId);
            if (withScore)
                json.put("score", mnScore).put("shake", mnShake);
            // The callback name routes the reply to onScoreReply.
            new PostTask().execute(msScoreUrl, json.toString(), "onScoreReply");
        } catch (Exception e) {
            dp("score not sent: " + e);
        }
    }

    public void doLogin(String email, String password, boolean bind) {
        try {
            JSONObject json = new JSONObject().put("email", email).put("password", password);
            // A success saves the Base64 of the typed password as the key, with no Facebook name.
            post(bind, msLoginUrl, json, LOGIN_FAILED, email, getEncryptedPassword(password), "");
        } catch (Exception e) {
            dp("login not sent: " + e);
        }
    }

    public void doRegister(String email, String password, String phone, boolean bind) {
        try {
            // The server keeps the password in the form a login sends it.
            password = getEncryptedPassword(password);
            JSONObject json = new JSONObject().put("email", email).put("password", password).put("phone", phone);
            // On a failing reply, onLoginReply reports REGISTER_FAILED rather than LOGIN_FAILED.
            // With bind set, the request goes to the bind endpoint instead.
            post(bind, msRegisterUrl, json, REGISTER_FAILED, email, getEncryptedPassword(password), "");
        } catch (Exception e) {
            dp("register not sent: " + e);
        }
    }

    /**
     * fbUser is the Facebook "me" object as JSON text; it is also the key saved for the account.
     */
    public void doFbLogin(String fbUser, boolean bind) {
        try {
            // A user object without "id" throws from getString, so nothing is sent; name and email
            // fall back to empty text. The entry is saved under the fixed name Facebook_Enabled,
            // so there is one Facebook slot at most.
            JSONObject me = new JSONObject(fbUser);
            JSONObject json = new JSONObject().put("fb_id", me.getString("id")).put("name", me.optString("name")).put("email", me.optString("email"));
            post(bind, msFbLoginUrl, json, LOGIN_FAILED, "Facebook_Enabled", getEncryptedPassword(fbUser), me.optString("name"));
        } catch (Exception e) {
            dp("facebook login not sent: " + e);
        }
    }

    /**
     * msQuickStartUrl makes a new guest for this device; msQuickLoginUrl logs the saved guest in.
     */
    public void doQuickStart(String url) {
        try {
            JSONObject json = new JSONObject();
            String[] data = loadLoginPref();
            // For the guest-login URL, the key is found by the index of the "Guest" name and
            // decoded; a missing entry sends an empty key. Any other URL sends the device's
            // ANDROID_ID. The pending key is null, so onLoginReply takes the key from the reply's
            // guest_key.
            if (url.equals(msQuickLoginUrl))
                json.put("guest_key", decodeEncryptedPassword(getStringFromJsonArray(data[1], getIndexInJsonArray(data[0], "Guest"))));
            else
                json.put("device_id", Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
            post(false, url, json, LOGIN_FAILED, "Guest", null, "");
        } catch (Exception e) {
            dp("quick start not sent: " + e);
        }
    }

    /**
     * The reply callback gets only the reply text, so this stores what onLoginReply needs: the
     * status to report on failure, whether this is a bind, and the account entry to save. A second
     * post before the first reply overwrites this state.
     */
    private void post(boolean bind, String url, JSONObject json, int failStatus, String name, String key, String fbName) throws Exception {
        mbBinding = bind;
        mnFailStatus = failStatus;
        mnReturnStatus = STATUS_NONE;
        msPendingName = name;
        msPendingKey = key;
        msPendingFbName = fbName;
        json.put("product_id", msProductId);
        // A bind adds the current user id and goes to msBindUrl, whatever url was passed.
        if (bind)
            json.put("user_id", msUserId);
        new PostTask().execute(bind ? msBindUrl : url, json.toString(), "onLoginReply");
    }

    public void retryPost() {
        // Does nothing before the first request.
        if (mLastPost != null)
            new PostTask().execute(mLastPost);
    }

    public void doLogout(boolean showLogin) {
        mbLoggedIn = false;
        mbBound = false;
        msUserId = null;
        // Only the current index is cleared. Saved names and keys stay, so loadLoginPref still
        // lists them in mLoginPageParams.
        prefs().edit().putString("current", "-1").apply();
        if (mAssistive != null)
            mAssistive.setVisibility(View.GONE);
        mnReturnStatus = LOGOUT_SUCCESS;
        msReturnMessage = "logout success";
        // LOGOUT_SUCCESS reaches the game at once; no server request is made.
        onReturnToDev(null);
        if (showLogin && mZensatorActivity != null) {
            nTag = 1;
            loadLoginPref();
            mZensatorActivity.changePage(mZensatorActivity.PAGE_LOGIN);
        }
    }

    public void onReturnToDev(String reply) {
        dp("return to game: " + mnReturnStatus + " " + msReturnMessage);
        // The reply argument is not passed on; without an interface, the game hears nothing.
        if (mZensatorInterface != null)
            mZensatorInterface.onReturn(mnReturnStatus, msReturnMessage);
    }

    public void onLoginReply(String reply) {
        // Text that is not JSON parses to an empty object, whose missing status counts as 1, which
        // is a failure.
        final JSONObject ob = parseReply(reply);
        // Copied before the flag is cleared, so the dialog action, which may run later, still sees
        // it.
        final boolean auto = mbAutoLogin;
        mbAutoLogin = false;
        if (ob.optInt("status", 1) != 0) {
            mnReturnStatus = mnFailStatus;
            notifMessage = msReturnMessage = ob.optString("message", "Login failed");
            onReturnToDev(reply);
            runOnDialog(new Runnable() {
                @Override
                public void run() {
                    // Reloads the saved names so the page shows current data.
                    loadLoginPref();
                    if (auto)
                        mZensatorActivity.changePage(mZensatorActivity.PAGE_LOGIN);
                    else
                        mZensatorActivity.returnPage();
                }
            });
            return;
        }

        msUserId = ob.optString("user_id");
        mbBound = ob.optBoolean("bound");
        mbLoggedIn = true;
        // Email and Facebook logins bring their key in msPendingKey. A guest login has none, so
        // the key is the Base64 of the reply's guest_key. A full entry is saved when either is
        // present; otherwise only the current index moves to the pending name.
        String key = msPendingKey != null ? msPendingKey : getEncryptedPassword(ob.optString("guest_key"));
        if (msPendingKey != null || ob.has("guest_key"))
            saveLogin(msPendingName, key, getEncryptedPassword(msUserId), msPendingFbName);
        else
            saveCurrent(msPendingName);

        if (mbBinding) {
            mbBinding = false;
            runOnDialog(new Runnable() {
                @Override
                public void run() {
                    mZensatorActivity.changePage(mZensatorActivity.PAGE_PROFILE);
                }
            });
            return;
        }

        mnReturnStatus = LOGIN_SUCCESS;
        msReturnMessage = ob.optString("message", "login success");
        onReturnToDev(reply);
        // With scoreAfterLogin set, the dialog stays open and the score is sent. Otherwise the
        // dialog closes and the assistive button appears.
        if (scoreAfterLogin) {
            postScore(true);
        } else {
            runOnDialog(new Runnable() {
                @Override
                public void run() {
                    mZensatorActivity.finish();
                    initAssistive();
                }
            });
        }
    }

    public void onScoreReply(String reply) {
        msScoreValue = reply;
        // The dialog counts as up when this score followed a login, which opened it, or when it is
        // attached now. Otherwise the game's assistive button hides and a new dialog opens without
        // login.
        boolean dialogUp = scoreAfterLogin || mZensatorActivity != null;
        // Set for both cases: onResume of a dialog started without login shows the score.
        scoreAfterLogin = true;
        if (dialogUp) {
            runOnDialog(new Runnable() {
                @Override
                public void run() {
                    mZensatorActivity.showScore();
                }
            });
        } else {
            if (mAssistive != null)
                mAssistive.setVisibility(View.GONE);
            showDialog(false);
        }
    }

    public void onReturnSupportSubmit(String reply) {
        JSONObject ob = parseReply(reply);
        // The toast shows the server's message, or the failure default when there is none. Status
        // 0 clears msSupportUserMessage and opens the profile page; anything else returns to the
        // previous page.
        Toast.makeText(mActivity, ob.optString("message", "Submitting failed"), Toast.LENGTH_LONG).show();
        if (mZensatorActivity == null)
            return;
        if (ob.optInt("status", 1) == 0) {
            mZensatorActivity.msSupportUserMessage = null;
            mZensatorActivity.changePage(mZensatorActivity.PAGE_PROFILE);
        } else {
            mZensatorActivity.returnPage();
        }
    }

    private static JSONObject parseReply(String reply) {
        try {
            return new JSONObject(reply);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The floating button on the game screen that opens the profile; shown only while logged in.
     */
    public void initAssistive() {
        // Created once and added to the game's content view at the top left; later calls only
        // update its visibility. A missing asset leaves a null bitmap.
        if (mAssistive == null) {
            mAssistive = new ImageButton(mActivity);
            mAssistive.setImageBitmap(getBitmapFromAsset("asstvlogo.png"));
            mAssistive.setBackgroundColor(Color.TRANSPARENT);
            mAssistive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 because this dialog opens for the profile, not for login.
                    nTag = 0;
                    mbProfileShown = true;
                    mAssistive.setVisibility(View.GONE);
                    showDialog(false);
                }
            });
            mActivity.addContentView(mAssistive, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        mAssistive.setVisibility(mbLoggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public Bitmap getBitmapFromAsset(String name) {
        try {
            InputStream is = mActivity.getAssets().open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            dp("no asset " + name);
            return null;
        }
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("zensator", Activity.MODE_PRIVATE);
    }

    /**
     * [0] account names (emails, "Facebook_Enabled", "Guest"), [1] their keys and [2] their
     * server user ids, both encoded with getEncryptedPassword, all JSON arrays; [3] the index of
     * the current account, -1 for none; [4] the Facebook names, a JSON array by the same index.
     */
    public String[] loadLoginPref() {
        SharedPreferences sp = prefs();
        String[] data = new String[] { sp.getString("names", "[]"), sp.getString("keys", "[]"), sp.getString("ids", "[]"),
                sp.getString("current", "-1"), sp.getString("fbnames", "[]") };
        // Besides returning the data, this refreshes mLoginPageParams, which is why doLogout and
        // the failure path call it without using the result.
        JSONArray names = parseArray(data[0]);
        mLoginPageParams = names.length() == 0 ? null : new String[names.length()];
        for (int i = 0; i < names.length(); i++)
            mLoginPageParams[i] = names.optString(i);
        return data;
    }

    private void saveLogin(String name, String key, String id, String fbName) {
        String[] data = loadLoginPref();
        JSONArray names = parseArray(data[0]), keys = parseArray(data[1]), ids = parseArray(data[2]), fbnames = parseArray(data[4]);
        // Reuses the slot of an existing entry with the same name, otherwise appends. For example,
        // names ["Guest"] and a new email give index 1. Writing all four arrays at one index keeps
        // them parallel, and current points at that slot.
        int i = Integer.parseInt(getIndexInJsonArray(data[0], name));
        if (i < 0)
            i = names.length();
        try {
            names.put(i, name);
            keys.put(i, key);
            ids.put(i, id);
            fbnames.put(i, fbName);
        } catch (Exception e) {
            dp("login not saved: " + e);
        }
        prefs().edit().putString("names", names.toString()).putString("keys", keys.toString()).putString("ids", ids.toString())
                .putString("fbnames", fbnames.toString()).putString("current", String.valueOf(i)).apply();
        loadLoginPref();
    }

    private void saveCurrent(String name) {
        // A name that is not saved gives "-1", which means no current account.
        prefs().edit().putString("current", getIndexInJsonArray(loadLoginPref()[0], name)).apply();
    }

    private static JSONArray parseArray(String json) {
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The index of value in the JSON array, as text; "-1" when absent. */
    public String getIndexInJsonArray(String json, String value) {
        JSONArray array = parseArray(json);
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value))
                return String.valueOf(i);
        }
        return "-1";
    }

    /** The entry at the index given as text; "" when there is none. */
    public String getStringFromJsonArray(String json, String index) {
        try {
            // A non-numeric index also gives "".
            return parseArray(json).optString(Integer.parseInt(index), "");
        } catch (Exception e) {
            return "";
        }
    }

    public String getFacebookName(int i) {
        // An index past the end gives "".
        return parseArray(loadLoginPref()[4]).optString(i, "");
    }

    public boolean isGuestAvail() {
        return !getIndexInJsonArray(loadLoginPref()[0], "Guest").equals("-1");
    }

    private String currentName() {
        String[] data = loadLoginPref();
        // Empty when current is -1.
        return getStringFromJsonArray(data[0], data[3]);
    }

    public boolean isLoggedInByEmail() {
        String name = currentName();
        return !name.equals("") && !name.equals("Guest") && !name.equals("Facebook_Enabled");
    }

    public boolean isLoggedInByFb() {
        return currentName().equals("Facebook_Enabled");
    }

    public boolean isBound() {
        return mbBound;
    }

    public String getEncryptedPassword(String password) {
        // Base64 of the platform default charset bytes, on one line because of NO_WRAP;
        // decodeEncryptedPassword reverses it.
        return Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
    }

    public String decodeEncryptedPassword(String encoded) {
        try {
            // Text that is not valid Base64 gives "".
            return new String(Base64.decode(encoded, Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }

    private void invoke(String name, String arg) {
        try {
            // getMethod finds only public methods that take one String, so each callback name
            // given to PostTask or RunOnUiModeTask must name such a method. Failures are only
            // logged.
            Zensator.class.getMethod(name, String.class).invoke(this, arg);
        } catch (Exception e) {
            dp("cannot run " + name + ": " + e);
        }
    }

    /**
     * execute(url, json, callbackName): POSTs the JSON, then calls the Zensator method of that
     * name with the reply on the UI thread. A request that gets no reply shows a message page with
     * Retry.
     */
    public class PostTask extends AsyncTask<String, Void, String> {
        /**
         * Callback name taken in doInBackground for use in onPostExecute; an AsyncTask instance
         * runs only once, so it serves one request.
         */
        private String msCallback = null;

        @Override
        protected String doInBackground(String... params) {
            // Saved before connecting, so a failing request can be retried exactly as it was sent.
            mLastPost = params;
            msCallback = params[2];
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(params[1].getBytes("UTF-8"));
                os.close();
                // Codes of 400 and above read the error stream, so an error body still reaches the
                // callback as a reply instead of counting as no reply.
                InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // body gives "".
                Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                String reply = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                conn.disconnect();
                return reply;
            } catch (Exception e) {
                dp("post failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            if (reply != null) {
                invoke(msCallback, reply);
            } else {
                runOnDialog(new Runnable() {
                    @Override
                    public void run() {
                        mZensatorActivity.showMessages("Cannot reach the server. Please check your network and retry.");
                    }
                });
            }
        }
    }

    /** execute(methodName): runs that Zensator method on the UI thread. */
    public class RunOnUiModeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Only passes the name through, so the named method runs later on the UI thread;
            // invoke passes it a null argument.
            return params[0];
        }

        @Override
        protected void onPostExecute(String name) {
            invoke(name, null);
        }
    }
}

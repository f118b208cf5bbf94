/*
 * Runs the account dialog as a titleless Activity with a transparent window. Its pages (loading
 * spinner, login, email login, register, profile, support, score, and a message with retry) are
 * built in code and swapped into the single rounded layout mMainLayout. changePage fades that
 * layout out, calls showPage to rebuild it and fades it back in. The builders reached through
 * showPage record the current and previous page in mPageId and mLastPageId, which returnPage,
 * onKeyUp and onResume read to route back presses and resumes. User actions go to the static
 * mZensator object, and Facebook login results return through the CallbackManager that
 * onActivityResult feeds.
 */
package com.zensator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog-styled Activity whose first page depends on the "blogin" extra read in onCreate and on
 * the page ids kept below.
 */
public class ZensatorActivity extends Activity {
    /**
     * Static, so it outlives any one instance; getViewList replaces it with a fresh LinearLayout
     * whenever onCreate runs.
     */
    public static LinearLayout linearLayout;
    /**
     * Static link to the controller object that every user action goes through; nothing in this
     * class assigns it. isZensatorNull guards many uses, but onKeyUp, showProfilePage, showScore
     * and parts of showLoginPage and showRegisterPage read it directly, so it must be set before
     * those run.
     */
    public static Zensator mZensator = null;

    /**
     * Created in onCreate and shared with LoginManager; onActivityResult must forward to it or the
     * Facebook callbacks registered in onCreate never fire.
     */
    private CallbackManager mCallbackManager = null;
    private RelativeLayout mMainLayout = null;
    /**
     * Text of the last item picked in a spinner. The login page reads it as the chosen saved
     * account and the support page as the message category. Both pages write this one field, so it
     * keeps whatever was last picked until a spinner on the new page reports a selection.
     */
    private String msSpinnerSelected = null;
    /**
     * Id of the page now built, or 0 before any page exists or after back has closed the dialog;
     * each page builder called from showPage sets it.
     */
    private int mPageId = 0;
    /**
     * Page that was showing before mPageId; returnPage and onResume use it to decide where to go
     * next.
     */
    private int mLastPageId = 0;
    /**
     * True while the user is binding another login to the current account. The profile page sets
     * it before opening the login or Facebook page, the login and register pages relabel their
     * buttons from it, and each login, Facebook or register submission passes it on and then
     * clears it.
     */
    public boolean mbBindMode = false;

    /**
     * Page ids for showPage. They are final ints set to constants, so they can serve as case
     * labels even though they are not static; 0 is not a page and stands for none.
     */
    public final int PAGE_LOADING = 1;
    public final int PAGE_LOGIN = 2;
    public final int PAGE_REGISTER = 3;
    public final int PAGE_OTHERACC = 4;
    public final int PAGE_FACEBOOK = 5;
    public final int PAGE_PROFILE = 6;
    public final int PAGE_SUPPORT = 7;
    public final int PAGE_SCORE = 8;

    /**
     * Draft of the support form, saved when Submit passes the email check and written back into
     * the fields when showSupportPage builds the form again.
     */
    String msSupportUserEmail = null;
    String msSupportUserMessage = null;

    /**
     * Shakes a view to flag bad input. CycleInterpolator(7) turns the 0 to 10 pixel move into
     * seven back-and-forth swings over 1000 ms, spanning -10 to +10 pixels and ending where it
     * started.
     */
    private void doShakeAnim(View view) {
        Animation anim = new TranslateAnimation(0, 10, 0, 0);
        anim.setInterpolator(new CycleInterpolator(7));
        anim.setDuration(1000);
        view.startAnimation(anim);
    }

    /**
     * Logs under the tag "GsDebug" only when Zensator.mbProduction is false.
     */
    private void dp(String s) {
        if(Zensator.mbProduction == false)
            Log.d("GsDebug", "ZensatorActivity: " + s);
    }

    /**
     * Sets the enabled flag on a view and, recursively, on every descendant. Nothing here turns
     * them back on; the next page build discards these views and adds new, enabled ones.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;

            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Builds a LinearLayout holding one sans-serif TextView, stores it in the static linearLayout
     * field and also returns it. The layout is not added to mMainLayout here, and onCreate ignores
     * the returned view.
     */
    private View getViewList(Context c){
        linearLayout = new LinearLayout(c);
        AbsListView.LayoutParams llp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(llp);
        linearLayout.setId(1);

        TextView title = new TextView(c);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title.setLayoutParams(lps);
        title.setId(10);
        title.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));

        linearLayout.addView(title);

        return linearLayout;
    }

    /**
     * Returns true when mZensator is null. Each such call shows a toast, so a page that checks
     * several times shows several toasts.
     */
    private boolean isZensatorNull() {
        boolean result = false;
        if(mZensator == null) {
            Toast.makeText(this, "Cannot continue. mZensator is null!", Toast.LENGTH_LONG).show();
            dp("Cannot continue. mZensator is null!");
            result = true;
        }
        return result;
    }

    /**
     * Sets a background on any API level. View.setBackground exists from API 16 (JELLY_BEAN),
     * older releases only have setBackgroundDrawable, hence the lint suppressions.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setBkgndCompat(View view, Drawable drawable) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    /**
     * Gives a control its look. Radio buttons and check boxes get system on/off images. Button and
     * ImageButton get a StateListDrawable of RDrawable shapes in nColor, where nShape 0 rounds
     * both ends, 1 only the left end and 2 only the right end, so a 1 and a 2 side by side read as
     * one split button. nShape is ignored for radio buttons and check boxes, and other view types
     * are left unchanged.
     */
    private void setButtonShape(Object Obj, int nShape, int nColor) {
        StateListDrawable sld = new StateListDrawable();
        // One StateListDrawable serves every branch; each branch fills it with its own states.
        if(Obj instanceof RadioButton)
        {
            // for radio button => option combo
            // set check item image
            sld.addState(new int[] { android.R.attr.state_checked },
                    getResources().getDrawable(android.R.drawable.presence_online));

            // set uncheck item image
            sld.addState(new int[] { -android.R.attr.state_checked },
                    getResources().getDrawable(android.R.drawable.presence_invisible));

            ((RadioButton)Obj).setButtonDrawable(sld);
            ((RadioButton)Obj).setPadding(30, -5, 0, 0);
        }
        else if(Obj instanceof CheckBox)
        {
            // for check box
            // set check item image
            sld.addState(new int[] { android.R.attr.state_checked },
                    getResources().getDrawable(android.R.drawable.checkbox_on_background));

            // set uncheck item image
            sld.addState(new int[] { -android.R.attr.state_checked },
                    getResources().getDrawable(android.R.drawable.checkbox_off_background));

            ((CheckBox)Obj).setButtonDrawable(sld);
            ((CheckBox)Obj).setPadding(30, -5, 0, 0);
        }
        else
        {
            int nTransColor = Color.rgb(255 - Color.red(nColor), 255 - Color.green(nColor), 255 - Color.blue(nColor));

            // Pressed and focused look alike: both use nColor with an 8 pixel corner radius. Only
            // the disabled state differs, drawn in a fixed color.
            RDrawable pressedDrawable = new RDrawable(nColor, nShape, 8);
            RDrawable focusedDrawable = new RDrawable(nColor, nShape, 8);
            RDrawable disabledDrawable = new RDrawable(0xFFE0E0E0, nShape, 8);

            // Types other than Button and ImageButton return here with nothing applied.
            if(!(Obj instanceof Button || Obj instanceof ImageButton))
                return;

            // A StateListDrawable draws the first entry whose listed states all match the view, so
            // the order of these entries decides which shape shows when several match.
            sld.addState(new int[] { android.R.attr.stateNotNeeded }, focusedDrawable);
            sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, focusedDrawable);
            sld.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled  }, pressedDrawable);
            sld.addState(new int[] { android.R.attr.state_enabled }, pressedDrawable);
            sld.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);

            // ImageButton extends ImageView, not Button, so it needs its own branch; only Button
            // gets the centred white label.
            if(Obj instanceof Button)
            {
                ((Button)Obj).setTextColor(Color.WHITE);
                ((Button)Obj).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                setBkgndCompat((Button)Obj, sld);
            }
            else if(Obj instanceof ImageButton)
            {
                setBkgndCompat((ImageButton)Obj, sld);
            }
        }
    }

    /**
     * Builds the page for an id by calling its builder. PAGE_SCORE and unknown ids, 0 included,
     * build nothing and leave the current views in place; the score page is built by showScore
     * instead.
     */
    private void showPage(int pageid)
    {
        switch (pageid)
        {
            case PAGE_LOADING:
                showLoading();
                break;
            case PAGE_LOGIN:
                showLoginPage(false);
                break;
            case PAGE_REGISTER:
                showRegisterPage();
                break;
            case PAGE_OTHERACC:
                showLoginPage(true);
                break;
            case PAGE_FACEBOOK:
                showFacebookPage();
                break;
            case PAGE_PROFILE:
                showProfilePage();
                break;
            case PAGE_SUPPORT:
                showSupportPage();
                break;
            case PAGE_SCORE:
                break;
        }
    }

    /**
     * Switches pages with a fade. mMainLayout goes to alpha 0 over 600 ms, the new page is built
     * when that ends, and it then fades back to 1 over another 600 ms. mPageId keeps the old page
     * for the first 600 ms, because only the builder changes it. Before API 12 (HONEYCOMB_MR1),
     * where ViewPropertyAnimator.setListener is missing, the page is built at once.
     */
    public void changePage(final int nextPage)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            ViewPropertyAnimator animator = mMainLayout.animate();
            animator.setDuration(600);
            animator.translationY(0).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showPage(nextPage);
                    ViewPropertyAnimator animator = mMainLayout.animate();
                    animator.setDuration(600);
                    // A ViewPropertyAnimator keeps its listener for later animations, so it is
                    // cleared here; otherwise the end of the fade-in would rebuild the page and
                    // start another fade.
                    animator.translationY(0).alpha(1).setListener(null);
                }
            });
        } else {
            showPage(nextPage);
        }
    }

    /**
     * Results of the Facebook login activity started by showFacebookPage arrive here; passing them
     * to mCallbackManager is what triggers the FacebookCallback registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        dp("onActivityResult: " + requestCode + " | " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the dialog window and Facebook login. The theme and requestWindowFeature have to
     * come before setContentView, which Android needs for window features to take effect. No page
     * is built here; onResume, which follows, builds the first one from the page ids chosen below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dp("onCreate");

        // Replaces the process-wide default handler for uncaught exceptions on every thread; each
        // onCreate installs a new one.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

        Intent intent = getIntent();
        // getExtras() must not be null, so the starting intent has to carry extras; a missing
        // "blogin" key reads as false.
        boolean auto_login = intent.getExtras().getBoolean("blogin");

        // The SDK has to be initialized before the CallbackManager and LoginManager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // One callback serves every Facebook login this activity starts. On success a Graph "me"
        // request asks for the user's fields, and its response is passed on to mZensator.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        dp("onSuccess");
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // The full "me" object with the requested fields is passed
                                        // to doFbLogin as a JSON string, together with the current
                                        // bind mode, which ends with this submission.
                                        dp("fb response: " + response.toString() + " | " + object.toString());
                                        if(!isZensatorNull())
                                            mZensator.doFbLogin(object.toString(), mbBindMode);
                                        // Cleared even when mZensator is null, so bind mode never
                                        // outlives this response.
                                        mbBindMode = false;
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Comma-separated field list for the Graph API "me" request.
                        parameters.putString("fields", "id, name, email, gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error are only logged; the callback changes neither the page
                        // ids nor the views.
                        dp("facebook login canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        dp("facebook login failed error");
                    }
                });

        // The Holo dialog theme exists from API 11 (HONEYCOMB); earlier releases keep the theme
        // the activity was declared with.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is made transparent so only the rounded GradientDrawable on
        // mMainLayout shows, and touching outside the dialog does not close it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(false);

        // mMainLayout lives for the whole activity; every page builder empties it and adds its own
        // tree, and changePage animates it.
        mMainLayout = new RelativeLayout(this);
        mMainLayout.setPadding(30, 20, 30, 20);

        // A white fill, an 8 pixel corner radius and a 3 pixel dark gray border give the dialog
        // its frame.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(8);
        shape.setColor(Color.WHITE);
        shape.setStroke(3, Color.DKGRAY);

        setBkgndCompat(mMainLayout, shape);

        // Auto login starts with both ids at 0, which makes onResume show the loading spinner.
        // Otherwise both are PAGE_PROFILE, which makes onResume build the profile page without a
        // fade.
        if(auto_login)
        {
            mLastPageId = mPageId = 0;
        }
        else
        {
            mLastPageId = mPageId = PAGE_PROFILE;
        }

        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mMainLayout, p);

        getWindow().setGravity(Gravity.CENTER);

        // Fills the static linearLayout field; the returned view is not used.
        getViewList(this);
    }

    /**
     * Reports back to mZensator on the way out. It restores the assistive state if the profile was
     * shown, reports a cancel when no login result was set, and drops the activity reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dp("onDestroyed");
        if(!isZensatorNull()) {
            // mbProfileShown is cleared after initAssistive, so a second destroy does not run it
            // again.
            if (mZensator.mbProfileShown) {
                mZensator.initAssistive();

                mZensator.mbProfileShown = false;
            }
            // Treated as a user cancel only when no return status has been set yet, nTag is 1 and
            // there is no user id; the status and message are set before the task starts.
            if (mZensator.mnReturnStatus == Zensator.STATUS_NONE && mZensator.nTag == 1 && (mZensator.msUserId == null || mZensator.msUserId.equals(""))) {
                Toast.makeText(this, "Zensator Login User Canceled!", Toast.LENGTH_LONG).show();
                mZensator.mnReturnStatus = Zensator.USER_CANCELED;
                mZensator.msReturnMessage = "user canceled";
                mZensator.new RunOnUiModeTask().execute("onReturnToDev");
            }

            // Drops the back-reference set in onResume so the Zensator object no longer reaches a
            // destroyed activity, unless a newer instance has already taken it.
            if (mZensator.mZensatorActivity == this)
                mZensator.mZensatorActivity = null;
        }
    }

    /**
     * Only back is handled here; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // check if dispatched from score page
                if(mZensator.loginFromScore)
                {
                    mZensator.loginFromScore = false;
                    mZensator.scoreAfterLogin = false;
                    finish();

                    mZensator.initAssistive();
                } else {
                    // When no page takes the back press, the developer callback gets USER_CANCELED
                    // before the default back handling in super.onKeyUp closes the activity.
                    // Example: back on the register page returns true from returnPage and is
                    // consumed; back on the login page falls through to this cancel.
                    if(!returnPage()) {
                        if(isZensatorNull())
                        {
                            result = super.onKeyUp(keyCode, event);
                        }
                        else
                        {
                            mZensator.mnReturnStatus = Zensator.USER_CANCELED;
                            mZensator.msReturnMessage = "User canceled";
                            mZensator.onReturnToDev(null);

                            mPageId = 0;        // reset so disappear all views
                            result = super.onKeyUp(keyCode, event);
                        }
                    }
                    else
                        result = true;
                }

                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * deactivateApp pairs with activateApp in onResume for Facebook app event logging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        dp("onPause");
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        dp("onResume");

        // Both ids are 0 on the first resume after an auto-login onCreate; showLoading then sets
        // mPageId to PAGE_LOADING, so later resumes take the other branch.
        if(mPageId == 0 && mLastPageId == 0) {
            showLoading();
        } else {
            // Past the first-start case this relies on mZensator being set. A pending score
            // display takes precedence over the page ids.
            if(mZensator.scoreAfterLogin)
            {
                // showScore leaves mPageId and mLastPageId as they were.
                showScore();
            } else {
                // On a non-auto start both ids are PAGE_PROFILE, and showProfilePage keeps them
                // that way, so each resume on the profile rebuilds it straight away without a
                // fade.
                if(mPageId == PAGE_PROFILE && mLastPageId == PAGE_PROFILE)
                {
                    showPage(PAGE_PROFILE);
                }
                else
                {
                    // Goes to the page before the current one. Example: showFacebookPage sets
                    // mLastPageId to PAGE_LOGIN and mPageId to PAGE_FACEBOOK, so when the Facebook
                    // activity returns the login page is rebuilt with a fade. With mLastPageId at
                    // PAGE_SCORE or 0, showPage builds nothing and the views on screen stay.
                    changePage(mLastPageId);
                }
            }
        }

        AppEventsLogger.activateApp(this);

        // Set on every resume, so mZensator holds the most recently resumed instance.
        if(!isZensatorNull())
            mZensator.mZensatorActivity = this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        dp("onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        dp("onStop");
    }

    /**
     * Back navigation between pages. Returns true when the current page used the back press, and
     * false when the caller should treat back as leaving the dialog, which happens for
     * PAGE_LOGIN, PAGE_PROFILE, PAGE_SCORE and 0. PAGE_FACEBOOK returns true without changing
     * page, so back is used up on it and nothing happens.
     */
    public boolean returnPage()
    {
        boolean result = true;

        // Copied before the switch because the PAGE_REGISTER case overwrites mLastPageId before it
        // goes back to the old value.
        int last_page_id = mLastPageId;

        boolean bloggedin = mZensator != null && mZensator.mbLoggedIn;
        // Destination when leaving the other-account page: profile when logged in, login
        // otherwise. A null mZensator counts as logged out.
        int target_page = bloggedin ? PAGE_PROFILE : PAGE_LOGIN;

        switch (mPageId)
        {
            // Back on the spinner returns to the form it replaced, or closes the dialog when there
            // was none. Example: pressing Login on the login page calls showLoading, leaving
            // mLastPageId at PAGE_LOGIN, so back rebuilds the login page.
            case PAGE_LOADING:
                if(mLastPageId == 0)
                    finish();
                else
                    changePage(mLastPageId);

                break;
            case PAGE_REGISTER:
                mLastPageId = (last_page_id == PAGE_OTHERACC) ? target_page : 0;
                // Goes back to the page register was opened from, using the copy taken before
                // mLastPageId was changed.
                changePage(last_page_id);
                break;
            // Leaving the email login page goes to target_page regardless of which page opened it.
            case PAGE_OTHERACC:
                mLastPageId = 0;
                changePage(target_page);
                break;
            case PAGE_FACEBOOK:
                break;
            // Back from support always goes to the profile page.
            case PAGE_SUPPORT:
                mLastPageId = 0;
                changePage(PAGE_PROFILE);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Starts the Facebook login activity after disabling every view on the current page, so
     * nothing can be tapped while it runs. The result comes back through onActivityResult to the
     * callback set up in onCreate, and onResume then rebuilds the page stored in mLastPageId.
     */
    public void showFacebookPage()
    {
        mLastPageId = mPageId;
        mPageId = PAGE_FACEBOOK;

        enableDisableView(mMainLayout, false);

        // Only public_profile and user_friends are requested here; the Graph request in onCreate
        // asks for its own list of fields.
        List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");

        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    public void showLoading()
    {
        // Recording the previous page is what lets back on the spinner return to it through
        // returnPage.
        mLastPageId = mPageId;
        mPageId = PAGE_LOADING;

        RelativeLayout mainLayout = new RelativeLayout(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(rlp);

        ProgressBar pgb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pgb.setId(1);

        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pgb.setLayoutParams(rlp2);
        pgb.setIndeterminate(true);
        // MULTIPLY tints the indeterminate drawable with the given color.
        pgb.getIndeterminateDrawable().setColorFilter(0xFF0099CC, PorterDuff.Mode.MULTIPLY);
        setBkgndCompat(pgb, new ColorDrawable(Color.TRANSPARENT));
        mainLayout.addView(pgb);

        // Replaces whatever page was showing. Callers use this directly, outside changePage, to
        // cover a form while its request runs.
        mMainLayout.removeAllViews();
        mMainLayout.addView(mainLayout);
    }

    /**
     * Builds the login page. With email_login set, or when mZensator.mLoginPageParams is null, it
     * shows email and password fields; otherwise it shows a spinner of saved accounts ending in
     * "Other Account". Each view is placed BELOW the one recorded in last_ctrl_id, so rows can be
     * left out without breaking the column. A Login or Bind button, a Back or Facebook button
     * beside it and a Register button follow, all inside a ScrollView.
     */
    public void showLoginPage(boolean email_login)
    {
        // save the current layout page so can go back when user presses back button
        mLastPageId = mPageId;
        mPageId = email_login ? PAGE_OTHERACC : PAGE_LOGIN;

        // Anonymous listeners can only capture final locals, so each "field is non-empty" flag
        // lives in a final array of mutable AtomicBooleans. filled[0] is email and filled[1] is
        // password. Both watchers run on the UI thread.
        final AtomicBoolean[] filled = new AtomicBoolean[]{new AtomicBoolean(false), new AtomicBoolean(false)};

        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams wrlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(wrlp);

        // show zensator logo
        ImageView logolbl = new ImageView(this);
        // View ids only need to be unique inside mainLayout; they exist for the RelativeLayout
        // BELOW rules.
        logolbl.setId(1);
        int margins = 10;

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.setMargins(0, margins, 0, margins);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logolbl.setLayoutParams(rlp1);
        if(!isZensatorNull())
            logolbl.setImageBitmap(mZensator.getBitmapFromAsset("gamesparklogo.png"));        // default is png
        logolbl.setScaleType(ImageView.ScaleType.CENTER);
        mainLayout.addView(logolbl);

        // Id of the lowest view placed so far; the next view is laid out below it. It moves from
        // the logo (1) to the quick start button (2), the error banner (7), the password field (5)
        // or spinner (3), then the button row (6).
        int last_ctrl_id = logolbl.getId();

        // show quick start button
        Button btnguestlogin = null;
        // The Quick Start button is created only when mZensator is set and isGuestAvail() returns
        // false.
        if(isZensatorNull() || mZensator.isGuestAvail())
        {
        }
        else
        {
            btnguestlogin = new Button(this);
            btnguestlogin.setId(2);
            setButtonShape(btnguestlogin, 0, 0xFFF7941E);

            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp2.addRule(RelativeLayout.BELOW, 1);
            btnguestlogin.setLayoutParams(rlp2);
            // The negative top padding raises the label, since RDrawable paints only the band from
            // about 5% to 80% of the button's height.
            btnguestlogin.setPadding(0, -20, 0, 0);
            btnguestlogin.setText("Quick Start");
            btnguestlogin.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            btnguestlogin.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnguestlogin.setTextColor(getResources().getColor(android.R.color.background_light));

            btnguestlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isZensatorNull()) {
                        showLoading();
                        // Quick Start sends msQuickStartUrl; picking the saved "Guest" entry and
                        // pressing Login sends msQuickLoginUrl instead.
                        mZensator.doQuickStart(mZensator.msQuickStartUrl);
                    }
                }
            });
            mainLayout.addView(btnguestlogin);

            last_ctrl_id = btnguestlogin.getId();
        }

        final TextView tverror = new TextView(this);
        tverror.setId(7);

        RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp0.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The banner sits below the quick start button when it exists, otherwise below the logo.
        rlp0.addRule(RelativeLayout.BELOW, last_ctrl_id);
        rlp0.setMargins(0,5,0,5);
        tverror.setLayoutParams(rlp0);

        tverror.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        tverror.setMaxLines(128);
        tverror.setTextColor(0xFFF9FBE7);
        // From here the page reads mZensator fields directly, so mZensator must be set before the
        // page is built.
        tverror.setText(mZensator.notifMessage);
        // should be set only with API level 17 onwards
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tverror.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            tverror.setBackground(new ColorDrawable(0xFFEF5350));
        }

        tverror.setPadding(15,15,15,15);

        mainLayout.addView(tverror);

        last_ctrl_id = tverror.getId();

        // the error banner is only shown after a failed login, then fades out
        if(mZensator.mnReturnStatus != Zensator.LOGIN_FAILED)
            tverror.setVisibility(TextView.GONE);
        else
        {
            // The banner stays fully visible for 3500 ms, fades over 2000 ms and is set GONE when
            // the fade ends, so it is gone about 5.5 s after the page is built.
            Handler h = new Handler();

            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                    animation1.setDuration(2000);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tverror.setVisibility(TextView.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    tverror.startAnimation(animation1);
                }
            }, 3500);
        }

        final Button btnlogin = new Button(this);

        ArrayList<String> obj_items = new ArrayList<String>();
        String[] ref_items = mZensator.mLoginPageParams;
        EditText editEmail = null;
        EditText editPassword = null;
        // Fields are shown on the email login page even when saved accounts exist; the spinner
        // appears only on the plain login page with a non-null account list. Example:
        // showLoginPage(false) with two saved accounts gives a three-item spinner, and
        // showLoginPage(true) gives the fields.
        if(!isZensatorNull() && (ref_items == null || email_login))
        {
            editEmail = new EditText(this);
            editEmail.setId(4);

            RelativeLayout.LayoutParams rlp2_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp2_1.setMargins(0, margins, 0, 0);
            rlp2_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp2_1.addRule(RelativeLayout.BELOW, tverror.getId());
            editEmail.setLayoutParams(rlp2_1);
            editEmail.setHint("Email...");
            editEmail.setMinLines(1);
            editEmail.setMaxLines(3);
            editEmail.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            editEmail.setTextAppearance(this, android.R.style.TextAppearance_Small);
            mainLayout.addView(editEmail);

            editEmail.addTextChangedListener(new EditTextWatcher(editEmail) {
                @Override
                public void afterTextChanged(Editable s) {
                    // Each watcher updates its own flag and then re-checks both, so Login turns on
                    // only once email and password are each non-empty, and off again as soon as
                    // either is cleared.
                    filled[0].set(s.length() > 0);
                    if(filled[0].get() && filled[1].get())
                        btnlogin.setEnabled(true);
                    else
                        btnlogin.setEnabled(false);
                }
            });

            editPassword = new EditText(this);
            editPassword.setId(5);

            RelativeLayout.LayoutParams rlp2_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp2_2.setMargins(0, 0, 0, margins);
            rlp2_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp2_2.addRule(RelativeLayout.BELOW, editEmail.getId());
            editPassword.setLayoutParams(rlp2_2);
            editPassword.setHint("Password...");
            editPassword.setMinLines(1);
            editPassword.setMaxLines(3);
            editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editPassword.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            editPassword.setTextAppearance(this, android.R.style.TextAppearance_Small);

            editPassword.addTextChangedListener(new EditTextWatcher(editPassword) {
                @Override
                public void afterTextChanged(Editable s) {
                    filled[1].set(s.length() > 0);
                    if(filled[0].get() && filled[1].get())
                        btnlogin.setEnabled(true);
                    else
                        btnlogin.setEnabled(false);
                }
            });
            mainLayout.addView(editPassword);

            last_ctrl_id = editPassword.getId();
        }
        else
        {
            if(!isZensatorNull())
            {
                for(int i = 0; i < ref_items.length; i++)
                {
                    String obj_str = ref_items[i];

                    // A stored "Facebook_Enabled" marker is shown as "fb: " plus the name
                    // getFacebookName returns for that position; the Login handler maps the "fb:"
                    // text back to the marker.
                    if(obj_str.equals("Facebook_Enabled")) obj_str = "fb: " + mZensator.getFacebookName(i);

                    obj_items.add(obj_str);
                }
            }
            // Other Account is always the last item. If the saved list is empty it is the only
            // item, and the spinner's first selection report opens PAGE_OTHERACC right away.
            obj_items.add("Other Account");

            // With the account list shown, the quick start button is hidden.
            if(btnguestlogin != null) btnguestlogin.setVisibility(View.GONE);

            Spinner listspin = new Spinner(this);
            listspin.setId(3);

            RelativeLayout.LayoutParams rlp1_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp1_2.setMargins(0, margins, 0, margins);
            rlp1_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp1_2.addRule(RelativeLayout.BELOW, last_ctrl_id);
            listspin.setLayoutParams(rlp1_2);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, obj_items);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listspin.setAdapter(adapter);

            listspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // For a Spinner, child 0 is the view showing the selected item, so its text is
                    // the item picked; choosing "Other Account" moves to the email login page at
                    // once.
                    TextView mytv = (TextView)parent.getChildAt(0);
                    mytv.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                    msSpinnerSelected = mytv.getText().toString();
                    if(msSpinnerSelected.equals("Other Account"))
                        changePage(PAGE_OTHERACC);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mainLayout.addView(listspin);

            last_ctrl_id = listspin.getId();
        }

        // Final copies for the click handler. Both are null in spinner mode, which is how the
        // handler tells the two modes apart.
        final EditText fetemail = editEmail;
        final EditText fetpassword = editPassword;

        // show login button
        LinearLayout btnlayout2 = new LinearLayout(this);
        btnlayout2.setId(6);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.setMargins(0, margins, 0, 0);
        rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2.addRule(RelativeLayout.BELOW, last_ctrl_id);
        btnlayout2.setLayoutParams(rlp2);

        setButtonShape(btnlogin, 1, 0xFFF7941E);
        // Width 0 with weights shares the row. Login has weight 1.0 and its neighbour 0.5 (Back)
        // or 1.0 (Facebook), so Login takes two thirds of the row beside Back and half of it
        // beside Facebook.
        LinearLayout.LayoutParams rlp3 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.setMargins(0, 0, 1, 0);
        rlp3.weight = 1.0f;
        btnlogin.setLayoutParams(rlp3);

        // Bind mode is read when the page is built, so the profile page sets it before calling
        // changePage.
        btnlogin.setText(mbBindMode ? "Bind" : "Login");

        btnlogin.setPadding(0, -20, 0, 0);
        btnlogin.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnlogin.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnlogin.setTextColor(getResources().getColor(android.R.color.background_light));
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull()) {
                    // In spinner mode the chosen account name stands in for the email, and the
                    // password stays empty until it is looked up below.
                    String email = msSpinnerSelected;
                    String password = "";

                    if (fetemail != null && fetpassword != null) {
                        email = fetemail.getText().toString();
                        password = fetpassword.getText().toString();
                    }

                    dp(String.format("email: %s", email));

                    // The format check applies only to typed emails; spinner mode (fetemail null)
                    // and "fb:" entries skip it.
                    if (fetemail != null && email.indexOf("fb:") == -1 && (email.indexOf("@") == -1 && email.indexOf(".") == -1)) {
                        dp("Email is not in correct format");
                        doShakeAnim(fetemail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!", Toast.LENGTH_LONG).show();
                    } else {
                        // The spinner replaces the form right away, so the button cannot be
                        // pressed twice while the request runs; back on the spinner returns to
                        // this page.
                        showLoading();
                        dp("do login or bind account");

                        // With typed credentials, the password is passed through
                        // getEncryptedPassword before doLogin.
                        if (fetemail != null && email.indexOf("fb:") == -1 && fetpassword != null) {
                            password = mZensator.getEncryptedPassword(password);
                            mZensator.doLogin(email, password, mbBindMode);

                            mbBindMode = false;
                        } else {
                            if (email.equals("Guest")) {
                                mZensator.doQuickStart(mZensator.msQuickLoginUrl);
                            } else {
                                String[] data = mZensator.loadLoginPref();
                                // The "fb: name" label is turned back into the stored marker so it
                                // can be found among the saved names.
                                email = email.indexOf("fb:") != -1 ? "Facebook_Enabled" : email;
                                String index = mZensator.getIndexInJsonArray(data[0], email); // 0 holds the account names
                                String key = mZensator.getStringFromJsonArray(data[1], index); // 1 holds their encoded keys

                                // A saved Facebook entry with a non-empty key goes to doFbLogin,
                                // with the decoded key in place of the Graph JSON that the
                                // Facebook callback sends. Every other saved entry, and a Facebook
                                // entry without a key, goes to doLogin with the decoded key as the
                                // password.
                                if (email.equals("Facebook_Enabled") && key != null && !key.equals("")) {
                                    password = mZensator.decodeEncryptedPassword(key);
                                    mZensator.doFbLogin(password, mbBindMode);
                                } else {
                                    password = mZensator.decodeEncryptedPassword(key);
                                    mZensator.doLogin(email, password, mbBindMode);
                                }

                                // Bind mode ends with this submission, as in the typed-credentials
                                // branch.
                                mbBindMode = false;
                            }
                        }
                    }
                }
            }
        });
        btnlayout2.addView(btnlogin);

        // login stays disabled until both email and password are typed
        if(fetpassword != null)
            btnlogin.setEnabled(false);

        // The email login page pairs Login with Back; the plain login page pairs it with Facebook.
        if(email_login) {
            // show back button if page is other account
            Button btnback = new Button(this);
            setButtonShape(btnback, 2, 0xFFF7941E);

            LinearLayout.LayoutParams rlp3_1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp3_1.setMargins(1, 0, 0, 0);
            rlp3_1.weight = 0.5f;
            btnback.setLayoutParams(rlp3_1);
            btnback.setText("Back");
            btnback.setPadding(0, -20, 0, 0);
            btnback.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            btnback.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnback.setTextColor(getResources().getColor(android.R.color.background_light));
            btnback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnPage();
                }
            });
            btnlayout2.addView(btnback);
        } else {
            // show facebook button if page is not Other Account
            Button btnfacebook = new Button(this);
            // Shape 2 rounds the right end, completing the split button that Login starts with
            // shape 1.
            setButtonShape(btnfacebook, 2, 0xFF5A76BC);

            LinearLayout.LayoutParams rlp3_1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp3_1.setMargins(0, 0, 0, 0);
            rlp3_1.weight = 1.0f;
            btnfacebook.setLayoutParams(rlp3_1);
            btnfacebook.setText("Facebook");
            btnfacebook.setPadding(0, -20, 0, 0);
            btnfacebook.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            btnfacebook.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnfacebook.setTextColor(getResources().getColor(android.R.color.background_light));
            btnfacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    changePage(PAGE_FACEBOOK);
                }
            });
            btnlayout2.addView(btnfacebook);
        }

        mainLayout.addView(btnlayout2);
        last_ctrl_id = btnlayout2.getId();

        // show register button
        Button btnregister = new Button(this);
        setButtonShape(btnregister, 0, 0xFFF7941E);

        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp4.setMargins(0, margins, 0, 0);
        rlp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp4.addRule(RelativeLayout.BELOW, last_ctrl_id);
        btnregister.setLayoutParams(rlp4);

        // Uses the same bind-mode label as the register page's own button.
        btnregister.setText(mbBindMode ? "Bind New" : "Register");

        btnregister.setPadding(0, -20, 0, 0);
        btnregister.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnregister.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnregister.setTextColor(getResources().getColor(android.R.color.background_light));
        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register is reached from either login page; returnPage later goes back to
                // whichever one opened it.
                changePage(PAGE_REGISTER);
            }
        });
        mainLayout.addView(btnregister);

        // The ScrollView lets the whole form scroll when it is taller than the dialog.
        ScrollView scrollview = new ScrollView(this);
        scrollview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.addView(mainLayout);

        mMainLayout.removeAllViews();
        mMainLayout.addView(scrollview);
    }

    /**
     * Shows a message under a logo, with a Retry button that calls mZensator.retryPost. It does
     * not change mPageId or mLastPageId, so back and resume act on the page that was current
     * before it.
     */
    public void showMessages(String msg)
    {
        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(rlp);

        ImageView logolbl = new ImageView(this);
        logolbl.setId(1);

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.setMargins(0, 5, 0, 10);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logolbl.setLayoutParams(rlp1);
        // Uses a different asset logo from the login and register pages.
        if(!isZensatorNull())
            logolbl.setImageBitmap(mZensator.getBitmapFromAsset("asstvlogo.png"));        // default is png
        logolbl.setScaleType(ImageView.ScaleType.CENTER);
        mainLayout.addView(logolbl);

        TextView txt = new TextView(this);
        txt.setId(2);

        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.BELOW, logolbl.getId());
        rlp3.setMargins(0,5,0,10);
        txt.setLayoutParams(rlp3);

        txt.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        txt.setMaxLines(128);
        // Up to 128 lines of message text are shown.
        txt.setText(msg);
        mainLayout.addView(txt);

        Button btnretry = new Button(this);
        setButtonShape(btnretry, 0, 0xFFF7941E);

        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.setMargins(20, 10, 20, 10);
        rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2.addRule(RelativeLayout.BELOW, txt.getId());
        btnretry.setLayoutParams(rlp2);
        btnretry.setText("Retry");
        btnretry.setPadding(0, -20, 0, 0);
        btnretry.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnretry.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnretry.setTextColor(getResources().getColor(android.R.color.background_light));
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dp("retry..!!!");
                if(!isZensatorNull())
                    mZensator.retryPost();
            }
        });
        mainLayout.addView(btnretry);

        mMainLayout.removeAllViews();
        mMainLayout.addView(mainLayout);
    }

    /**
     * Builds the profile page. It shows the user's ids from the stored login data and bind buttons
     * for logins not yet used, then More, a note, Show Top Score, Facebook Fan Page, Support and
     * Logout. The bind buttons and More are placed BELOW lastID, so the next row moves up when a
     * bind button is left out.
     */
    public void showProfilePage()
    {
        mLastPageId = mPageId;
        mPageId = PAGE_PROFILE;

        RelativeLayout profileLayout = new RelativeLayout(this);
        profileLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Entries of the stored login data used here: index 3 is the key of the current user, and
        // indexes 0 and 2 are bundles looked up with that key. The ZensaTor id is stored encoded
        // and decoded for display.
        String[] ref_data = mZensator.loadLoginPref();
        // The stored login data and mZensator are read before any null check, so both must be
        // available when the profile is built.
        String user_key = ref_data[3];
        String user_id = mZensator.getStringFromJsonArray(ref_data[0], user_key);
        String gs_user_id = mZensator.getStringFromJsonArray(ref_data[2], user_key);

        TextView txt1 = new TextView(this);

        txt1.setId(1);

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp1.setMargins(0,5,0,5);
        txt1.setLayoutParams(rlp1);

        txt1.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        txt1.setMaxLines(128);
        txt1.setText(String.format("You User ID is %s\n(ZensaTor ID %s)", user_id, mZensator.decodeEncryptedPassword(gs_user_id)));
        profileLayout.addView(txt1);

        // Id of the lowest view so far. Example: with both bind buttons it goes 1, 2, 3 and More
        // sits below 3; with neither, More sits below the text at 1.
        int lastID = 1;

        if(!isZensatorNull())
        {
            boolean bIsLoggedInViaZensatorEmail = mZensator.isLoggedInByEmail();
            boolean bIsLoggedInViaFacebook = mZensator.isLoggedInByFb();

            boolean bIsBoundAccount = mZensator.isBound();

            // Bind Email appears only when the user did not log in by email and the account is not
            // bound.
            if(!bIsLoggedInViaZensatorEmail && !bIsBoundAccount) {
                Button btnemail = new Button(this);

                btnemail.setId(2);
                setButtonShape(btnemail, 0, 0xFFF7941E);

                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp2.setMargins(0, 0, 0, 0);
                rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rlp2.addRule(RelativeLayout.BELOW, 1);
                btnemail.setLayoutParams(rlp2);
                btnemail.setText("Bind Email");
                btnemail.setPadding(0, -20, 0, 0);
                btnemail.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                btnemail.setTextAppearance(this, android.R.style.TextAppearance_Small);
                btnemail.setTextColor(getResources().getColor(android.R.color.background_light));
                btnemail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bind mode is set before the page switch, so the login page is built with
                        // Bind labels and its submission passes true.
                        mbBindMode = true;
                        changePage(PAGE_OTHERACC);
                    }
                });
                profileLayout.addView(btnemail);

                lastID = 2;
            }

            if(!bIsLoggedInViaFacebook && !bIsBoundAccount) {
                Button btnfacebook = new Button(this);

                btnfacebook.setId(3);
                setButtonShape(btnfacebook, 0, 0xFF5A76BC);

                RelativeLayout.LayoutParams rlp2_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp2_1.setMargins(0, 0, 0, 0);
                rlp2_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rlp2_1.addRule(RelativeLayout.BELOW, lastID);
                btnfacebook.setLayoutParams(rlp2_1);
                btnfacebook.setText("Bind Facebook");
                btnfacebook.setPadding(0, -20, 0, 0);
                btnfacebook.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                btnfacebook.setTextAppearance(this, android.R.style.TextAppearance_Small);
                btnfacebook.setTextColor(getResources().getColor(android.R.color.background_light));
                btnfacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mbBindMode = true;
                        changePage(PAGE_FACEBOOK);
                    }
                });
                profileLayout.addView(btnfacebook);

                lastID = 3;
            }
        }

        // More has id 4 whether or not it is visible, so the note below always anchors to it.
        Button btnMore = new Button(this);

        btnMore.setId(4);
        setButtonShape(btnMore, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams rlp2_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_2.setMargins(0, 0, 0, 0);
        rlp2_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_2.addRule(RelativeLayout.BELOW, lastID);
        btnMore.setLayoutParams(rlp2_2);
        btnMore.setText("More...");
        btnMore.setPadding(0, -20, 0, 0);
        btnMore.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnMore.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnMore.setTextColor(getResources().getColor(android.R.color.background_light));
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                    startActivity(intent);
                }
            }
        });
        // Only a switch value of exactly "1" shows More; msRedeemSwitch must not be null.
        if(!mZensator.msRedeemSwitch.equals("1"))
            btnMore.setVisibility(View.GONE);
        profileLayout.addView(btnMore);

        lastID = 4;

        TextView txt2 = new TextView(this);
        txt2.setId(5);

        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.BELOW, lastID);
        rlp3.setMargins(0,5,0,5);
        txt2.setLayoutParams(rlp3);

        txt2.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        txt2.setMaxLines(128);
        txt2.setText("Binding your facebook or email secures your game data, and you can play with the same game data with multiple devices");
        profileLayout.addView(txt2);

        Button btnScore = new Button(this);

        btnScore.setId(6);
        setButtonShape(btnScore, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams rlp2_7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_7.setMargins(0, 0, 0, 0);
        rlp2_7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 5 is the note's id.
        rlp2_7.addRule(RelativeLayout.BELOW, 5);
        btnScore.setLayoutParams(rlp2_7);
        btnScore.setText("Show Top Score");
        btnScore.setPadding(0, -20, 0, 0);
        btnScore.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnScore.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnScore.setTextColor(getResources().getColor(android.R.color.background_light));
        btnScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull())
                {
                    // Marking mLastPageId as PAGE_SCORE makes a later onResume without a pending
                    // score go through changePage(PAGE_SCORE). That builds nothing, so the views
                    // on screen are kept instead of the profile being rebuilt; mPageId stays
                    // PAGE_PROFILE.
                    mLastPageId = PAGE_SCORE;
                    mZensator.getTopScore();
                }
            }
        });
        profileLayout.addView(btnScore);

        Button btnFBPage = new Button(this);

        btnFBPage.setId(7);
        setButtonShape(btnFBPage, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams rlp2_3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_3.setMargins(0, 0, 0, 0);
        rlp2_3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_3.addRule(RelativeLayout.BELOW, btnScore.getId());
        btnFBPage.setLayoutParams(rlp2_3);
        btnFBPage.setText("Facebook Fan Page");
        btnFBPage.setPadding(0, -20, 0, 0);
        btnFBPage.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnFBPage.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnFBPage.setTextColor(getResources().getColor(android.R.color.background_light));
        btnFBPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull())
                {
                    String fbPageUrl = mZensator.msFbFansPage;
                    final String prefix1 = "http://";
                    final String prefix2 = "https://";
                    if (!fbPageUrl.startsWith(prefix1) && !fbPageUrl.startsWith(prefix2)) {
                        fbPageUrl = prefix1 + fbPageUrl;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbPageUrl));
                    startActivity(intent);
                }
            }
        });
        profileLayout.addView(btnFBPage);

        Button btnSupport = new Button(this);

        btnSupport.setId(8);
        setButtonShape(btnSupport, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams rlp2_4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_4.setMargins(0, 0, 0, 0);
        rlp2_4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_4.addRule(RelativeLayout.BELOW, btnFBPage.getId());
        btnSupport.setLayoutParams(rlp2_4);
        btnSupport.setText("Support");
        btnSupport.setPadding(0, -20, 0, 0);
        btnSupport.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnSupport.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnSupport.setTextColor(getResources().getColor(android.R.color.background_light));
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                changePage(PAGE_SUPPORT);
            }
        });
        profileLayout.addView(btnSupport);

        Button btnlogout = new Button(this);
        btnlogout.setId(9);
        setButtonShape(btnlogout, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams rlp2_3_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_3_1.setMargins(0, 0, 0, 0);
        rlp2_3_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_3_1.addRule(RelativeLayout.BELOW, btnSupport.getId());
        btnlogout.setLayoutParams(rlp2_3_1);
        btnlogout.setText("Logout");
        btnlogout.setPadding(0, -20, 0, 0);
        btnlogout.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnlogout.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnlogout.setTextColor(getResources().getColor(android.R.color.background_light));
        btnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0)
            {
                if(!isZensatorNull())
                {
                    // Logout asks for confirmation first. No and a cancel do nothing; only Yes
                    // calls doLogout(true).
                    AlertDialog.Builder builder = new AlertDialog.Builder(ZensatorActivity.this);
                    builder.setMessage("Are you sure?")
                        .setCancelable(true)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user doesn't want to logout
                                }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!isZensatorNull())
                                    {
                                        mZensator.doLogout(true);
                                    }
                                }
                        });
                    // The icon is set on the built dialog before it is shown.
                    AlertDialog alert = builder.create();
                    alert.setIcon(android.R.drawable.stat_notify_error);
                    alert.show();
                    }
            }
        });
        profileLayout.addView(btnlogout);

        ScrollView scrollview = new ScrollView(this);
        scrollview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.addView(profileLayout);

        mMainLayout.removeAllViews();
        mMainLayout.addView(scrollview);
    }

    /**
     * Builds the registration form: email, a digits-only phone number, password and confirmation,
     * an error banner after a failed registration, and Register and Back buttons. Register stays
     * disabled until email, password and confirmation are all non-empty. On click it checks the
     * email format and that the two passwords match before calling mZensator.doRegister.
     */
    public void showRegisterPage() {
        mLastPageId = mPageId;
        mPageId = PAGE_REGISTER;

        // filled[0] is email, filled[2] password and filled[3] confirmation. filled[1] is never set,
        // so the phone number is not needed to enable Register.
        final AtomicBoolean[] filled = new AtomicBoolean[]{new AtomicBoolean(false), new AtomicBoolean(false), new AtomicBoolean(false), new AtomicBoolean(false)};

        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams wrlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(wrlp);

        // show zensator logo
        ImageView logolbl = new ImageView(this);
        logolbl.setId(1);

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.setMargins(0, 10, 0, 10);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logolbl.setLayoutParams(rlp1);
        if(!isZensatorNull())
            logolbl.setImageBitmap(mZensator.getBitmapFromAsset("gamesparklogo.png"));        // default is png
        logolbl.setScaleType(ImageView.ScaleType.CENTER);
        mainLayout.addView(logolbl);

        final TextView tverror = new TextView(this);
        tverror.setId(7);

        RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp0.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp0.addRule(RelativeLayout.BELOW, logolbl.getId());
        rlp0.setMargins(0,5,0,5);
        tverror.setLayoutParams(rlp0);

        tverror.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        tverror.setMaxLines(128);
        tverror.setTextColor(0xFFF9FBE7);
        // should be set only with API level 17 onwards
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tverror.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            tverror.setBackground(new ColorDrawable(0xFFEF5350));
        }
        tverror.setPadding(15,15,15,15);
        tverror.setText(mZensator.notifMessage);

        mainLayout.addView(tverror);

        // the error banner is only shown after a failed registration, then fades out
        if(mZensator.mnReturnStatus != Zensator.REGISTER_FAILED)
            tverror.setVisibility(TextView.GONE);
        else
        {
            // The banner uses the same timing as the login page: visible for 3500 ms, fading over
            // 2000 ms, then GONE.
            tverror.setVisibility(TextView.VISIBLE);
            Handler h = new Handler();

            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                    animation1.setDuration(2000);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tverror.setVisibility(TextView.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    tverror.startAnimation(animation1);
                }
            }, 3500);
        }

        // show all editcontrols needed for register
        final Button btnregister = new Button(this);
        // Blank finals, each assigned once below, so the click handler can capture them.
        final EditText fetemail, fetphonenum, fetpassword, fetconfpasswd;

        EditText editEmail = new EditText(this);
        editEmail.setId(2);

        RelativeLayout.LayoutParams rlp2_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_1.setMargins(0, 10, 0, 0);
        rlp2_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_1.addRule(RelativeLayout.BELOW, tverror.getId());
        editEmail.setLayoutParams(rlp2_1);
        editEmail.setHint("Email");
        editEmail.setMinLines(1);
        editEmail.setMaxLines(3);
        editEmail.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        editEmail.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mainLayout.addView(editEmail);

        fetemail = editEmail;
        editEmail.addTextChangedListener(new EditTextWatcher(editEmail) {
            @Override
            public void afterTextChanged(Editable s) {
                filled[0].set(s.length() > 0);
                // All three watchers re-check the same three flags, so clearing any one of those
                // fields disables Register again.
                if(filled[0].get() && filled[2].get() && filled[3].get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });

        EditText editPhonenum = new EditText(this);
        editPhonenum.setId(3);

        RelativeLayout.LayoutParams rlp2_1_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_1_1.setMargins(0, 10, 0, 0);
        rlp2_1_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_1_1.addRule(RelativeLayout.BELOW, editEmail.getId());
        editPhonenum.setLayoutParams(rlp2_1_1);
        editPhonenum.setHint("E.g. 8123456789");
        editPhonenum.setMinLines(1);
        editPhonenum.setMaxLines(3);
        editPhonenum.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        editPhonenum.setTextAppearance(this, android.R.style.TextAppearance_Small);
        // Rejects an inserted chunk whole when it holds any non-digit: returning "" replaces the
        // insertion with nothing, and returning null keeps it as typed. Example: pasting "812-345"
        // inserts nothing, while pasting "812345" goes through.
        editPhonenum.setFilters(new InputFilter[] { new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(src.charAt(i))) {
                        return "";
                    }
                }

                return null;
            }
        }
        });
        // TYPE_CLASS_PHONE brings up a phone keypad, whose symbols such as '+' or '-' the filter
        // above still drops.
        editPhonenum.setInputType(InputType.TYPE_CLASS_PHONE);
        mainLayout.addView(editPhonenum);

        fetphonenum = editPhonenum;

        EditText editPassword = new EditText(this);
        editPassword.setId(4);

        RelativeLayout.LayoutParams rlp2_1_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_1_2.setMargins(0, 10, 0, 0);
        rlp2_1_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_1_2.addRule(RelativeLayout.BELOW, editPhonenum.getId());
        editPassword.setLayoutParams(rlp2_1_2);
        editPassword.setHint("Password");
        editPassword.setMinLines(1);
        editPassword.setMaxLines(3);
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editPassword.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        editPassword.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mainLayout.addView(editPassword);

        fetpassword = editPassword;
        editPassword.addTextChangedListener(new EditTextWatcher(editPassword) {
            @Override
            public void afterTextChanged(Editable s) {
                filled[2].set(s.length() > 0);
                if(filled[0].get() && filled[2].get() && filled[3].get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });

        EditText editConfpasswd = new EditText(this);
        editConfpasswd.setId(5);

        RelativeLayout.LayoutParams rlp2_1_3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2_1_3.setMargins(0, 10, 0, 0);
        rlp2_1_3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2_1_3.addRule(RelativeLayout.BELOW, editPassword.getId());
        editConfpasswd.setLayoutParams(rlp2_1_3);
        editConfpasswd.setHint("Password Again");
        editConfpasswd.setMinLines(1);
        editConfpasswd.setMaxLines(3);
        editConfpasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editConfpasswd.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        editConfpasswd.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mainLayout.addView(editConfpasswd);

        fetconfpasswd = editConfpasswd;
        editConfpasswd.addTextChangedListener(new EditTextWatcher(editConfpasswd) {
            @Override
            public void afterTextChanged(Editable s) {
                filled[3].set(s.length() > 0);
                if(filled[0].get() && filled[2].get() && filled[3].get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });

        // show buttons
        LinearLayout btnlayout3 = new LinearLayout(this);
        btnlayout3.setId(6);
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.setMargins(0, 20, 0, 10);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.BELOW, editConfpasswd.getId());
        btnlayout3.setLayoutParams(rlp3);

        // Shape 1 beside Back's shape 2 forms one split button, and weights 1.0 and 0.5 give
        // Register two thirds of the row.
        setButtonShape(btnregister, 1, 0xFFF7941E);
        LinearLayout.LayoutParams rlp4 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp4.setMargins(0, 0, 1, 0);
        rlp4.weight = 1.0f;
        btnregister.setLayoutParams(rlp4);

        btnregister.setText(mbBindMode ? "Bind New" : "Register");

        btnregister.setPadding(0, -20, 0, 0);
        btnregister.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnregister.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnregister.setTextColor(getResources().getColor(android.R.color.background_light));
        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull()) {
                    // All four fields are read; the phone number may be empty, since it is not
                    // needed to enable Register.
                    String email = fetemail.getText().toString();
                    String phonenum = fetphonenum.getText().toString();
                    String password = fetpassword.getText().toString();
                    String confpasswd = fetconfpasswd.getText().toString();

                    dp(String.format("email: %s, phonenum: %s", email, phonenum));

                    // The checks run in order, email format and then password match, and only when
                    // both pass does the form give way to the spinner.
                    if (email.indexOf("@") == -1 && email.indexOf(".") == -1) {
                        dp("Email is not in correct format");
                        doShakeAnim(fetemail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!", Toast.LENGTH_LONG).show();
                    } else if (!password.equals(confpasswd)) {
                        dp("password mismatch");
                        Toast.makeText(ZensatorActivity.this, "Password mismatch!", Toast.LENGTH_LONG).show();
                        doShakeAnim(fetpassword);
                        doShakeAnim(fetconfpasswd);
                    } else {
                        // The spinner replaces the form while the request runs, and mbBindMode is
                        // passed with the request, which ends it.
                        showLoading();
                        dp("do register new account");
                        // The phone number is passed as typed, digits only because of the input
                        // filter.
                        mZensator.doRegister(email, password, phonenum, mbBindMode);
                        mbBindMode = false;
                    }
                }
            }
        });
        btnlayout3.addView(btnregister);

        // Starts disabled because all fields start empty; the watchers turn it on.
        btnregister.setEnabled(false);

        Button btnback = new Button(this);
        setButtonShape(btnback, 2, 0xFFF7941E);

        LinearLayout.LayoutParams rlp3_1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3_1.setMargins(1, 0, 0, 0);
        rlp3_1.weight = 0.5f;
        btnback.setLayoutParams(rlp3_1);
        btnback.setText("Back");
        btnback.setPadding(0, -20, 0, 0);
        btnback.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnback.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnback.setTextColor(getResources().getColor(android.R.color.background_light));
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns through returnPage to whichever login page opened registration.
                returnPage();
            }
        });
        btnlayout3.addView(btnback);

        mainLayout.addView(btnlayout3);

        ScrollView scrollview = new ScrollView(this);
        scrollview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.addView(mainLayout);

        mMainLayout.removeAllViews();
        mMainLayout.addView(scrollview);
    }

    /**
     * Builds the score page from the JSON in mZensator.msScoreValue. It shows the user's score, a
     * ranked list of users with the current user highlighted, and a WebView that loads the ad URL
     * under a progress bar. It sets loginFromScore so back closes the dialog, and leaves mPageId
     * and mLastPageId unchanged.
     */
    public void showScore()
    {
        String scoreValue = mZensator.msScoreValue;
        String user_id = null;
        int user_score = 0;
        String ranking = null;
        String game_ad_url = null;

        // Fields are read in order, so a failure keeps the ones read before it, and user_score
        // stays 0 if it was not reached. game_ad_url is always reset to null on any failure.
        try{
            JSONObject ob = new JSONObject(scoreValue);
            user_id = ob.getString("user_id");
            user_score = ob.getInt("user_score");
            ranking = ob.getString("ranking");
            game_ad_url = ob.getString("ad_url");
        } catch(Exception ex){
            ex.printStackTrace();
            game_ad_url = null;
        }

        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(rlp);

        TextView yourScoreTitle = new TextView(this);
        yourScoreTitle.setId(1);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp1.setMargins(0,15,0,30);
        yourScoreTitle.setLayoutParams(rlp1);
        yourScoreTitle.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large_Inverse);
        yourScoreTitle.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        yourScoreTitle.setText("Your score : " + user_score);
        mainLayout.addView(yourScoreTitle);

        TextView userTopScoreTitle = new TextView(this);
        userTopScoreTitle.setId(2);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.addRule(RelativeLayout.BELOW,yourScoreTitle.getId());
        rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2.setMargins(0,5,0,10);
        userTopScoreTitle.setLayoutParams(rlp2);
        userTopScoreTitle.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
        userTopScoreTitle.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        userTopScoreTitle.setText("Users Top Score");
        mainLayout.addView(userTopScoreTitle);

        TextView userTopScoreTitleDetailUserColumn = new TextView(this);
        userTopScoreTitleDetailUserColumn.setId(3);
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.addRule(RelativeLayout.BELOW,userTopScoreTitle.getId());
        rlp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp3.setMargins(15,5,0,5);
        userTopScoreTitleDetailUserColumn.setLayoutParams(rlp3);
        userTopScoreTitleDetailUserColumn.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
        userTopScoreTitleDetailUserColumn.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        userTopScoreTitleDetailUserColumn.setText("User");
        mainLayout.addView(userTopScoreTitleDetailUserColumn);

        TextView userTopScoreTitleDetailScoreColumn = new TextView(this);
        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp4.addRule(RelativeLayout.BELOW, userTopScoreTitle.getId());
        rlp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp4.setMargins(0,5,15,5);
        userTopScoreTitleDetailScoreColumn.setLayoutParams(rlp4);
        userTopScoreTitleDetailScoreColumn.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
        userTopScoreTitleDetailScoreColumn.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        userTopScoreTitleDetailScoreColumn.setText("Score");
        mainLayout.addView(userTopScoreTitleDetailScoreColumn);

        // Divider with id 4; the first ranking row is placed below it.
        View v1 = new View(this);
        v1.setId(4);
        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        rlp5.addRule(RelativeLayout.BELOW,userTopScoreTitleDetailUserColumn.getId());
        v1.setLayoutParams(rlp5);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v1.setBackground(new ColorDrawable(Color.LTGRAY));
        mainLayout.addView(v1);

        // id of the last ranking row, the ad view goes below it
        int i=1;

        // Without a ranking string no rows are added and i stays 1.
        if(ranking!=null){
            try {
                // ranking holds a JSON array whose entries are read as strings and parsed again as
                // objects, each with user_name, user_id and user_score.
                JSONArray rankingList = new JSONArray(ranking);

                for(int rank = 0; rank<rankingList.length(); rank++) {
                    JSONObject values = new JSONObject(rankingList.getString(rank));
                    String whoUser = values.getString("user_name");
                    String userId = values.getString("user_id");
                    int theirScore = values.getInt("user_score");

                    TextView userTopScoreWho = new TextView(this);
                    // Row ids chain from the divider: the name of rank r gets id r + 5 and sits
                    // below id r + 4, which is the divider for r = 0 and the previous name
                    // otherwise. Example: three rows get ids 5, 6 and 7, placed below 4, 5 and 6.
                    userTopScoreWho.setId(rank+4+1);

                    RelativeLayout.LayoutParams rlp1Temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp1Temp.addRule(RelativeLayout.BELOW, (rank + 4));
                    rlp1Temp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rlp1Temp.setMargins(15, 5, 0, 5);
                    userTopScoreWho.setLayoutParams(rlp1Temp);

                    userTopScoreWho.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
                    // The row for the current user_id is bold and colored in both columns.
                    if(userId.equals(user_id))
                    {
                        userTopScoreWho.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
                        userTopScoreWho.setTextColor(0xFFF7941E);
                    }
                    else
                    {
                        userTopScoreWho.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                    }
                    // Ranks are shown from 1, as in "1. name" for the first entry.
                    userTopScoreWho.setText(String.valueOf(rank + 1) + ". " + whoUser);
                    mainLayout.addView(userTopScoreWho);

                    TextView userTopScoreWhatScore = new TextView(this);
                    RelativeLayout.LayoutParams rlp4Temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp4Temp.addRule(RelativeLayout.BELOW, (rank + 4));
                    rlp4Temp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rlp4Temp.setMargins(0, 5, 15, 5);
                    userTopScoreWhatScore.setLayoutParams(rlp4Temp);
                    userTopScoreWhatScore.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
                    if(userId.equals(user_id))
                    {
                        userTopScoreWhatScore.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
                        userTopScoreWhatScore.setTextColor(0xFFF7941E);
                    }
                    else
                    {
                        userTopScoreWhatScore.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                    }
                    userTopScoreWhatScore.setText(String.valueOf(theirScore));
                    mainLayout.addView(userTopScoreWhatScore);

                    // Row dividers and score texts have no ids; nothing is anchored to them.
                    View v2 = new View(this);
                    RelativeLayout.LayoutParams vrlp2Temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                    vrlp2Temp.addRule(RelativeLayout.BELOW, (rank + 4 + 1));
                    v2.setLayoutParams(vrlp2Temp);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        v2.setBackground(new ColorDrawable(Color.LTGRAY));
                    mainLayout.addView(v2);

                    // After the loop i is the id of the last name row, for example 7 for three
                    // rows, so the ad view gets id 8 and sits below it.
                    i = rank + 4 + 1;
                }
            }catch (JSONException e) {
                // keep the rows parsed so far
            }

        }

        // The spinner is anchored below the ad view's id i + 1 and hidden once the page finishes
        // loading.
        ProgressBar pgb = new ProgressBar(this);

        RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp6.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp6.addRule(RelativeLayout.BELOW, (i + 1));
        pgb.setLayoutParams(rlp6);
        mainLayout.addView(pgb);


        WebView wv = new WebView(this);
        wv.setId((i + 1));

        RelativeLayout.LayoutParams rlp5Temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp5Temp.addRule(RelativeLayout.BELOW, i);
        rlp5Temp.setMargins(0,20,0,0);
        wv.setLayoutParams(rlp5Temp);
        // With a WebViewClient set, links load inside this WebView, and onPageFinished reports
        // when the page is done.
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                pgb.setVisibility(View.GONE);
            }
        });
        // game_ad_url is null when parsing failed.
        wv.loadUrl(game_ad_url);
        mainLayout.addView(wv);

        ScrollView scrollview = new ScrollView(this);
        scrollview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.addView(mainLayout);
        // With this set, back on the score page closes the dialog through onKeyUp instead of going
        // through returnPage.
        mZensator.loginFromScore = true;
        mMainLayout.removeAllViews();
        mMainLayout.addView(scrollview);
    }

    /**
     * Builds the support form: email, a category spinner, a message and Submit. Submit, enabled
     * only when email and message are non-empty, saves both as a draft, shows the spinner and
     * posts the JSON to mZensator.msSupportURL with the name "onReturnSupportSubmit".
     */
    public void showSupportPage()
    {
        mLastPageId = mPageId;
        mPageId = PAGE_SUPPORT;

        // filled[0] is the email and filled[1] the message.
        final AtomicBoolean[] filled = new AtomicBoolean[]{new AtomicBoolean(false), new AtomicBoolean(false)};

        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams wrlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wrlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(wrlp);

        TextView subtitlelbl = new TextView(this);

        subtitlelbl.setId(2);

        RelativeLayout.LayoutParams rlp1_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp1_1.setMargins(0,5,0,5);
        subtitlelbl.setLayoutParams(rlp1_1);

        subtitlelbl.setTextAppearance(this, android.R.style.TextAppearance_Large);
        subtitlelbl.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.BOLD));
        subtitlelbl.setText("SUPPORT");
        mainLayout.addView(subtitlelbl);

        TextView desclbl = new TextView(this);

        desclbl.setId(3);

        RelativeLayout.LayoutParams rlp1_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1_2.addRule(RelativeLayout.BELOW, subtitlelbl.getId());
        rlp1_2.setMargins(0,5,0,5);
        desclbl.setLayoutParams(rlp1_2);

        desclbl.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        desclbl.setTextAppearance(this, android.R.style.TextAppearance_Small);
        desclbl.setMaxLines(64);
        desclbl.setText("If you had any problem, suggestions, feedback, send us message!");
        mainLayout.addView(desclbl);

        final Button btnsubmit = new Button(this);

        final EditText fetyouremail = new EditText(this);

        fetyouremail.setId(4);

        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.setMargins(0, 5, 0, 5);
        rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2.addRule(RelativeLayout.BELOW, desclbl.getId());
        fetyouremail.setLayoutParams(rlp2);
        fetyouremail.setHint("your email...");
        fetyouremail.setMinLines(1);
        fetyouremail.setMaxLines(3);
        fetyouremail.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        fetyouremail.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mainLayout.addView(fetyouremail);

        fetyouremail.addTextChangedListener(new EditTextWatcher(fetyouremail) {
            @Override
            public void afterTextChanged(Editable s) {
                filled[0].set(s.length() > 0);
                if(filled[0].get() && filled[1].get())
                    btnsubmit.setEnabled(true);
                else
                    btnsubmit.setEnabled(false);
            }
        });

        // The draft is restored after the watcher is attached, so setText runs the watcher and
        // sets filled[0] as if the user had typed it.
        if(msSupportUserEmail != null)
            fetyouremail.setText(msSupportUserEmail);

        // show spinner with the message categories
        ArrayList<String> obj_items = new ArrayList<String>();

        // Four fixed categories. The spinner reports the first one as selected once it is laid
        // out, so msSpinnerSelected starts as "General" unless the user picks another.
        obj_items.add("General");
        obj_items.add("Billing");
        obj_items.add("Game");
        obj_items.add("Bug");

        Spinner listspin = new Spinner(this);
        listspin.setId(5);

        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp3.setMargins(0, 5, 0, 5);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.BELOW, fetyouremail.getId());
        listspin.setLayoutParams(rlp3);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, obj_items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listspin.setAdapter(adapter);

        listspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView mytv = (TextView)parent.getChildAt(0);
                mytv.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                mytv.setTextAppearance(ZensatorActivity.this, android.R.style.TextAppearance_Small);
                // Stores the category in the field that the login spinner also uses.
                msSpinnerSelected = mytv.getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mainLayout.addView(listspin);

        final EditText fetyourmsg = new EditText(this);

        fetyourmsg.setId(6);

        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp4.setMargins(0, 5, 0, 5);
        rlp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp4.addRule(RelativeLayout.BELOW, listspin.getId());
        fetyourmsg.setLayoutParams(rlp4);
        fetyourmsg.setMinLines(3);
        fetyourmsg.setMaxLines(3);
        fetyourmsg.setHint("your message...");
        fetyourmsg.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        fetyourmsg.setTextAppearance(this, android.R.style.TextAppearance_Small);
        fetyourmsg.setGravity(Gravity.NO_GRAVITY);
        mainLayout.addView(fetyourmsg);

        fetyourmsg.addTextChangedListener(new EditTextWatcher(fetyourmsg) {
            @Override
            public void afterTextChanged(Editable s) {
                filled[1].set(s.length() > 0);
                if(filled[0].get() && filled[1].get())
                    btnsubmit.setEnabled(true);
                else
                    btnsubmit.setEnabled(false);
            }
        });

        // Also restored after its watcher is attached, so filled[1] follows the restored text.
        if(msSupportUserMessage != null)
            fetyourmsg.setText(msSupportUserMessage);

        // show submit button
        btnsubmit.setId(7);

        setButtonShape(btnsubmit, 0, 0xFF0277BD);

        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp5.setMargins(0, 15, 0, 5);
        rlp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp5.addRule(RelativeLayout.BELOW, fetyourmsg.getId());
        btnsubmit.setLayoutParams(rlp5);

        btnsubmit.setText("Submit");

        btnsubmit.setPadding(0, -20, 0, 0);
        btnsubmit.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
        btnsubmit.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnsubmit.setTextColor(getResources().getColor(android.R.color.background_light));
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!isZensatorNull()) {
                    // msSpinnerSelected holds the category picked on this page, or the last value
                    // another spinner wrote if this one has not reported yet.
                    String category = msSpinnerSelected;

                    String youremail = "";
                    String yourmsg = "";

                    if (fetyouremail != null)
                        youremail = fetyouremail.getText().toString();
                    if (fetyourmsg != null)
                        yourmsg = fetyourmsg.getText().toString();

                    dp(String.format("email: %s, category: %s, message: %s", youremail, category, yourmsg));

                    if (fetyouremail != null && (youremail.indexOf("@") == -1 && youremail.indexOf(".") == -1)) {
                        dp("Email is not in correct format");
                        doShakeAnim(fetyouremail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!", Toast.LENGTH_LONG).show();
                    } else {
                        // The draft is saved before the post, so a later rebuild of the support
                        // page shows what was sent.
                        msSupportUserEmail = youremail;
                        msSupportUserMessage = yourmsg;

                        dp("uploading user message");
                        // The spinner covers the form; back on it returns to the support page
                        // through returnPage.
                        showLoading();

                        try {
                            JSONObject json_msgdata = new JSONObject();

                            json_msgdata.put("email", youremail);
                            json_msgdata.put("category", category);
                            json_msgdata.put("message", yourmsg);
                            json_msgdata.put("user_id", mZensator.msUserId);
                            json_msgdata.put("product_id", mZensator.msProductId);

                            dp("support submit json: " + json_msgdata.toString());
                            // The post runs as an async task given the URL, the JSON body and the
                            // name "onReturnSupportSubmit".
                            mZensator.new PostTask().execute(mZensator.msSupportURL, json_msgdata.toString(), "onReturnSupportSubmit");
                        } catch (Exception e) {
                            // If building the JSON or starting the task throws, the reason appears
                            // in a toast.
                            String msg = e.toString();

                            dp("submitting exception: " + msg);
                            doShakeAnim(btnsubmit);
                            Toast.makeText(ZensatorActivity.this, "Submitting failed. Reason: " + msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Set from the flags after the drafts are restored. A returning user with a saved email
        // and message finds Submit already enabled; on a first visit both flags are false.
        btnsubmit.setEnabled(filled[0].get() && filled[1].get());
        mainLayout.addView(btnsubmit);

        ScrollView scrollview = new ScrollView(this);
        scrollview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.addView(mainLayout);

        mMainLayout.removeAllViews();
        mMainLayout.addView(scrollview);
    }

    /**
     * Draws a filled button shape inside its bounds; nType picks which ends get rounded corners.
     */
    public class RDrawable extends Drawable{
        private   Paint paint = null;
        private   int   nType = 0;
        private   int   nRadius = 0;

        /**
         * nShape 1 rounds the left end, 2 the right end and any other value both; nRadius is the
         * corner radius in pixels.
         */
        public RDrawable(int nColor, int nShape, int nRadius){
            nType = nShape;
            this.nRadius = nRadius;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(nColor);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {

            int w = getBounds().width();
            int h = getBounds().height();

            // The shape spans from half of 10% of the height down to 80% of it, with integer
            // truncation. Example: height 100 gives top 5 and bottom 80; height 45 gives (int)4.5
            // = 4, halved to 2, and bottom 36.
            int nOffSet = (int)(h * 0.1f);
            nOffSet = nOffSet / 2;

            int bottom1 = (int)(h * 0.8f);

            switch(nType)
            {
                // Draws the left half as a rounded rect, then a plain rect from nRadius left of
                // the middle to the right edge, covering the left half's right-side corners.
                // Example: with width 200 and radius 8, the rounded part spans 0 to 100 and the
                // square part 92 to 200.
                case 1:
                    canvas.drawRoundRect(new RectF(0, nOffSet, w / 2, bottom1), nRadius, nRadius, paint);
                    canvas.drawRect(new RectF(w /2 - nRadius, nOffSet, w, bottom1), paint);
                    break;
                // Mirror of case 1: a plain left half, then a rounded rect from nRadius left of
                // the middle to the right edge, so only the right corners stay round.
                case 2:
                    canvas.drawRect(new RectF(0, nOffSet, w / 2, bottom1), paint);
                    canvas.drawRoundRect(new RectF(w /2 - nRadius, nOffSet, w, bottom1), nRadius, nRadius, paint);
                    break;
                default:
                    canvas.drawRoundRect(new RectF(0, nOffSet, w, bottom1), nRadius, nRadius, paint);
                    break;
            }
        }

        /**
         * Alpha and color filter requests are ignored; the paint keeps the color given to the
         * constructor.
         */
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 1;
        }
    }

    /**
     * Default handler that onCreate installs for uncaught exceptions on any thread.
     */
    private class  TopExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        private Thread.UncaughtExceptionHandler defaultUEH;

        /**
         * Captures whatever default handler was installed before this one.
         */
        TopExceptionHandler()
        {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        /**
         * Logs the exception and each stack frame through dp, so nothing is logged in production
         * mode, then terminates the process.
         */
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            dp("forceCloseReason: " + e.toString());

            for (StackTraceElement element: e.getStackTrace())
            {
                String message = "Exception thrown from "
                        + element.getMethodName() // prints "method()"
                        + " in class "
                        + element.getClassName()  // prints "ClassName"
                        + " [on line number "
                        + element.getLineNumber() // prints "23"
                        + " of file "
                        + element.getFileName()   // prints "ClassName.java"
                        + "]";
                dp(message);
            }

            // System.exit ends the whole process with a fixed non-zero status.
            System.exit(666);
        }
    }
}

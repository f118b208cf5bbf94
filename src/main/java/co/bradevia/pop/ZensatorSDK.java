/*
 * Bridges the game and the Zensator SDK. Native code calls the static Login, Logout and
 * UploadScore, which switch to the UI thread to call the SDK. The SDK's onReturn result codes
 * become native callbacks on the GL thread. init must run first, because those methods and the
 * listener use the stored activity and Zensator instance; AppActivity.onCreate calls it.
 */
package co.bradevia.pop;

import android.util.Log;

import com.zensator.Zensator;
import com.zensator.ZensatorInterface;

public class ZensatorSDK
{
    private static Zensator       mZensator          = null;
    private static AppActivity     mActivity           = null;
    /**
     * The listener exists from class load, but the SDK receives it only in init. That happens
     * after mActivity is set, so mActivity is non-null whenever onReturn can be called.
     */
    private static ZensatorInterface mZensatorInterface = new ZensatorInterface()
                                                          {
                                                              public void onReturn( int ret, String msg )
                                                              {
                                                                  dp( "onReturn " + ret + " " + msg );
                                                                  // Only the login and logout success codes reach
                                                                  // native code. Every other code is only logged.
                                                                  if ( ret == Zensator.LOGIN_SUCCESS )
                                                                      mActivity.runOnGLThread( new LoginSuccessRunnable() );
                                                                  else if ( ret == Zensator.LOGOUT_SUCCESS )
                                                                      mActivity.runOnGLThread( new LogoutSuccessRunnable() );
                                                              }
                                                          };

    public static native void         nativeLoginSuccess();

    public static native void nativeLogoutSuccess();

    public static void init( AppActivity activity )
    {
        mActivity = activity;
        // Built after mActivity is assigned, so any callback arriving through the listener finds
        // the activity set.
        mZensator = new Zensator( activity, mZensatorInterface );
    }

    /**
     * The game calls these from its GL thread; the SDK runs on the UI thread.
     */
    public static void Login()
    {
        mActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                mZensator.login();
            }
        } );
    }

    public static void Logout()
    {
        mActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                mZensator.doLogout( false );
            }
        } );
    }

    /**
     * score and shake are final so the Runnable can capture them; they reach uploadScore
     * unchanged.
     */
    public static void UploadScore( final int score, final int shake )
    {
        mActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                mZensator.uploadScore( score, shake );
            }
        } );
    }

    /**
     * Package-private so LogoutSuccessRunnable can log under the same "Pop" tag.
     */
    static void dp( String msg )
    {
        Log.d( "Pop", msg );
    }
}

package co.bradevia.pop;

import com.zensator.Zensator;
import com.zensator.ZensatorInterface;

public class ZensatorSDK
{
    private static Zensator       mZensator          = null;
    private static AppActivity     mActivity           = null;
    private static ZensatorInterface mZensatorInterface = new ZensatorInterface()
                                                          {
                                                              public void onReturn( int ret, String msg )
                                                              {
                                                              }
                                                          };

    /**
     * Implemented in native code and reached through LoginSuccessRunnable and
     * LogoutSuccessRunnable to tell the game the result.
     */
    public static native void         nativeLoginSuccess();

    public static native void nativeLogoutSuccess();

    public static void init( AppActivity activity )
    {
    }

    public static void Login()
    {
    }

    public static void Logout()
    {
    }

    public static void UploadScore( int score, int shake )
    {
    }

    static void dp( String msg )
    {
    }
}

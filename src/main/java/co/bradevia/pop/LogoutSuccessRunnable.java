/*
 * Runnable posted to the GL thread after logout. It logs a separator line, then notifies native
 * code.
 */
package co.bradevia.pop;

class LogoutSuccessRunnable implements Runnable
{
    public void run()
    {
        ZensatorSDK.dp( "#####################################################" );
        ZensatorSDK.nativeLogoutSuccess();
    }
}

/*
 * Runnable that tells native code a login succeeded. ZensatorSDK posts it to the GL thread.
 */
package co.bradevia.pop;

class LoginSuccessRunnable implements Runnable
{
    public void run()
    {
        ZensatorSDK.nativeLoginSuccess();
    }
}

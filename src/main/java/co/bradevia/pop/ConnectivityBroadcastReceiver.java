/*
 * Listens for connectivity-change broadcasts and reduces the active network to one of three codes:
 * none, Wi-Fi or mobile. It hands that code to native code on the Cocos2d-x GL thread. The owning
 * activity calls register and unregister, and a flag makes repeated calls to either one do
 * nothing. Each broadcast reports the current state, not a change, so native code can receive the
 * same code several times in a row.
 */
package co.bradevia.pop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Codes passed to nativeNetworkTypeChanged, so native code must use the same numbering.
     */
    private static final int NetworkTypeNone   = 0;        // default
    private static final int NetworkTypeWifi   = 1;
    private static final int NetworkTypeMobile = 2;

    private Cocos2dxActivity mActivity = null;
    private boolean _registered        = false;

    public static native void nativeNetworkTypeChanged( int type );

    /**
     * t is final so the anonymous Runnable can capture it. The native call runs later on the GL
     * thread, not on the thread that delivered the broadcast.
     */
    private void postNetworkType( final int t )
    {
        Cocos2dxHelper.runOnGLThread( new Runnable()
        {
            public void run()
            {
                nativeNetworkTypeChanged( t );
            }
        } );
    }

    public ConnectivityBroadcastReceiver( Cocos2dxActivity activity )
    {
        this.mActivity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );

        // The active network is the default network to use for applications,
        // and thus the network the device will use unless told otherwise.

        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

        if ( activeNetworkInfo != null )
        {
            switch ( activeNetworkInfo.getType() )
            {
            // Ethernet is reported with the Wi-Fi code, 1.
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                postNetworkType( NetworkTypeWifi );
                break;

            case ConnectivityManager.TYPE_MOBILE:
            // WiMAX shares the mobile code, 2. Any other network type falls to default and is
            // reported as 0.
            case ConnectivityManager.TYPE_WIMAX:
                postNetworkType( NetworkTypeMobile );
                break;

            default:
                postNetworkType( NetworkTypeNone );
                break;
            }
        }
        else
        {
            // getActiveNetworkInfo returns null when no network is active, which is also reported
            // as 0.
            postNetworkType( NetworkTypeNone );
        }
    }

    public void register()
    {
        if ( !_registered )
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction( "android.net.conn.CONNECTIVITY_CHANGE" );
            // Registration goes through the stored activity, so unregister must use that same
            // activity.
            mActivity.registerReceiver( this, filter );
            _registered = true;
        }
    }

    public void unregister()
    {
        if ( _registered )
        {
            mActivity.unregisterReceiver( this );
            _registered = false;
        }
    }
}

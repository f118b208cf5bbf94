/*
 * Main Cocos2d-x activity: onCreate starts the ShareSDK, SF, Zensator, connectivity and Hosts
 * helpers, then reads two manifest metadata values to start TalkingDataGA. onDestroy unregisters
 * the connectivity receiver before calling super. Pause and resume are forwarded to TalkingDataGA
 * after the superclass runs. The native library is loaded in a static block, so it is present
 * before any instance exists.
 */
package co.bradevia.pop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.ShareSDKUtils;

import com.snowfish.cn.ganga.offline.basic.SFActionCallback;
import com.snowfish.cn.ganga.offline.basic.SFNativeAdapter;
import com.snowfish.cn.ganga.offline.helper.SFCommonSDKInterface;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
    private ConnectivityBroadcastReceiver mConnectivityReceiver = null;

    private static void dp( String msg )
    {
        Log.d( "Pop", msg );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        ShareSDKUtils.prepare();
        SFCommonSDKInterface.onInit( this );
        // SF callbacks hand their actions to runOnGLThread, so those actions run on the Cocos2d-x
        // GL thread rather than on the caller's thread.
        SFNativeAdapter.init( this, new SFActionCallback()
        {
            @Override
            public void callback( Runnable action )
            {
                runOnGLThread( action );
            }
        } );

        ZensatorSDK.init( this );

        // The receiver is kept in a field so onDestroy can unregister the very instance that was
        // registered.
        if ( mConnectivityReceiver == null )
        {
            mConnectivityReceiver = new ConnectivityBroadcastReceiver( this );
            mConnectivityReceiver.register();
        }

        // Hosts must be initialised before getMetaData on the next line. Without a context, the
        // lookup throws inside its own try, and TalkingDataGA would receive fallback strings such
        // as "TalkingDataIdNOTFOUND".
        Hosts.init( this );
        TalkingDataGA.init( this, Hosts.getMetaData( "TalkingDataId" ), Hosts.getMetaData( "ChannelId" ) );
    }

    @Override
    protected void onDestroy()
    {
        if ( mConnectivityReceiver != null )
        {
            mConnectivityReceiver.unregister();
            // Clearing the field makes any later onDestroy skip the unregister call.
            mConnectivityReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TalkingDataGA.onPause( this );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        TalkingDataGA.onResume( this );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    static
    {
        System.loadLibrary( "sfunityoffline" );
    }
}

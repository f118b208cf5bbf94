/*
 * Robolectric tests that start the game activity through GameHarness and check what it sets up and
 * does. They cover the SDK initialisations, ZensatorActivity.mZensator, the connectivity receiver,
 * the Hosts helpers, the device id fallback and the WeChat entry activity. They observe through
 * ShadowLog tags, shadows of system services and the lines the harness captures from System.out.
 * setUp starts the harness before each test, and tearDown stops it and restores System.out.
 */
package co.bradevia.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.sharesdk.hellocpp.wxapi.WXEntryActivity;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.zensator.ZensatorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith( RobolectricTestRunner.class )
public class AppActivityTest
{
    /**
     * Folder for each test that savePic writes into; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir  = new TemporaryFolder();

    private final GameHarness game = new GameHarness();
    private Application       app;

    @Before
    public void setUp() throws Exception
    {
        game.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        game.stop();
    }

    /**
     * Messages that ShadowLog captured for one tag, in the order they were logged.
     */
    private List<String> logs( String tag )
    {
        List<String> lines = new ArrayList<String>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
            lines.add( item.msg );
        return lines;
    }

    /**
     * True while any registered receiver matches CONNECTIVITY_ACTION.
     */
    private boolean receiverRegistered()
    {
        return shadowOf( app ).hasReceiverForIntent( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
    }

    @Test
    public void gameStartSetsUpEverySdkWithTheManifestIds()
    {
        // Comparing whole list strings checks that each call was logged exactly once.
        assertEquals( "[prepare]", logs( "ShareSDK" ).toString() );
        assertEquals( "[onInit]", logs( "SFCommonSDKInterface" ).toString() );
        assertEquals( 1, logs( "SFNativeAdapter" ).size() );
        assertTrue( ZensatorActivity.mZensator != null );
        assertTrue( receiverRegistered() );
        assertTrue( logs( "TalkingDataGA" ).contains( "init TD-POPTANK channel-official" ) );
    }

    @Test
    public void lifecycleTellsAnalyticsAndDestroyUnregistersTheReceiver()
    {
        game.game.pause().resume().pause().stop().destroy();
        List<String> lines = logs( "TalkingDataGA" );
        // The first TalkingData line is the init logged at start, so it is skipped. setup already
        // resumed the activity once, which gives the first onResume before the pauses and resume
        // driven here.
        assertEquals( "[onResume AppActivity, onPause AppActivity, onResume AppActivity, onPause AppActivity]",
                lines.subList( 1, lines.size() ).toString() );
        assertFalse( receiverRegistered() );
    }

    /**
     * null clears the active network. The broadcast is then sent and the looper idled so the
     * receiver runs.
     */
    private void connect( Integer type )
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        shadowOf( cm ).setActiveNetworkInfo( type == null ? null
                : ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED ) );
        app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
        game.idle();
    }

    @Test
    public void connectivityBroadcastTellsTheGameTheNetworkType()
    {
        connect( ConnectivityManager.TYPE_WIFI );
        connect( ConnectivityManager.TYPE_ETHERNET );
        connect( ConnectivityManager.TYPE_MOBILE );
        connect( ConnectivityManager.TYPE_WIMAX );
        connect( ConnectivityManager.TYPE_BLUETOOTH );
        connect( null );
        // Six printed lines split into seven pieces. The expected text maps wifi and ethernet to
        // 1, mobile and wimax to 2, and bluetooth and no network to 0.
        assertTrue( game.waitFor( () -> game.printed().split( "game: network type" ).length == 7 ) );
        assertEquals( "game: network type 1\ngame: network type 1\ngame: network type 2\ngame: network type 2\n"
                + "game: network type 0\ngame: network type 0\n", game.printed() );
    }

    @Test
    public void hostHelpersOpenUrlNotifySaveAndReadTheManifest() throws Exception
    {
        Hosts.openUrl( "http://example.com/pop" );
        Intent view = shadowOf( app ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        assertEquals( "http://example.com/pop", view.getDataString() );

        assertEquals( "channel-official", Hosts.getMetaData( "channelid" ) );
        // A missing key comes back as the key followed by NOTFOUND.
        assertEquals( "NopeNOTFOUND", Hosts.getMetaData( "Nope" ) );
        assertEquals( "1.0", Hosts.getVersion() );

        Hosts.notify( 3, 7, "Your tank is ready" );
        NotificationManager nm = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        // notify's first argument becomes the notification tag as text, and its second becomes the
        // id.
        Notification posted = shadowOf( nm ).getNotification( "3", 7 );
        assertEquals( "Your tank is ready", posted.extras.getString( Notification.EXTRA_TITLE ) );

        Hosts.savePic( dir.getRoot().getPath(), Bitmap.createBitmap( 4, 4, Bitmap.Config.ARGB_8888 ) );
        assertTrue( new File( dir.getRoot(), "shared.png" ).length() > 0 );
    }

    @Test
    public void deviceIdFallsBackToTheMacThenToAndroidId()
    {
        shadowOf( app ).grantPermissions( Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRIVILEGED_PHONE_STATE );
        TelephonyManager tm = (TelephonyManager) app.getSystemService( Context.TELEPHONY_SERVICE );
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf( wifi ).setMacAddress( "0a:1b:2c:3d:4e:5f" );
        shadowOf( (WifiManager) app.getSystemService( Context.WIFI_SERVICE ) ).setConnectionInfo( wifi );
        Settings.Secure.putString( app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-42" );

        // A 15-digit id is returned as it is. "1234" is passed over for the Wi-Fi MAC, and a blank
        // MAC falls through to ANDROID_ID.
        shadowOf( tm ).setDeviceId( "356938035643809" );
        assertEquals( "356938035643809", Hosts.getDeviceId() );
        shadowOf( tm ).setDeviceId( "1234" );
        assertEquals( "0a:1b:2c:3d:4e:5f", Hosts.getDeviceId() );
        assertEquals( "0a:1b:2c:3d:4e:5f", Hosts.getMAC() );
        shadowOf( wifi ).setMacAddress( " " );
        assertEquals( "android-id-42", Hosts.getDeviceId() );
    }

    @Test
    public void weChatGetMessageRelaunchesTheGameAndShowMessageToastsExtInfo()
    {
        // Command type 4 shows the extra info as a toast; command type 3 starts AppActivity.
        Intent show = new Intent( app, WXEntryActivity.class ).putExtra( WechatHandlerActivity.COMMAND_TYPE, 4 )
                .putExtra( WechatHandlerActivity.EXT_INFO, "room=42" );
        Robolectric.buildActivity( WXEntryActivity.class, show ).setup();
        assertEquals( "room=42", ShadowToast.getTextOfLatestToast() );

        Intent get = new Intent( app, WXEntryActivity.class ).putExtra( WechatHandlerActivity.COMMAND_TYPE, 3 );
        Robolectric.buildActivity( WXEntryActivity.class, get ).setup();
        assertEquals( AppActivity.class.getName(), shadowOf( app ).getNextStartedActivity().getComponent().getClassName() );
    }
}

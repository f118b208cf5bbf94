/*
 * Static helpers over one Context stored by init. They open URLs, read device identifiers,
 * manifest metadata and the version name, post notifications, and save a bitmap as PNG. Every
 * method except savePic reads mContext, so init must run first; AppActivity.onCreate does this.
 * getMetaData and getVersion catch their lookup failures and return default strings instead.
 */
package co.bradevia.pop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class Hosts
{
    /**
     * The activity passed to init, shared by all the helpers that need system services or
     * startActivity.
     */
    private static Context mContext = null;

    public static void init( Context ctx )
    {
        mContext = ctx;
    }

    public static void openUrl( String url )
    {
        // The URL is handed to whichever activity handles ACTION_VIEW for its Uri. Any exception
        // startActivity raises passes to the caller.
        Intent intent = new Intent( Intent.ACTION_VIEW );

        intent.setData( Uri.parse( url ) );
        mContext.startActivity( intent );
    }

    /**
     * A candidate counts as missing when it is null, a single space, empty, or shorter than five
     * characters, e.g. "1234".
     */
    public static String getDeviceId()
    {
        TelephonyManager tm       = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
        String           deviceId = tm.getDeviceId();

        // fall back to the MAC address, then to ANDROID_ID
        if ( deviceId == null || deviceId.equals( " " ) || deviceId.equals( "" ) || deviceId.length() < 5 )
            deviceId = ( (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE ) ).getConnectionInfo().getMacAddress();

        // The same test is applied to the MAC address. The ANDROID_ID read after it is returned
        // without any check.
        if ( deviceId == null || deviceId.equals( " " ) || deviceId.equals( "" ) || deviceId.length() < 5 )
            deviceId = Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );

        return deviceId;
    }

    public static String getMAC()
    {
        return ( (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE ) ).getConnectionInfo().getMacAddress();
    }

    /**
     * String.valueOf turns integer or boolean values into text. If no key matches, metaData is
     * null, or anything throws, the result is name plus "NOTFOUND", e.g. "ChannelIdNOTFOUND".
     */
    public static String getMetaData( String name )
    {
        String result = name + "NOTFOUND";

        try
        {
            Context      context = mContext.getApplicationContext();
            ApplicationInfo ai      = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            Bundle          bundle  = ai.metaData;

            // key match is case-insensitive, and the value is read under the key that matched
            for ( String key : bundle.keySet() )
            {
                if ( key.equalsIgnoreCase( name ) )
                {
                    result = String.valueOf( bundle.get( key ) );
                    break;
                }
            }
        }
        catch ( Throwable t )
        {
        }

        return result;
    }

    public static String getVersion()
    {
        String packageName = mContext.getPackageName();
        // "0.0" is kept only when getPackageInfo throws NameNotFoundException. A null versionName
        // is returned as null.
        String versionName = "0.0";

        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo( packageName, PackageManager.GET_CONFIGURATIONS );
            versionName = packageInfo.versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }

        return versionName;
    }

    /**
     * Posts a status-bar notification showing caption, under tag and id; the same pair replaces it.
     */
    public static void notify( int tag, int id, String caption )
    {
        NotificationManager nm = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
        Notification.Builder builder = new Notification.Builder( mContext );

        // Notification channels exist only from Android O. Creating "pop" again on each call does
        // not add a second channel.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            nm.createNotificationChannel( new NotificationChannel( "pop", "Pop", NotificationManager.IMPORTANCE_DEFAULT ) );
            builder.setChannelId( "pop" );
        }
        builder.setSmallIcon( android.R.drawable.stat_notify_more ).setContentTitle( caption ).setAutoCancel( true );
        // The tag is the decimal string of the int, so tag 3 and id 7 post under "3" and 7.
        // Auto-cancel removes the notification when it is tapped.
        nm.notify( String.valueOf( tag ), id, builder.build() );
    }

    /**
     * Always writes to dirpath/shared.png, deleting any earlier file first so each save replaces
     * the last one. Try-with-resources closes the stream, and any error, including a null bitmap,
     * is only logged.
     */
    public static void savePic( String dirpath, Bitmap bmp )
    {
        try
        {
            File file = new File( dirpath, "shared.png" );
            if ( file.exists() )
            {
                file.delete();
            }
            try ( FileOutputStream fos = new FileOutputStream( file ) )
            {
                if ( fos != null )
                {
                    // PNG is lossless, so the quality value 80 has no effect on the output.
                    bmp.compress( Bitmap.CompressFormat.PNG, 80, fos );
                    fos.flush();
                }
            }
        }
            catch(Throwable t)
            {
                Log.d("Fuck",String.valueOf(t.getMessage()));
            }
    }
}

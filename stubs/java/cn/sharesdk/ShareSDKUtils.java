// Stand-in for ShareSDK's bridge to the game: sharing is not rebuilt, prepare only logs.
package cn.sharesdk;

import android.util.Log;

public class ShareSDKUtils
{
    public static void prepare()
    {
        Log.i( "ShareSDK", "prepare" );
    }
}

// Stand-in for the Snowfish billing SDK's start-up hook; it only logs.
package com.snowfish.cn.ganga.offline.helper;

import android.app.Activity;
import android.util.Log;

public class SFCommonSDKInterface
{
    public static void onInit( Activity activity )
    {
        Log.i( "SFCommonSDKInterface", "onInit" );
    }
}

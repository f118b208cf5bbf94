// Stand-in for the Snowfish billing SDK's native adapter. Billing is not rebuilt: nothing is ever
// paid for, so the callback never gets a paid action.
package com.snowfish.cn.ganga.offline.basic;

import android.app.Activity;
import android.util.Log;

public class SFNativeAdapter
{
    public static void init( Activity activity, SFActionCallback callback )
    {
        Log.i( "SFNativeAdapter", "init: billing stand-in, everything unpaid" );
    }
}

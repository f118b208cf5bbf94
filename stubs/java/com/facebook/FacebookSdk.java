// Stand-in for the Facebook SDK's entry point; sign-in is not rebuilt.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}

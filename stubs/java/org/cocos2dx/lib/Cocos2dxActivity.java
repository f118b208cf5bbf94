// Stand-in for the Cocos2d-x engine's activity: no GL surface, only the GL-thread queue.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
    public void runOnGLThread( Runnable runnable )
    {
        Cocos2dxHelper.runOnGLThread( runnable );
    }
}

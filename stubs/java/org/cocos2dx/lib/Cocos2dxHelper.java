// Stand-in for the Cocos2d-x engine's helper: the "GL thread" is one queue that runs posted
// runnables in order on its own thread, off the caller's stack.
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper
{
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor();

    public static void runOnGLThread( Runnable runnable )
    {
        sGLThread.execute( runnable );
    }
}

// Stand-in for the Snowfish billing SDK's callback: actions it hands back to the game.
package com.snowfish.cn.ganga.offline.basic;

public interface SFActionCallback
{
    void callback( Runnable action );
}

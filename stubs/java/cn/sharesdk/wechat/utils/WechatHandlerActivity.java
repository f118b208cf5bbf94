// Stand-in for ShareSDK's WeChat entry activity. The start intent carries the request:
// COMMAND_TYPE (3 get-message, 4 show-message) and, for an app extension, EXT_INFO.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity
{
    public static final String COMMAND_TYPE = "_wxapi_command_type";
    public static final String EXT_INFO = "_wxappextendobject_extInfo";
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        if ( intent.hasExtra( EXT_INFO ) )
        {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = intent.getStringExtra( EXT_INFO );
            msg.mediaObject = obj;
        }
        int type = intent.getIntExtra( COMMAND_TYPE, 0 );
        if ( type == COMMAND_GETMESSAGE_FROM_WX )
            onGetMessageFromWXReq( msg );
        else if ( type == COMMAND_SHOWMESSAGE_FROM_WX )
            onShowMessageFromWXReq( msg );
        finish();
    }

    public void onGetMessageFromWXReq( WXMediaMessage msg )
    {
    }

    public void onShowMessageFromWXReq( WXMediaMessage msg )
    {
    }
}

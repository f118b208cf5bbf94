// Stand-in for the WeChat SDK's message: only the media object the entry activity reads.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage
{
    public interface IMediaObject
    {
    }

    public IMediaObject mediaObject;
}

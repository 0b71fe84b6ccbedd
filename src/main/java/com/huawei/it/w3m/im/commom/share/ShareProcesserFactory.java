/*
 * Maps a category code from ShareProcesser to a new processer: 1 gives MessageShare, 2 gives
 * EmailShare and 3 gives PubsubEntityEmailShare. Each call returns a fresh instance, and any other
 * code throws IllegalArgumentException.
 */
package com.huawei.it.w3m.im.commom.share;

/**
 * 分享工厂，根据对应的类别，获取对应的处理类
 */
public class ShareProcesserFactory
{
    private ShareProcesserFactory()
    {
        
    }
    
    public static ShareProcesser getShareProcesser(int category)
    {
        BasicShareProcesser processer;
        switch (category)
        {
            case ShareProcesser.CATEGORY_MESSAGE:
                processer = new MessageShare();
                break;
            case ShareProcesser.CATEGORY_EMAIL:
                processer = new EmailShare();
                break;
            case ShareProcesser.CATEGORY_PUBSUB_ENTITY:
                processer = new PubsubEntityEmailShare();
                break;
            default:
                // For example, 0 or 4 ends here, and no processer is returned.
                throw new IllegalArgumentException("分享类别码错误，@see ShareProcesser category_xxxxx");
        }
        
        return processer;
    }
}

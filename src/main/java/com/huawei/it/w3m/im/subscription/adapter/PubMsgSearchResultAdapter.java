/*
 * Shows message search hits, one row per MsgEntity, with the sender's name and avatar, the send
 * date and a text snippet in which the search keyword is highlighted. setData copies the results
 * into the adapter's own list and refreshes. setSearchTxt only stores the keyword, which
 * getNewsText and setSearchContentColor read while rows are bound. getView resolves the sender,
 * gets a description through PubSubUtil.msgToPublicNoMsg and getDesc, then runs it through emoji
 * conversion and the highlighter.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.DateUtils;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PubMsgSearchResultAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<MsgEntity> resultMsg = new ArrayList<MsgEntity>();
    private String searchTxt;
    /**
     * Cached child views of a row, stored as the row's tag so findViewById runs only when a row is
     * first inflated.
     */
    private class Holder {
        TextView tvName;
        TextView tvContent;
        TextView tvSendDate;
        ImageView ivHead;
    }

    /**
     * Placeholder avatar, loaded once per adapter and reused for every row.
     */
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);

    public PubMsgSearchResultAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<MsgEntity> resultMsg) {
        // A null result list is ignored and causes no refresh, so the previous rows stay on
        // screen.
        if(resultMsg != null){
            this.resultMsg.clear();
            this.resultMsg.addAll(resultMsg);
            notifyDataSetChanged();
        }
    }

    public void setSearchTxt(String searchTxt){
        // Does not refresh the list, so call it before setData if the rows bound by that refresh
        // should use this keyword.
        this.searchTxt = searchTxt;
    }

    @Override
    public int getCount() {
        return resultMsg == null ? 0 : resultMsg.size();
    }

    @Override
    public MsgEntity getItem(int position) {
         return resultMsg == null ? null : resultMsg.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_list_search_msgs_item,parent, false);
            holder = new Holder();
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvSendDate = (TextView) convertView.findViewById(R.id.tv_time);
            holder.ivHead= (ImageView)convertView.findViewById(R.id.iv_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_sender);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        MsgEntity tempData = resultMsg.get(position);
        String headUrl = "";
        String sendName = "";
        String sender = tempData.msgSender;
        // A sender id starting with "HX" is looked up as a public account; if nothing is found,
        // headUrl stays "" and the name stays empty. Any other sender is shown as the current
        // user's own message.
        if (sender.startsWith("HX"))// 是公共号消息
            {
                PubsubEntity pubVo = PubsubDBHelper.getInstance().findById(sender);
                if (pubVo != null)
                {
                    headUrl = pubVo.iconUrl;
                    sendName = pubVo.getPubsubName();
                }
            }
            else
            // 自己发出的消息
            {
                headUrl = ContactEntity.getUserIconUrl(XmppUtil.format2EmployeeId(sender), 1);
                sendName = mContext.getString(R.string.pub_msg_search_my_msg);
            }

        holder.tvName.setText(sendName);
        // headUrl is null only when the stored icon URL or the contact icon lookup gives null; an
        // empty string still goes to Utils.setImageViewUrl along with the placeholder.
        if(headUrl != null)
        {
            Utils.setImageViewUrl(headUrl, holder.ivHead, defaultImage);
        }
        else
        {
            holder.ivHead.setBackgroundResource(R.drawable.pub_news_details_goto_pub_icon);
        }
        holder.tvSendDate.setText(DateUtils.date2String(new Date(Long.parseLong( tempData.msgSendTime)), "yyyy/MM/dd"));

        String desc = null;
        PubsubMessageEntity pubMsg =PubSubUtil.msgToPublicNoMsg(tempData);
        desc =getDesc(pubMsg);
        // An empty or null description goes straight to setSearchContentColor, which returns null
        // for it. Otherwise emoji codes are converted first, and concatenating with "" turns the
        // result back into a String before highlighting.
        if(StringUtils.isEmptyOrNull(desc))
        {
            holder.tvContent.setText(setSearchContentColor(desc));
        }
        else
        {
            SpannableString str = FaceConversionUtil.getInstace().getExpressionString(mContext, desc);
            holder.tvContent.setText(setSearchContentColor(str + ""));
        }

        return convertView;
    }


    private String getDesc(PubsubMessageEntity pubMsg){
        // File, video and audio messages are described by their file name, text messages by their
        // body and news by one article title; any other type yields null.
        String msgType = pubMsg.msgType;
        String desc= null;
        if("file".equals(msgType) || "video".equals(msgType) || "audio".equals(msgType))
        {
            desc = pubMsg.fileName;
        }
        else if("text".equals(msgType))
        {
            desc = pubMsg.text;
        }
        else if("news".equals(msgType)){
            desc=getNewsText(pubMsg);
        }
        return desc;
    }

    /**
     * Picks the first non-empty news title that contains the keyword and otherwise falls back to
     * the first item's title. For titles "Weekly" and "IT notice", the keyword "IT" gives "IT
     * notice" and the keyword "HR" gives "Weekly".
     */
    private String getNewsText(PubsubMessageEntity pubMsg){
        List<PubsubMessageEntity.News> listNews = pubMsg.newsList;
        String newsTitle=null;
        if(listNews == null || listNews.size() <= 0)
        {
            return newsTitle;
        }

        String title= null;
        boolean isSearchText = false;
        for (int i = 0; i < listNews.size(); i++)
        {
            PubsubMessageEntity.News news = listNews.get(i);
            if(news==null)
            {
                continue;
            }
            title =news.newsTitle;
            if(TextUtils.isEmpty(title))
            {
                continue;
            }


            if(title.contains(searchTxt))
            {
                newsTitle=title;
                isSearchText=true;
                break;
            }

        }

        // The fallback reads only item 0, so if that item is null the result stays null even when
        // later items have titles.
        if(!isSearchText && listNews.get(0) != null){

        newsTitle=listNews.get(0).newsTitle;

           }


        return newsTitle;
    }

    /**
     *  高亮显示文本中的搜索关键字，关键字位置靠后时截去前部文本
     *
     * @param str
     * @return
     */
    private SpannableString setSearchContentColor(String str)
    {
        SpannableString spanStr = null;
        int start;
        int end;
        if(TextUtils.isEmpty(str))
        {
            return spanStr;
        }

        spanStr = new SpannableString(str);
        if(StringUtils.isEmptyOrNull(searchTxt))
        {
            return spanStr;
        }

        // Pattern.quote makes the keyword match literally, so a "." or "*" typed by the user is
        // not read as regex syntax.
        Pattern p = Pattern.compile(Pattern.quote(searchTxt));
        Matcher m = p.matcher(spanStr);
        // A match starting after index 14 is pulled forward: the text is rebuilt as "..." plus the
        // original from two characters before the match, then searched again. A match at index 20
        // lands at index 5, gets the blue span and ends the loop, so at most one occurrence is
        // coloured.
        int mark = 14;
        while (m.find())
        {
            start = m.start();
            end = m.end();
            if(start <= mark)
            {
                spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
            else
            {
                spanStr = new SpannableString("..."+str.substring(start-2));
                m = p.matcher(spanStr);
            }
        }


        return spanStr;
    }
}

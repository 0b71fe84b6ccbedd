/*
 * Shows the details of one hotline, identified by the service call id in the launching intent.
 * onCreate sets up the title bar and the menu pop-up, then runs a database lookup. When that
 * lookup finishes, any stored entity is drawn at once and a network request is started, and its
 * result redraws the same views. The entity is kept in the hotline field, which the click
 * listeners read to dial, send email, open the correction page or share the hotline as a message.
 * phonesize is set while the phones are drawn and decides between dialing directly and offering a
 * list.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.CircleDrawable;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.HotlineDBHelper;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;
import com.huawei.it.w3m.im.contact.task.HotlineDetailsRequest;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.it.w3m.im.contact.widget.HotlinePopupwindow;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.List;

public class HotlineDetailsActivity extends MPFragmentActivity
{
    /**
     * Intent extra key under which callers pass the service call id; onCreate reads it and the
     * value is passed unchanged to both the database lookup and the network request.
     */
    public static final String SERVICE_CALLID = "serviceCallId";
    
    //服务电话
    private String serviceCallId;
    
    private Context mContext;
    
    /**
     * Menu pop-up created in initView and toggled by the title bar's right button.
     */
    private PopupWindow popwindow;
    
    /**
     * The detail request currently in flight, kept so that a newer request or onDestroy can cancel
     * it.
     */
    private HotlineDetailsRequest hotlineDetailsRequest;
    
    /**
     * Count of contact phones from the last draw that had any; it stays 0 when none were found, so
     * tapping the phone row then does nothing.
     */
    private int phonesize = 0;
    
    /**
     * Latest entity drawn, from the database or the server; null until either returns one, and the
     * menu actions check it before acting.
     */
    private HotlineEntity hotline;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.serviceCallId = getIntent().getStringExtra(HotlineDetailsActivity.SERVICE_CALLID);
        setContentView(R.layout.w3s_hotline_details_activity);
        Utils.addGuideImage(this, R.id.w3s_hotline_root, "W3sHotlineDetailsActivity", R.drawable.hotline_grid);
        // The right button's listener reads popwindow, which initView creates on the next line;
        // the null check in that listener covers any click before then.
        initTitleBar();
        initView();
        // Stored data is looked up first and the network request only starts when that finishes,
        // so cached values can appear before fresh ones arrive.
        new HotlineDetailsTask().execute(0);
    }

    /**
     * 设置界面数据
     * 
     * @param hotlineVO
     */
    private void setViewData(HotlineEntity hotlineVO) 
    {
        // hotlineCallType selects the rows: 1 shows working hours and the hotline labels, 2 shows
        // the interface person row, 3 shows the fax row and hides the mail row. Rows are only
        // hidden here and never made visible again, and this method can run twice, once for stored
        // data and once for server data.
        if (hotlineVO.hotlineCallType != 2) 
        // 不为接口人，隐藏布局
        {
            findViewById(R.id.interface_person_layout).setVisibility(View.GONE);
        } 
        else 
        {
            EntryView interfacePerson = (EntryView) findViewById(R.id.interface_person);
            interfacePerson.setValueText(hotlineVO.hotlineChargePerson);
        }
        if (hotlineVO.hotlineCallType != 3) 
        // 不为传真机，隐藏布局
        {
            findViewById(R.id.fax_layout).setVisibility(View.GONE);
        } 
        else 
        {
            EntryView fax = (EntryView) findViewById(R.id.fax);
            fax.setValueText(hotlineVO.hotlineFax);
        }
        ImageView logoImageView = (ImageView) findViewById(R.id.w3s_details_portrait);
        int resId = R.drawable.w3s_hotline;
        // The bundled drawable is wrapped in a CircleDrawable sized to the ImageView's layout
        // width. It serves as both the placeholder and the error image while Glide loads
        // hotlineIconUrl and crops it to a circle using Glide's bitmap pool.
        Bitmap bitmap = BitmapFactory.decodeResource(W3mApp.getInstance().getResources(), resId);
        int side = logoImageView.getLayoutParams().width;
        Drawable failedDrawable = new CircleDrawable(bitmap, side);
        BitmapPool glidePool = Glide.get(this).getBitmapPool();
        Glide.with(W3mApp.getInstance()).load(hotlineVO.hotlineIconUrl)
                .bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(failedDrawable).error(failedDrawable)
                .into(logoImageView);
        TextView hotlineName = (TextView) findViewById(R.id.hotlineName);
        hotlineName.setText(hotlineVO.hotlineName) ;// 服务号名称
        
        TextView hotline_introdn_name = (TextView) findViewById(R.id.hotline_introduction_name);
        // Only type 1 gets the hotline-specific introduction heading; every other type gets the
        // generic one.
        if (hotlineVO.hotlineCallType == 1) {
            hotline_introdn_name.setText(R.string.w3s_introduction_of_hotline);
        } else {
            hotline_introdn_name.setText(R.string.introduction);
        }
        
        TextView hotlineIntroduce = (TextView) findViewById(R.id.w3s_introduction_content);// 服务号介绍
        hotlineIntroduce.setText(hotlineVO.hotlineDescription);
        
        if (hotlineVO.hotlineCallType == 3) //传真机,隐藏布局 
        {
            findViewById(R.id.mail_layout).setVisibility(View.GONE);
        } else {
            EntryView hotlineEmail = (EntryView) findViewById(R.id.w3s_hotline_email);
            hotlineEmail.setValueText(hotlineVO.hotlineEmail);// 邮箱
        }
        //不为服务热线,隐藏布局
        if (hotlineVO.hotlineCallType != 1) 
        {
            findViewById(R.id.worktime_layout).setVisibility(View.GONE);
        } 
        else 
        {
            EntryView workingTime = (EntryView) findViewById(R.id.w3s_working_time);
            workingTime.setValueText(hotlineVO.hotlineServiceHours);// 工作时间
        }
        EntryView hotlineaddress = (EntryView) findViewById(R.id.w3s_hotline_address);
        hotlineaddress.setValueText(hotlineVO.hotlineServiceAddress);// 服务地址
        
        EntryView officePhone = (EntryView) findViewById(R.id.w3s_office_phone);
        // The phone row's label follows the same rule: type 1 uses the service-hotline label,
        // every other type uses the plain phone label.
        if (hotlineVO.hotlineCallType == 1) 
        {
            officePhone.setKeyText(getString(R.string.w3s_service_hotline));
        } 
        else {
            officePhone.setKeyText(getString(R.string.str_phone_dialog));
        }
        List<String> contactPhones = hotlineVO.parseContactPhones();
        // The empty check also keeps deleteCharAt from running on an empty builder. If there are
        // no phones, the row text and phonesize keep whatever they held before.
        if (contactPhones != null && contactPhones.size() != 0) 
        {
            phonesize = contactPhones.size();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < phonesize; i++)
            {
                // Each number is trimmed and followed by a newline. For example, ["123 ", " 456"]
                // builds "123\n456\n", and the next step removes the last newline to give
                // "123\n456".
                stringBuilder.append((contactPhones.get(i).trim()) + '\n');
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            officePhone.setValueText(stringBuilder.toString());// 联系电话
        }
   }

	private void startHotlineDetailsTask() {
		// Cancelling first means only the newest detail request can deliver a result to this
		// activity.
		MPHttpManager.cancel(hotlineDetailsRequest);
		hotlineDetailsRequest = new HotlineDetailsRequest(serviceCallId);
		MPHttpManager.asyncRequest(hotlineDetailsRequest, new Callback() {

			@Override
			public void onResponse(MPHttpResult result) {
				// A null entity leaves both the field and the views as the database step left
				// them; a non-null one replaces them.
				hotline = (HotlineEntity) result.getEntity();
				if (hotline != null) {
					setViewData(hotline);
				}
			}

			@Override
			public void onFailure(Request<?> request, MPHttpException error) {
				// Failures are passed to the shared HTTP error handler, which uses the default
				// show policy bound to this activity.
				MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(HotlineDetailsActivity.this));
		    	errorHandler.dealException(request, error);
			}
		});
	}
   
    /**
     * title bar的布局模板
     */
    private void initTitleBar() 
    {
        final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        final TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.contact_hotline_details));
        MPImageButton mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setBackgroundResource(R.drawable.navigation_right_bar_more_selector);
        
        // Toggles the menu: it is dismissed if showing, otherwise it is shown anchored to the
        // bottom of the window with no offset.
        mRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                if (popwindow != null)
                {
                    if (popwindow.isShowing()) 
                    {
                        popwindow.dismiss();
                    } 
                    else 
                    {
                        popwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    }
                }
            }
        });
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                finish();
            }
        });
    }
    
    private void initView() 
    {
        HotlineOrEmailOnclickListener hotlineOrEmailOnclickListener = new HotlineOrEmailOnclickListener();
        // One listener serves both rows and tells them apart by view id.
        findViewById(R.id.w3s_office_phone).setOnClickListener(hotlineOrEmailOnclickListener);
        findViewById(R.id.w3s_hotline_email).setOnClickListener(hotlineOrEmailOnclickListener);
        View popShowView = View.inflate(this, R.layout.popupwindow_hotline, null);
        popShowView.setContentDescription(getString(R.string.app_name));
        // The pop-up fills the whole screen over a transparent background, so the layout decides
        // where the menu items sit.
        popwindow = new PopupWindow(popShowView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popwindow.setFocusable(true);
        // Touches that the menu items do not consume reach the root view, so tapping anywhere else
        // closes the menu and the touch is consumed.
        popShowView.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                popwindow.dismiss();
                return true;
            }
        });
        PopupMenuItemOnclickListener popupMenuItemOnclickListener = new PopupMenuItemOnclickListener();
        popShowView.findViewById(R.id.hotline_error_correction).setOnClickListener(popupMenuItemOnclickListener);
        popShowView.findViewById(R.id.hotline_share).setOnClickListener(popupMenuItemOnclickListener);
        popShowView.findViewById(R.id.hotline_cancel).setOnClickListener(popupMenuItemOnclickListener);
    }
    
    /**
     * Builds a fastjson string with the description, name, id and an icon download address formed
     * from the proxy plus hotlineId. Unlike the share action, it leaves out the call type.
     */
    private String getHotlineContent(HotlineEntity pubsubVO) 
    {
        String logUrl = MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mcontact&services/userbehavior/callLinePicDownLoad/downLoad?serviceCallId="
                + pubsubVO.hotlineId;
        JSONObject jsonObject = new JSONObject();
        try 
        {
            jsonObject.put("hotlineDescription", pubsubVO.hotlineDescription);
            jsonObject.put("hotlineName", pubsubVO.hotlineName);
            jsonObject.put("hotlineId", pubsubVO.hotlineId);
            jsonObject.put("hotlineIconUrl", logUrl);
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
        return jsonObject.toString().trim();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops a late response from calling setViewData on a destroyed activity.
        MPHttpManager.cancel(hotlineDetailsRequest);
        super.onDestroy();
    }

    private class PopupMenuItemOnclickListener implements View.OnClickListener 
    {
        @Override
        public void onClick(View v) 
        {
            // Every menu item dismisses the pop-up first; the correction and share items then act
            // only when an entity has been loaded.
            switch (v.getId()) 
            {
   
                case R.id.hotline_error_correction: 
                    popwindow.dismiss();
                    if (hotline != null) 
                    {
                        Intent intents = new Intent(HotlineDetailsActivity.this, HotlineMangaerActivity.class);
                        // This action differs from "W3SHotlineMangaerActivity", so
                        // HotlineMangaerActivity takes its correction branch and builds the form
                        // from the extras below.
                        intents.setAction("W3SHotlineMangaerActivitys");
                        intents.putExtra(HotlineMangaerActivity.HOTLINE_NAME, hotline.hotlineName);
                        intents.putExtra(HotlineMangaerActivity.REGION_CODE, hotline.hotlineRegionCode);
                        intents.putExtra(HotlineMangaerActivity.OFFICE_CODE, hotline.hotlineOfficeCode);
                        intents.putExtra(HotlineMangaerActivity.REPOFFICE_CODE, hotline.hotlineRepofficeCode);
                        if (Commons.getLanguage().equals("zh")) 
                        {
                            intents.putExtra(HotlineMangaerActivity.OFFICE_NAME, hotline.hotlineOfficeName);//"subCity"
                            intents.putExtra(HotlineMangaerActivity.REPOFFICE_NAME, hotline.hotlineRepofficeName);//"subNation"
                        } 
                        else 
                        {
                            intents.putExtra(HotlineMangaerActivity.OFFICE_NAME, hotline.hotlineOfficeName);//"subCity"
                            intents.putExtra(HotlineMangaerActivity.REPOFFICE_NAME, hotline.hotlineRepofficeName);//"subNation"
                        } 
                        startActivity(intents);
                    }
                    break;

                case R.id.hotline_share:
                    popwindow.dismiss();
                    if (hotline != null)
                    {
                        // Shares through TransmitActivity with category 1, the hotline vCard
                        // message type and this JSON as content, including the call type and an
                        // icon address built from the proxy and hotlineId.
                        org.json.JSONObject jsonObject = new org.json.JSONObject();
                        try 
                        {
                            jsonObject.put("hotlineDescription", hotline.hotlineDescription);
                            jsonObject.put("hotlineName", hotline.hotlineName);
                            jsonObject.put("hotlineId", hotline.hotlineId);
                            jsonObject.put("hotlineType", hotline.hotlineCallType);
                            jsonObject.put("hotlineIconUrl", MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mcontact&"
                                            + "services/userbehavior/callLinePicDownLoad/downLoad?serviceCallId="+hotline.hotlineId);
                        } 
                        catch (org.json.JSONException e) 
                        {
                            LogTools.e(e);
                            // Leaves the switch without starting TransmitActivity, so a JSON
                            // failure shares nothing.
                            break;
                        }
                        Intent intent = new Intent(HotlineDetailsActivity.this, TransmitActivity.class);
                        intent.putExtra("category", 1);
                        intent.putExtra("msgType", MessageType.VCARD_HOTLINE.getValue());
                        intent.putExtra("msgContent", jsonObject.toString().trim());
                        HotlineDetailsActivity.this.startActivity(intent);
                    }
                    break;

                case R.id.hotline_cancel:
                    popwindow.dismiss();
                    break;

                default:
                    break;
            }
        }
    }
    
    /**
     * Acts on the phone and email rows. For the phone, one number is dialed directly from the raw
     * hotlineContactPhones value and more than one opens HotlinePopupwindow, anchored at the
     * tapped row, with the parsed list. For email, a message is only started when an entity has
     * been loaded and its address is non-empty, with a single space as both subject and body.
     */
    private class HotlineOrEmailOnclickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.w3s_office_phone:
                    // 单个电话直接拨打
                    if (phonesize == 1)
                    {
                        VcardHandler.getInstance().call(mContext, hotline.hotlineContactPhones);
                    } 
                    else if (phonesize > 1)
                    {
                        // 多个电话弹出popupwindows
                        new HotlinePopupwindow(mContext, v, hotline.parseContactPhones()).showPopupWindow();
                    }
                    break;
                case R.id.w3s_hotline_email:
                    if (hotline != null && !TextUtils.isEmpty(hotline.hotlineEmail))
                    {
                        VcardHandler.getInstance().sendEmail(mContext, hotline.hotlineEmail, " ", " ");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Looks up the stored entity for serviceCallId. onPostExecute draws it if one exists and then
     * starts the network request whether or not it was found.
     */
    private class HotlineDetailsTask extends DBAsyncTask<Integer, Void, HotlineEntity>
    {
        @Override
        protected HotlineEntity doInBackground(Integer params)
        {
            return HotlineDBHelper.getInstance().findByHotlineId(serviceCallId);
        }
        
        @Override
        protected void onPostExecute(HotlineEntity result)
        {
            if (result != null)
            {
                hotline = result;
                setViewData(result);
            }
            startHotlineDetailsTask();
        }
    }
}

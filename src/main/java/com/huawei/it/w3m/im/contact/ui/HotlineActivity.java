/*
 * Shows a list of hotlines for a country and an optional city, read from a local database and
 * refreshed from the network. onCreate works out the country code from intent extras, from an
 * encoded JSON bundle argument, or from per-user saved preferences. It then builds the title bar
 * and list and runs HotlineTask. HotlineTask reads the database rows keyed "country,city" and
 * fills the adapter; on its first run with connectivity it calls requestDateFromNet, which runs
 * the task again when the server returns data. Tapping a row either asks to share the hotline as a
 * card or opens its details and records a statistics event.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.hwa.android.mobstat.StatService;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.adapter.HotlineAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.db.HotlineDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.it.w3m.im.contact.handler.ShareManager;
import com.huawei.it.w3m.im.contact.task.RequestHotlineListRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 热线列表
 */
public class HotlineActivity extends MPFragmentActivity {

    private HotlineAdapter hotlineAdapter;
    private ListView hotlineListView;
    private Context mContext;
    /**
     * When true, tapping a hotline offers to share it as a card to the chat named by the "chatId"
     * extra instead of opening its details; it also picks the title text.
     */
    private boolean isShare = false;
    private W3Dialog shareDialog;
    // 国家代码
    private String countryCode;
    // 城市代码
    private String cityCode;

    /**
     * The network request currently in flight. It is kept so that a new request, or cancelling the
     * progress dialog, can cancel it.
     */
    private RequestHotlineListRequest request;
    private IW3Dialog pdialog = null;
    private HotlineTask hotlineTask;
    /**
     * Call type whose first matching row is scrolled to after loading; 0 means no scrolling.
     */
    private int topCallType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        hotlineTask = new HotlineTask();
        /*
         * 获取从分享名片跳转过来的intent
         */
        Intent intent = getIntent();
        isShare = intent.getBooleanExtra("isShare", false);
        countryCode = intent.getStringExtra("countryCode");
        
        topCallType = intent.getIntExtra("calltype", 0);
        // 如果是从新版通用js获取到的参数
        Bundle bundle = getIntent().getExtras();
        // The "w3_bundle_args" extra holds a map whose same-named entry is Base64 text of a JSON
        // object. Its countryCode and calltype replace the plain extras. optString gives "" for a
        // missing key, so the saved-preference fallback below then applies. A parse failure is
        // only logged and keeps the earlier values.
        if (bundle != null && bundle.containsKey("w3_bundle_args")) {
            HashMap<String,String> dataMap = (HashMap<String, String>) bundle.get("w3_bundle_args");
            if (dataMap != null) {
                String paramStr = dataMap.get("w3_bundle_args");
                String jsonStr = new String(Base64.decode(paramStr, Base64.NO_WRAP));
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    countryCode = jsonObj.optString("countryCode");
                    topCallType = jsonObj.optInt("calltype");
                } catch (JSONException e) {
                    LogTools.e(e);
                }
            }
        }
        // The saved codes are used only when no country code came in. In that case cityCode also
        // comes from preferences; otherwise cityCode stays null and lookups use the country alone.
        if (TextUtils.isEmpty(countryCode)) {
            getLocalCountryAndCityCode();
        }
        setContentView(R.layout.w3s_hotline_activity);
        Utils.addGuideImage(this, R.id.w3s_hotline_liner, "W3sHotlineActivity", R.drawable.hotline_child);
        initTitleBar();
        initListView();
    }

    /**
     * Reads per-user keys made of the user name plus a fixed suffix. If the saved country is
     * empty, both codes are set to fixed defaults, which replaces any city code that was read.
     */
    private void getLocalCountryAndCityCode() {
        String userName = Commons.getUserName();
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
        countryCode = sp.getString(userName + "CoutrueCode");
        cityCode = sp.getString(userName + "CityCode");
        if (TextUtils.isEmpty(countryCode)) {
            // 默认的国家代码和城市代码
            cityCode = "30019504";
            countryCode = "10000044";
        }
    }

    private void saveData() {
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
        String userName = Commons.getUserName();
        sp.putString(userName + "CoutrueCode", countryCode);
        sp.putString(userName + "CityCode", cityCode);
        if (TextUtils.isEmpty(cityCode)) {
            sp.putString(countryCode + ",", "");
        } else {
            sp.putString(countryCode + "," + cityCode, "");
        }
    }

    private void initTitleBar() {
        TextView mTitleText = (TextView) findViewById(R.id.hotline_txt_title);
        mTitleText.setText(isShare ? R.string.share_select_card : R.string.contact_hotline);

        MPImageButton hotline_btn_back = (MPImageButton) findViewById(R.id.hotline_btn_back);
        hotline_btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        MPImageButton hotline_btn_add = (MPImageButton) findViewById(R.id.hotline_btn_add);
        hotline_btn_add.setImageResource(R.drawable.w3s_nav_edit_button_selector);
        hotline_btn_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HotlineMangaerActivity.class);
                intent.setAction("W3SHotlineMangaerActivity");
                startActivity(intent);
            }
        });
        MPImageButton hotline_btn_location = (MPImageButton) findViewById(R.id.hotline_btn_location);
        hotline_btn_location.setImageResource(R.drawable.w3s_nav_locate_button_selector);
        hotline_btn_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HotlineAddressActivity.class);
                intent.putExtra("CountryCode", countryCode);
                intent.putExtra("CityCode", cityCode);
                // Opens the location picker with the current codes. onActivityResult does not
                // check this request code and reacts to any RESULT_OK.
                startActivityForResult(intent, 1001);
            }
        });
    }

    private void initListView() {
        // The adapter starts with no data, so the list shows the empty view until HotlineTask
        // fills it.
        hotlineAdapter = new HotlineAdapter(null);

        hotlineListView = (ListView) findViewById(R.id.listview);
        hotlineListView.setAdapter(hotlineAdapter);
        hotlineListView.setEmptyView(findViewById(R.id.w3_emptyview));
        hotlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HotlineEntity hotlineVO = (HotlineEntity) hotlineAdapter.getItem(position);
                if (hotlineVO != null) {
                    if (isShare) {
                        String chatIdLong = getIntent().getStringExtra("chatId");
                        showShareCardDialog(chatIdLong, hotlineVO);
                    } else {
                        Intent intent = new Intent(mContext, HotlineDetailsActivity.class);
                        intent.putExtra("serviceCallId", hotlineVO.hotlineId);
                        startActivity(intent);
                        beginStaticsService(hotlineVO);
                    }
                }
            }
        });

        // First load from the database. Its row count decides whether a network refresh follows
        // and whether a spinner is shown.
        hotlineTask.execute(0);
    }

    /**
     * 分享名片
     * 
     * @param chatId
     * @param hotlineVO
     */
    private void showShareCardDialog(final String chatId, final HotlineEntity hotlineVO) {
        // The dialog is created once and reused. Its text and buttons are set again on each call
        // so the listeners capture the current chatId and hotline.
        if (shareDialog == null) {
            shareDialog = (W3Dialog) IMDialogFactory.getInstance().createDialog(this);
        }
        shareDialog.setTitleVisibility(View.VISIBLE);
        shareDialog.setTitleText(getText(R.string.share_dialog_attention));
        shareDialog.setBodyText(String.format(getString(R.string.share_card_dialog_title), hotlineVO.hotlineName));
        shareDialog.setRightButton(getText(R.string.w3s_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareDialog.dismiss();
                if (!isShare) {
                    finish();
                } else {
                    // The hotline is serialized to JSON and shared to the chat with type 3.
                    // RESULT_OK tells the calling screen that a card was sent.
                    final String json = hotlineVO.toJson();
                    new ShareManager(mContext, chatId).shareCard(json, 3);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        shareDialog.setLeftButton(getText(R.string.w3s_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareDialog.dismiss();
            }
        });
        shareDialog.show();
    }

    /**
     * 热线详情页面统计
     */
    private void beginStaticsService(HotlineEntity hotline) {
        // Prefixing "" turns the result into a String. The event is sent only when the text is
        // non-blank, which happens only when the current user's contact record is found in the
        // local database.
        String params = "" + getRequestParams(hotline);
        if (!params.trim().isEmpty()) {
            StatService.onEvent(mContext, "contacts_hotline", "通讯录->热线", 1, params, true);
        }
    }

    /**
     * 统计
     * @param hotline
     * @return
     */
    public String getRequestParams(HotlineEntity hotline) {
        // Looks up the logged-in user's contact by account and returns "" when none is found.
        // Otherwise it appends label:value pairs with no separators between them, covering user,
        // app, device, and the hotline's region, rep office and office. Each Zh and En name pair
        // takes the same value.
        ContactEntity contact = ContactDBHelper.getInstance().findByAccount(Commons.getUserName());
        StringBuilder builder = new StringBuilder();
        if (contact != null) {
            builder.append("w3Account:" + contact.contactsId).append("name:" + contact.name)
                    .append("sex:" + contact.sex)
                    .append("isAdmin:" + (contact.isManager ? "1" : "0"))
                    .append("department:" + contact.department)
                    .append("clientVersion:" + Commons.getVersionName()).append("userModules:通讯录")
                    .append("twoClick:常用热线").append("osType:Android")
                    .append("osVersion:Android:" + Build.VERSION.RELEASE)
                    .append("deviceType:Android:" + Build.MODEL)
                    .append("mBrand:" + Build.BRAND)
                    .append("w3Account:Android:" + Build.FINGERPRINT).append("mProvince:").append("mCity:")
                    .append("mCountry:").append("regionCode:" + hotline.hotlineRegionCode)
                    .append("regionNameZh:" + hotline.hotlineRegionName)
                    .append("regionNameEn:" + hotline.hotlineRegionName)
                    .append("repOfficeCode:" + hotline.hotlineRepofficeCode)
                    .append("repOfficeNameZh:" + hotline.hotlineRepofficeName)
                    .append("repOfficeNameEn:" + hotline.hotlineRepofficeName)
                    .append("officeCode:" + hotline.hotlineOfficeCode)
                    .append("officeNameZh:" + hotline.hotlineOfficeName)
                    .append("officeNameEn:" + hotline.hotlineOfficeName);
        }
        return builder.toString().trim();
    }

    /**
     * 异步从网络拉取热线数据
     * @param localSize 本地热线数量
     */
    private void requestDateFromNet(final int localSize) {
        // A spinner is shown only when the database had no rows. With local rows, the list stays
        // visible while it refreshes quietly.
        if (localSize < 1) {
            showProgressDialog();
        }
        // Cancelling the previous request before replacing it keeps at most one hotline request
        // from this screen in flight.
        MPHttpManager.cancel(request);
        request = new RequestHotlineListRequest(localSize, countryCode, cityCode);
        MPHttpManager.asyncRequest(request, new com.huawei.w3.mobile.core.http.Callback() {
            @Override
            public void onResponse(MPHttpResult httpResult) {
                if (httpResult != null && !TextUtils.isEmpty(httpResult.getResult())) {
                    // An entity of exactly "no hotline" means the server has nothing for this
                    // location. The toast appears only if the database also has no rows for the
                    // same "country,city" key. Any other non-empty result reruns HotlineTask so
                    // the list is read again from the database. needLoadFromNet is already false
                    // by then, so that run starts no new request.
                    if ("no hotline".equals(httpResult.getEntity().toString())) {
                        // 本地数据库也没有当前国家/城市的热线时提示
                        StringBuilder countryAndCityCode = new StringBuilder(countryCode);
                        countryAndCityCode.append(",");
                        if (!TextUtils.isEmpty(cityCode)) {
                            countryAndCityCode.append(cityCode);
                        }
                        if (HotlineDBHelper.getInstance().countByCity(countryAndCityCode.toString()) <= 0) {
                            Toast.makeText(mContext, getString(R.string.w3_hotline_tag), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        hotlineTask.execute(0);
                    }
                }
                // The spinner is dismissed after any response, including a null or empty one.
                if (pdialog!=null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            }
            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Failures go to the default error-display policy, and the spinner is then closed.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);
                if (pdialog!=null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            }
        });
    }
    
    /**
     * The progress dialog is created once, on first need. If the user cancels it, the request
     * stored at that moment is cancelled.
     */
    private void showProgressDialog() {
        if (pdialog != null) {
            pdialog.show();
        } else {
            pdialog = IMDialogFactory.getInstance().createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    MPHttpManager.cancel(request);
                }
            });
            pdialog.show();
        }
    }
    
    private class HotlineTask extends DBAsyncTask<Integer, Void, List<HotlineEntity>> {
        // 是否需要从网络拉取更新
        private boolean needLoadFromNet = true;

        @Override
        protected List<HotlineEntity> doInBackground(Integer params) {
            // 从数据库中获取当前国家/城市的热线
            StringBuilder countryAndCityCode = new StringBuilder(countryCode);
            countryAndCityCode.append(",");
            if (!TextUtils.isEmpty(cityCode)) {
                countryAndCityCode.append(cityCode);
            }
            return HotlineDBHelper.getInstance().findAllByCity(countryAndCityCode.toString());
        }

        @Override
        protected void onPostExecute(List<HotlineEntity> result) {

            hotlineAdapter.setDatas(result);
            int localSize = result == null ? 0 : result.size();
            // Scrolls to the first row whose call type equals topCallType. For example, with five
            // rows where rows 2 and 4 match, row 2 is selected.
            if (topCallType != 0 && localSize != 0) {
                for (int i = 0; i < localSize; i++) {
                    HotlineEntity hotlineVO = (HotlineEntity) result.get(i);
                    if (hotlineVO.hotlineCallType == topCallType) {
                        hotlineListView.setSelection(i);
                        break;
                    }
                }
            }
            // 没有网络并且没有数据
            if (needLoadFromNet && hotlineAdapter.getCount() == 0 && !NetworkUtils.isConnectivityAvailable()) {
                Toast.makeText(mContext, R.string.clock_ping_ip_error, Toast.LENGTH_SHORT).show();
            }
            // 有网络时从网络拉取，本次内不必再拉取
            else if (needLoadFromNet && NetworkUtils.isConnectivityAvailable()) {
                needLoadFromNet = false;
                requestDateFromNet(localSize);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the location screen returns OK, the codes are read again from preferences,
        // replacing any that came from the intent. A network refresh is allowed again before
        // reloading.
        if (resultCode == RESULT_OK) {
            getLocalCountryAndCityCode();
            hotlineTask.needLoadFromNet = true;
            hotlineTask.execute(0);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the spinner when the screen is paused. The request itself is not cancelled here,
        // so its callback may still run.
        if (pdialog!=null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }
}

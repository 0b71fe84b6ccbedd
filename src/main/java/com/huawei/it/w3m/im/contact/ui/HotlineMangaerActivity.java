/*
 * Hosts a Cordova web page for one of three hotline forms, chosen by the launching intent's
 * action. No action opens feedback, "W3SHotlineMangaerActivity" opens add-hotline, and any other
 * action opens the correction form, with values from the intent extras appended to its URL.
 * onCreate sets the layout and title bar before initUrl, because initUrl writes the title, and
 * runs initUrl before initWebView loads the chosen url. Cordova page start and finish messages
 * show and dismiss a spinner, and the page can replace the title through setShowTitle.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.dialog.W3ProgressDialog;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import org.apache.cordova.w3m.W3mPluginInterface;
import org.apache.cordova.widget.CordovaWebViewBaseActivity;

/**
 * 添加热线 
 */
public class HotlineMangaerActivity extends CordovaWebViewBaseActivity implements W3mPluginInterface {
	/**
	 * Assigned in initTitleBar; written by initUrl and by setShowTitle.
	 */
	private TextView mTitleText;

	private String url;

	/**
	 * Created on the first page start and reused for every later page.
	 */
	private W3ProgressDialog progressDialog;
	
	/**
	 * Extra keys read by getModifyHotlineParams; HotlineDetailsActivity fills them when it opens
	 * the correction form.
	 */
	public static final String HOTLINE_NAME = "hotlineName";
	
	public static final String REGION_CODE = "regionCode";
	
	public static final String OFFICE_CODE = "officeCode";
	
	public static final String REPOFFICE_CODE = "repOfficeCode";
	
	public static final String OFFICE_NAME = "officeName";
	
	public static final String REPOFFICE_NAME = "repOfficeName";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotlinemangaer_activity);
		initTitleBar();
		initUrl();
		initWebView();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	/**
	 * title bar
	 */
	private void initTitleBar() {
		RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
		MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
	}

    /** 
     * 获取URL 
     * 
     */ 
	private void initUrl() {
		String action = getIntent().getAction();
		if (action == null) {
			// 意见反馈
			mTitleText.setText(getString(R.string.self_idea_feedback));
			// Debug mode 13 selects one server host with its own pubnumId and taskId; every other
			// mode selects the other host.
			if (Commons.getDebugMode() == 13) {
				url = "http://portal.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=320&taskId=4";						
			} else {
				url = "http://portal-beta.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&" +
						"hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=432&taskId=156 ";
			}	
		} else if (action.equals("W3SHotlineMangaerActivity")) { //添加热线
			mTitleText.setText(getString(R.string.w3_add_hotline));
			if (Commons.getDebugMode() == 13) {
				url = "http://portal.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&" +
						"hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=56&taskId=11";
			} else {
				url = "http://portal-beta.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&" +
						"hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=432&taskId=155";
			}
		} else { //纠错热线
            mTitleText.setText(getString(R.string.w3_modify_hotline));
            // The encoded parameters are appended right after taskContent=, so the first value has
            // no key of its own and the rest follow as separate parameters.
            String urlParams = getModifyHotlineParams();
            if (Commons.getDebugMode() == 13) {
                url = "http://portal.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&" +
                        "hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=56&taskId=12&" +
                        "taskContent=" + urlParams;                     
            } else {
                url = "http://portal-beta.example/m/Service/MEAPRESTServlet?service=hxtask&method=getStream&" +
                        "hxtask/mobile02/www/createTask/index.html?1=1&pubnumId=432&taskId=154&" +
                        "taskContent=" + urlParams;
            }  
        }
	}
	
	
    /**
     * 获取纠错热线所需发送的参数内容
     */
    private String getModifyHotlineParams() {
        String hotlineName = getIntent().getStringExtra(HOTLINE_NAME);
        String regionCode = getIntent().getStringExtra(REGION_CODE);
        String officeCode = getIntent().getStringExtra(OFFICE_CODE);
        String officeName = getIntent().getStringExtra(OFFICE_NAME);
        String repOfficeCode = getIntent().getStringExtra(REPOFFICE_CODE);
        String repOfficeName = getIntent().getStringExtra(REPOFFICE_NAME);
        
        // Only the three codes go into the JSON; the names are sent as separate parameters.
        JSONObject codeJson = new JSONObject();
        codeJson.put("regionCode", regionCode);
        codeJson.put("officeCode", officeCode);
        codeJson.put("repOfficeCode", repOfficeCode);
        
        // Each value is encoded on its own, so any & or = inside a name cannot split parameters
        // while the literal separators keep their meaning. For example, name A, office X and rep
        // office Y give encode(A plus a fixed Chinese phrase) followed by &subCity=X, &subNation=Y
        // and &json= with the encoded code object.
        return Uri.encode(hotlineName + "有误,正确的是: ") + "&subCity=" + Uri.encode(officeName) + "&subNation=" + Uri.encode(repOfficeName) +"&json=" + Uri.encode(codeJson.toString());
    }


	private void initWebView() {
		loadUrl(url);
	}

	@Override
	protected void onCordovaMessage(String id, Object data) {
		super.onCordovaMessage(id, data);
		if ("onPageFinished".equals(id)) {
			// The check skips the dismiss when no page start ever created the dialog or when the
			// activity is finishing.
			if (isCanOperateProgressDialog()) {
				progressDialog.dismiss();
			}
		} else if ("onPageStarted".equals(id)) {
			showProcessDiaLog();
		}
	}

	/**
	 * 进度条
	 * 
	 */
	protected void showProcessDiaLog() {
		if (progressDialog == null) {
			progressDialog = new W3ProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
		}
		// Back or a touch outside cancels the spinner, and the cancel listener then dismisses it.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
			}
		});
		if (isCanOperateProgressDialog()) {
			progressDialog.show();
		}
	}

	protected boolean isCanOperateProgressDialog() {
		// True only when the activity is not finishing and the dialog has been created; both the
		// show and the dismiss paths check it.
		return !isFinishing() && (null != progressDialog);
	}

	@Override
	public Intent startScan(int isHandleResult) {
		return null;
	}

	@Override
	public void setShowTitle(String title) {
		mTitleText.setText(title);
	}

	@Override
	public int getWebViewId() {
		return R.id.hotlinemanger;
	}
}

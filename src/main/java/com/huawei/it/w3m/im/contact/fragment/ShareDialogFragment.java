/*
 * A dialog that shows one of four layouts, chosen by the integer share type in its arguments: 3
 * confirms sending a contact card to a chat, 2 confirms emailing a share link to a contact, 1
 * shows the share layout with no handlers, and 5 shows an address with an OK button. onCreateView
 * copies the arguments into fields before calling a builder, and the builders and their click
 * listeners read those fields. The contact is parsed from the JSON argument, and when parsing
 * gives null the title keeps its layout text and no email is sent.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.handler.ShareManager;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;
import com.huawei.it.w3m.im.contact.util.ContactUtils;

/**
 * @Description:  分享名片的fragment
 */
public class ShareDialogFragment extends DialogFragment {

	/**
	 * Contact JSON from the arguments; parsed by the view builders and passed as-is to
	 * ShareManager.
	 */
	private String json = "";
	private Resources resources;
	/**
	 * Passed to ShareManager; after sharing, values 1 to 3 open the chat and any other value
	 * finishes the host activity.
	 */
	private int cardType;
	private Bundle bundle;
	/**
	 * Argument keys; the builders also read "address", "shareTitle" and "shareUrl" as literal
	 * keys.
	 */
	public final static String JSON = "json";
	public final static String CARD_TYPE = "cardType";
	public final static String SHARE_TYPE = "shareType";
	public final static String CHATID = "chatId";

	/**
	 * A missing int key reads as 0, so a bundle without SHARE_TYPE reaches the default branch and
	 * the dialog dismisses itself.
	 */
	public static ShareDialogFragment getInstance(Bundle bundle) {
		ShareDialogFragment fragment = new ShareDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The window feature must be requested before the dialog's content is set, which happens
		// after this method returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getArguments();
		int currentShareType = bundle.getInt(SHARE_TYPE);
		json = bundle.getString(JSON);
		resources = getActivity().getResources();
		cardType = bundle.getInt(CARD_TYPE);
		View v = null;
		switch (currentShareType) {
		case 3:
			v = getShareCardView(inflater, container);
			break;
		case 2:
			v = getEmailShareView(inflater, container);
			break;
		case 1:
			v = inflater.inflate(R.layout.share_fragment_dialog, container);
			break;
		case 5:
			v = getAddressView(inflater, container);
			break;
		// Any unknown type dismisses and returns a null view.
		default:
			this.dismiss();
			break;
		}
		return v;
	}

	// 显示地址信息的界面
	private View getAddressView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.show_address_dialog, container);
		TextView address = (TextView) v.findViewById(R.id.address);
		address.setText(bundle.getString("address"));
		TextView ok = (TextView) v.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialogFragment.this.dismiss();
			}
		});
		return v;
	}

	// 展示邮箱分享界面
	private View getEmailShareView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.share_fragment_dialog, container);
		TextView name = (TextView) v.findViewById(R.id.prompt_title);
		// Declared final so the yes-button listener can use it.
		final ContactEntity contactVO = ContactUtils.fromJson(json);
		if (contactVO != null) {
			name.setText(String.format(
					resources.getString(R.string.share_email_dialog_title),
					contactVO.name));
		}
		// The subject is built once, when the view is created, from the current user's name and
		// employee id plus "shareTitle".
		final String title = String.format(
				resources.getString(R.string.share_email_content_title),
				getNameAndEmployeeId(), bundle.getString("shareTitle"));
		v.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareUrl = bundle.getString("shareUrl");
				if (contactVO != null) {
					// Html.fromHtml(...).toString() turns the HTML body into plain text: <br> tags
					// become line breaks and span styling is dropped.
					VcardHandler.getInstance().sendEmail(getActivity(),
							contactVO.email, title,
							Html.fromHtml(getEmailContent(shareUrl)).toString());
				}

				ShareDialogFragment.this.dismiss();
				// Runs whether or not a mail was sent, so confirming always closes the host
				// activity.
				ShareDialogFragment.this.getActivity().finish();
			}
		});

		v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialogFragment.this.dismiss();
			}
		});
		return v;
	}

	/**
	 * A null url is appended as the text "null" by StringBuilder.
	 */
	public String getEmailContent(String url) {
		StringBuilder builder = new StringBuilder();
		builder.append("来自W3 Mobile的分享")
				.append("<br>")
				.append("<br>")
				.append(url)
				.append("<br>")
				.append("<br>")
				.append("<br>")
				.append("-------------------------------------------------------------------")
				.append("<br>")
				.append("<span style=\"font-family:Verdana;color:red;font-size:20px\">")
				.append("W3 Mobile").append("</span>").append("<br>")
				.append("<br>").append("<br>")
				.append("<span style=\"font-family:Verdana;color:red;font-size:20px\">")
				.append("any where,any time,any device,do angthing")
				.append("</span>").append("<br>").append("<br>")
				.append("<br>")
				.append("<span style=\"font-family:Verdana;color:red;font-size:20px\">")
				.append("客户端下载地址  ")
				.append("http://mobile.example/m/uniportal/service/HTTPFreeServlet?service=w3admin&getImg_new?type=doc&&picName=/20141127150320735.jpg")
				.append("</span>").append("<br>").append("<br>").append("<br>")
				.append("<span style=\"font-family:Verdana;color:red;font-size:20px\">")
				.append("点击链接下载W3 Mobile客户端 ,让你我沟通更亲近。")
				.append("</span>");
		return builder.toString();
	}

	/**
	 * Missing parts become empty and the result is trimmed, e.g. name "Li" with no employee id
	 * gives "Li", not "Li ".
	 */
	private String getNameAndEmployeeId() {
		ContactEntity me = W3mApp.getInstance().getCurrentUser();
		String name = me.name;
		if (TextUtils.isEmpty(name)) {
			name = "";
		}
		String id = me.employeeId;
		if (TextUtils.isEmpty(id)) {
			id = "";
		}
		return (name + " " + id).trim();
	}

	// 展示分享名片的界面
	private View getShareCardView(LayoutInflater inflater, ViewGroup container) {
		// Read now and captured as final for the yes-button listener.
		final String chatId = bundle.getString(CHATID);
		View v = inflater.inflate(R.layout.share_fragment_dialog, container);
		TextView name = (TextView) v.findViewById(R.id.prompt_title);
		ContactEntity contactVO = ContactUtils.fromJson(json);
		if (contactVO != null) {
			name.setText(String.format(
					resources.getString(R.string.share_card_dialog_title),
					contactVO.name));
		}
		v.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareManager shareManager = new ShareManager(getActivity(),
						chatId);
				// The card is shared before the dialog closes and before the chat is opened.
				shareManager.shareCard(json, cardType);
				ShareDialogFragment.this.dismiss();
				switch (cardType) {
				case 1:
				case 2:
				case 3:
					Intent chatIntent = new Intent();
					chatIntent.setClass(getActivity(), ChatMsgActivity.class);
					chatIntent.putExtra(CHATID, chatId);
					// This branch leaves the host activity open, so the chat screen is pushed on
					// top of it.
					ShareDialogFragment.this.startActivity(chatIntent);
					break;
				default:
					ShareDialogFragment.this.getActivity().finish();
					break;
				}
			}
		});

		v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialogFragment.this.dismiss();
			}
		});
		return v;
	}
}

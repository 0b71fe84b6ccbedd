/*
 * Base fragment that returns a shared wrapper layout at once and defers the subclass's own content
 * to a later message. onCreateView starts a thread that only posts an empty message. The handler,
 * bound to the thread that created the fragment, then calls addContentView with the content frame
 * and startInitView after onCreateView has returned. notifyViewChange swaps the empty view for the
 * content frame and needs onCreateView to have run first.
 */
package com.huawei.it.w3m.im.commom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.it.w3m.im.R;

public abstract class IMTransitionFragment extends Fragment {
	protected LayoutInflater mInflater;
	private FrameLayout contentView;
	private View emptyView;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addContentView(contentView);
			startInitView();
		};
	};

	protected abstract void addContentView(FrameLayout contentView);

	protected abstract void startInitView();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.global_transition_fragment_layout, container, false);
		contentView = (FrameLayout)view.findViewById(R.id.global_transition_content);
		emptyView = view.findViewById(R.id.global_transition_empty_view);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}).start();
		return view;
	}
	
	public void notifyViewChange(){
		contentView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}
}

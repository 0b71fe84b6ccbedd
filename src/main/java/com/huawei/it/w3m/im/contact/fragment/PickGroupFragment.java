/*
 * Shows the user's group chats so one can be picked as the target for sharing through the host
 * TransmitActivity. On creation, RoomListAsyncTask loads rooms from the local database that are
 * neither dismissed nor kicked and match the current language, newest first. The first local load
 * also triggers getDataFromNet, which fetches the room list from the server. An empty server list
 * clears both the local table and the adapter. Otherwise the rooms are bulk-inserted and the local
 * query runs again, so what is displayed always comes through the same database filter.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.task.RequestRoomListRequest;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.util.initialize.RoomListSyncManager;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.adapter.RoomListAdapter;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊转选Fragement
 */
public class PickGroupFragment extends Fragment {

    private View emptyView;
    private ListView groupListView;
    private RoomListAdapter roomListAdapter;
    /**
     * Kept in a field so each new fetch can cancel the request still in flight.
     */
    private RequestRoomListRequest requestRoomListRequest;
    /**
     * Cleared after the first local load. The re-query started after a server sync then does not
     * fetch again; without this flag every sync would start another request, looping forever.
     */
    private boolean isFirst = true;
    /**
     * Task code for RoomListAsyncTask. It is the only case its switch handles; any other value
     * yields a null list.
     */
    private final int QUERY_ROOM_LIST = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_transmit_group_fragment, container, false);
        initTitleBar(view);
        setupViews(view);
        setListeners();
        new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
        return view;
    }

    private void initTitleBar(View view) {
        RelativeLayout mTitleBar = (RelativeLayout) view.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.contact_group));
    }

    private void setupViews(View view) {
        emptyView = view.findViewById(R.id.w3_emptyview);
        groupListView = (ListView) view.findViewById(R.id.w3s_group_listView);
        // Built with the application instance rather than the activity.
        roomListAdapter = new RoomListAdapter(W3mApp.getInstance());
        groupListView.setAdapter(roomListAdapter);
    }

    private void setListeners() {
        groupListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adjusts the clicked position by the header count. With no headers, the position
                // equals the adapter index. Nothing is shared if getItem returns null.
                RoomEntity chatGroupVO = roomListAdapter.getItem(position - groupListView.getHeaderViewsCount());
                if (chatGroupVO != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((TransmitActivity) activity).shareByRoom(chatGroupVO);
                    }
                }

            }
        });
    }

    private class RoomListAsyncTask extends DBAsyncTask<Integer, Void, List<RoomEntity>> {

        @Override
        protected List<RoomEntity> doInBackground(Integer params) {
            RoomDbHelper dbHelper = RoomDbHelper.getInstance();
            List<RoomEntity> list = null;
            Integer whatTask = params;
            switch (whatTask) {
                case QUERY_ROOM_LIST:
                    // Bound to "0", "0" and the current language, so only active rooms for that
                    // language are loaded, ordered by creation time with the newest first.
                    String where = "is_dismiss = ? and is_kiched = ? and language_type = ?";
                    String extra = "order by room_create_time desc";
                    list = dbHelper.findAll(where, extra, new String[] {"0", "0", Commons.getLanguage()});
                    break;
                default:
                    break;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<RoomEntity> result) {
            // The empty view is attached only once a load finishes, so it is not shown while the
            // first query is still running.
            groupListView.setEmptyView(emptyView);
            if (isFirst) {
                isFirst = false;
                // The local row count tells getDataFromNet whether to show a spinner: it is shown
                // only when nothing is cached yet.
                getDataFromNet(result.size());
            }
            // With no local rows the adapter is left untouched. The server-empty path clears it
            // explicitly instead.
            if (result.size() != 0) {
                List<RoomEntity> chatGroupVOs = new ArrayList<RoomEntity>();
                for (RoomEntity roomEntity : result) {
                    roomEntity.isDefaultRoomName = XmppUtil.isDefaultRoomName(roomEntity.roomId, roomEntity.roomName);
                    // Precomputed display text; for example, a roomCount of 5 becomes "( 5 )".
                    roomEntity.roomCountText = "( " + roomEntity.roomCount + " )";
                    chatGroupVOs.add(roomEntity);
                }
                roomListAdapter.setChatGroupVOs(chatGroupVOs);
            }
        }
    }

    /**
     * 从服务器获取群聊列表
     *
     */
    private void getDataFromNet(int count) {
        // A dialog is created on every call, but it is shown only when count is below 1. Both
        // callbacks dismiss it if it is showing.
        final IW3Dialog pdialog = IMDialogFactory.getInstance().createProgressDialog(getActivity(), IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        if (count < 1) {
            // 本地没有群聊的情况下,先显示进度框
            pdialog.show();
        }
        // 取消之前的请求
        MPHttpManager.cancel(requestRoomListRequest);

        requestRoomListRequest = new RequestRoomListRequest();
        MPHttpManager.asyncRequest(requestRoomListRequest, new Callback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(MPHttpResult result) {
                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
                // The raw response list is converted to RoomEntity objects. A null conversion
                // changes nothing.
                List<RoomEntity> w3sChatGroupVOs = Utils.convertObjectListByClass((List) result.getEntity(),
                        RoomEntity.class);
                if (w3sChatGroupVOs != null) {
                    if (w3sChatGroupVOs.isEmpty()) {
                        // 如果服务器上没有群聊，清空
                        groupListView.setEmptyView(emptyView);
                        // An empty server list wipes the local rooms and the displayed list
                        // directly, with no re-query.
                        RoomDbHelper.getInstance().deleteAll();
                        roomListAdapter.setChatGroupVOs(new ArrayList<RoomEntity>());
                    } else {
                        RoomListSyncManager listSyncManager = new RoomListSyncManager();
                        // Server rooms are merged into the database, then the filtered local query
                        // runs again to refresh the list. isFirst is already false, so that run
                        // does not fetch again.
                        listSyncManager.bulkInsert(w3sChatGroupVOs);
                        new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
                    }
                }

            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Errors are reported through the default display policy against the current
                // activity.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(
                        getActivity()));
                errorHandler.dealException(request, error);
                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            }
        });
    }
}

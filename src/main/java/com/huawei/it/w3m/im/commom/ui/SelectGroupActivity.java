/*
 * Shows the rooms stored in the local room table and returns the tapped one to the caller with
 * RESULT_OK and the "RESULT_SELECT_GROUP" extra. onCreate builds the views and starts
 * RoomListAsyncTask, which reads the table on a background thread and fills the adapter in
 * onPostExecute. The first completed read also starts one network fetch through getDataFromNet.
 * The response is written into the table and the task runs again to redraw. isFirst and mDestroyed
 * decide whether that fetch starts, and onDestroy cancels any request still pending.
 */
package com.huawei.it.w3m.im.commom.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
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
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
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

@Deprecated
public class SelectGroupActivity extends MPFragmentActivity {
    /**
     * Passed to RoomListAsyncTask.execute and matched in its switch. Being a final int with a
     * constant initializer makes it a compile-time constant, which is what lets it serve as a case
     * label.
     */
    private final int QUERY_ROOM_LIST = 8;
    private ListView groupListView;
    private RoomListAdapter roomListAdapter;
    private Context mContext;
    /**
     * Cleared by the first onPostExecute that starts the network fetch, so the reread after a
     * server response only redraws and never fetches again.
     */
    private boolean isFirst = true;
    private TextView mTitleText;
    /**
     * Kept so the request can be cancelled both before a replacement is issued and in onDestroy.
     */
    private RequestRoomListRequest requestRoomListRequest;
    /**
     * Checked in onPostExecute so that a read finishing after destruction does not start a network
     * request.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_group_activity);
        mContext = this;
        setupViews();
        setListeners();

        // Cached rows are loaded first; the network refresh is started from this task's
        // onPostExecute with the cached row count.
        new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        MPHttpManager.cancel(requestRoomListRequest);
        super.onDestroy();
    }

    /**
     * count is the number of rooms already shown from the database. The progress dialog appears
     * only when it is 0, so cached rows stay visible without a blocking spinner. The response
     * updates the room table and the list is then reloaded from it. A null list changes nothing,
     * and an empty list clears the whole table and the list.
     */
    private void getDataFromNet(int count) {
        final IW3Dialog pdialog = IMDialogFactory.getInstance().createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        if (count < 1)
            pdialog.show();
        // Cancelling before the field is overwritten keeps at most one room-list request from this
        // activity tracked at a time.
        MPHttpManager.cancel(requestRoomListRequest);
        requestRoomListRequest = new RequestRoomListRequest();
        MPHttpManager.asyncRequest(requestRoomListRequest, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                // The dialog is dismissed on both the success and failure paths, and it is showing
                // only when no cached rows existed.
                if (pdialog != null && pdialog.isShowing())
                    pdialog.dismiss();
                List<RoomEntity> w3sChatGroupVOs = Utils
                        .convertObjectListByClass(
                                (List) result.getEntity(),
                                RoomEntity.class);
                if (w3sChatGroupVOs != null) {
                    if (w3sChatGroupVOs.isEmpty()) {
                        // onPostExecute leaves the adapter unchanged when the query returns no
                        // rows, so an empty server list clears the table and the adapter here
                        // rather than by rerunning the task.
                        groupListView.setEmptyView(findViewById(R.id.w3_emptyview));
                        RoomDbHelper.getInstance().deleteAll();
                        roomListAdapter.setChatGroupVOs(new ArrayList<RoomEntity>());
                    } else {
                        // The rows are stored first, and the task then rereads the table so that
                        // the list shows the filtered and sorted stored rows. isFirst is already
                        // false, so this second run does not fetch again.
                        RoomListSyncManager syncmanager = new RoomListSyncManager();
                        syncmanager.bulkInsert(w3sChatGroupVOs);
                        new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request,
                                  MPHttpException error) {
                // Errors are reported through the default show-error policy before the progress
                // dialog is dismissed.
                MPHttpExceptionHandler handler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(mContext));
                handler.dealException(request, error);
                if (pdialog != null && pdialog.isShowing())
                    pdialog.dismiss();
            }
        });
    }

    private void setListeners() {
        groupListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // ListView positions count header views, so they are subtracted to get the
                        // adapter index; a null entity is ignored and the activity stays open.
                        RoomEntity chatGroupVO = roomListAdapter.getItem(position
                                - groupListView.getHeaderViewsCount());
                        if (chatGroupVO != null) {
                            Intent intent = new Intent();
                            // putExtra accepts the entity only because RoomEntity is Serializable
                            // or Parcelable, which the compiler requires for this call.
                            intent.putExtra("RESULT_SELECT_GROUP", chatGroupVO);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
    }

    private void setupViews() {
        // Must run before the next line because it assigns mTitleText; setupViews itself relies on
        // mContext being set in onCreate first.
        initTitleBar();
        mTitleText.setText(R.string.contact_group);
        groupListView = (ListView) findViewById(R.id.w3s_group_listView);
        roomListAdapter = new RoomListAdapter(mContext);
        groupListView.setAdapter(roomListAdapter);
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar
                .findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    private class RoomListAsyncTask extends DBAsyncTask<Integer, Void, List<RoomEntity>> {

        /**
         * DBAsyncTask passes a single Integer here rather than varargs; the value selects the
         * query, and any other value returns null.
         */
        @Override
        protected List<RoomEntity> doInBackground(Integer params) {
            List<RoomEntity> list = null;
            RoomDbHelper roomDbHelper = RoomDbHelper.getInstance();
            switch (params) {
                case QUERY_ROOM_LIST: {
                    // Keeps rows whose is_dismiss and is_kiched columns are "0" and whose
                    // language_type equals Commons.getLanguage(), with the newest room_create_time
                    // first.
                    String where = "is_dismiss = ? and is_kiched = ? and language_type = ?";
                    String extra = "order by room_create_time desc";
                    list = roomDbHelper.findAll(where, extra,
                            new String[]{"0", "0", Commons.getLanguage()});
                    break;
                }
                default:
                    break;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<RoomEntity> result) {
            groupListView.setEmptyView(findViewById(R.id.w3_emptyview));
            if (isFirst && !mDestroyed) {
                isFirst = false;
                // Passing the cached row count means the blocking spinner appears only when the
                // table held nothing for this query.
                getDataFromNet(result.size());
            }
            List<RoomEntity> chatGroupVOs = new ArrayList<>();
            // An empty read leaves the adapter as it was; the empty-server case is cleared in
            // onResponse instead.
            if (result.size() != 0) {
                for (RoomEntity roomEntity : result) {
                    // Display fields are derived before the entities reach the adapter; for
                    // example, roomCount 5 gives roomCountText "( 5 )".
                    roomEntity.isDefaultRoomName = XmppUtil.isDefaultRoomName(roomEntity.roomId,
                            roomEntity.roomName);
                    roomEntity.roomCountText = "( " + roomEntity.roomCount + " )";
                    chatGroupVOs.add(roomEntity);
                }
                roomListAdapter.setChatGroupVOs(chatGroupVOs);
            }
        }
    }
}

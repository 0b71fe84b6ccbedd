/*
 * Drives a no-network tips bar that already exists in a layout. The constructor finds the bar and
 * its close icon, then registers a connectivity broadcast receiver. The receiver shows the bar
 * when there is no network and hides it on Wi-Fi or mobile data. Tapping the bar opens the system
 * Wi-Fi settings, and tapping the close icon hides it. The owner pairs construction with
 * unregisterReceiver.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.brocast.NetworkBroadcastReciever;

/**
 * 网络状态提示条，无网络时显示，点击跳转到WIFI设置。
 */
public class W3NetStateTipsBar implements View.OnClickListener
{
    private Context context;
    
    private View netStateBar;
    
    private ImageView closeView;
    
    private NetworkBroadcastReciever networkBroadcastReciever;

    /**  * 构造函数  */
    public W3NetStateTipsBar(Context context,View rootView)
    {
        // When rootView is null the views are looked up in the context, which must then be an
        // Activity.
        this.context = context;
        initView(rootView);
        registerReceiver();
    }
    
    /**
           * 注销Receiver。
     */
    public void unregisterReceiver()
    {
        // Only guards against a receiver that was never created; the field is not cleared after
        // unregistering.
        if (networkBroadcastReciever != null)
        {
            context.unregisterReceiver(networkBroadcastReciever);
        }
    }
    
    /**
     * Each call creates and registers a new receiver, and the field keeps only the latest one.
     * Pair each call with unregisterReceiver before calling again.
     */
    public void registerReceiver()
    {
        networkBroadcastReciever = new NetworkBroadcastReciever();
        networkBroadcastReciever.setNetworkListener(new NetworkBroadcastReciever.onNetworkChangeDelegate()
        {
            @Override
            public void onWifiNetwork()
            {
                netStateBar.setVisibility(View.GONE);
            }
            
            @Override
            public void onNone()
            {
                netStateBar.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onMobileNetwork()
            {
                netStateBar.setVisibility(View.GONE);
            }
        });
        context.registerReceiver(networkBroadcastReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    private void initView(View rootView)
    {
        if (rootView != null)
        {
            netStateBar = rootView.findViewById(R.id.w3s_net_state_tips);
            closeView = (ImageView)rootView.findViewById(R.id.title_bar_net_close_tip);
        }
        else
        {
            netStateBar = ((Activity)context).findViewById(R.id.w3s_net_state_tips);
            closeView = (ImageView)((Activity)context).findViewById(R.id.title_bar_net_close_tip);
        }
        
        // Both views must exist in the layout, because listeners are set on them without null
        // checks.
        closeView.setOnClickListener(this);
        netStateBar.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.w3s_net_state_tips:
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.title_bar_net_close_tip:
                // The close icon hides the bar only until the next no-network broadcast shows it
                // again.
                netStateBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    public void setVisibility(int visibility)
    {
        // Does nothing if the bar was not found.
        if (netStateBar != null)
        {
            netStateBar.setVisibility(visibility);
        }
    }
    
    /**
     * Getter method for property <tt>closeView</tt>.
     * @return property value of closeView
     */
    public ImageView getCloseView()
    {
        return closeView;
    }
    
}

/*
 * Holds one process-wide IWsChannelDepend and forwards each interface call to whatever adapter was
 * last passed to setAdapter. Until an adapter is set, the calls do nothing, getNetworkType returns
 * 0 and loggerDebug returns false, so callers such as the plugin can use the manager before setup.
 */
package com.bytedance.common.plugin.wschannel;

import android.content.Context;

import com.bytedance.common.plugin.interfaces.wschannel.IWsChannelDepend;

/*******************************
 * 构建一个 静态代理类
 *******************************/
public class WsChannelDependManager implements IWsChannelDepend {

    /**
     * Created lazily by inst(). The second null check inside the class lock stops a thread that
     * waited on the lock from replacing an instance another thread has just built.
     */
    private static WsChannelDependManager sWsChannelDependManager;

    private IWsChannelDepend mWsChannelDependAdapter;

    private WsChannelDependManager() {
    }

    public static WsChannelDependManager inst() {
        if (sWsChannelDependManager == null) {
            synchronized (WsChannelDependManager.class) {
                if (sWsChannelDependManager == null) {
                    sWsChannelDependManager = new WsChannelDependManager();
                }
            }
        }
        return sWsChannelDependManager;
    }

    @Override
    public int getNetworkType(Context context) {
        if (null != mWsChannelDependAdapter) {
            return mWsChannelDependAdapter.getNetworkType(context);
        }
        return 0;
    }

    @Override
    public void loadLibrary(Context context, String libraryName) {
        if (null != mWsChannelDependAdapter) {
            mWsChannelDependAdapter.loadLibrary(context, libraryName);
        }
    }

    @Override
    public void loggerD(String tag, String msg) {
        if (null != mWsChannelDependAdapter) {
            mWsChannelDependAdapter.loggerD(tag, msg);
        }
    }

    @Override
    public boolean loggerDebug() {
        return null != mWsChannelDependAdapter ? mWsChannelDependAdapter.loggerDebug() : false;
    }

    /**
     * The new adapter is used by every later call. Passing null puts the manager back on its no-op
     * defaults.
     */
    public void setAdapter(IWsChannelDepend iWsChannelDepend) {
        mWsChannelDependAdapter = iWsChannelDepend;
    }
}

/*
 * Connects an app to a native push connection. init wires a PushManager to an inner observer.
 * openConnection fills ConnectionParams from the URL list, the app data and fixed or configured
 * values, then starts the connection. Later calls pass app, network and send events to the same
 * PushManager. Native events arrive on PushObserver, which hands raw message bytes and JSON
 * connection reports to the IMessageHandler given to init. init must run first: before it,
 * openConnection throws, and the other methods do nothing or return false.
 */
package com.bytedance.common.plugin.wschannel;

import android.content.Context;

import com.bytedance.common.plugin.baseface.BasePlugin;
import com.bytedance.common.plugin.interfaces.wschannel.IBaseWsApp;
import com.bytedance.common.plugin.interfaces.wschannel.IMessageHandler;
import com.bytedance.common.plugin.interfaces.wschannel.IWsChannelDepend;
import com.bytedance.common.plugin.mop.MopImpl;
import com.bytedance.common.wschannel.pushmanager.CallbackObject;
import com.bytedance.common.wschannel.pushmanager.CallbackObjectPointerWrapper;
import com.bytedance.common.wschannel.pushmanager.Callee;
import com.bytedance.common.wschannel.pushmanager.PushManager;
import com.bytedance.common.wschannel.pushmanager.StringVector;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WsChannelPlugin extends BasePlugin {

    /**
     * Receives the native callbacks. Each override first calls the Callee base method, then
     * reports to mMessageHandler if one was given.
     */
    class PushObserver extends Callee {

        @Override
        public void onCallback(CallbackObjectPointerWrapper wrapper) {
            super.onCallback(wrapper);
            CallbackObject callbackObject = wrapper.getPtr();
            // The payload bytes are handed on exactly as the native side returned them, without
            // decoding.
            byte[] bytes = callbackObject.payload();

            if (null != mMessageHandler) {
                mMessageHandler.onMessage(bytes);
            }
        }

        @Override
        public void onConnectionError(ConnectionState state, String url, String information) {
            super.onConnectionError(state, url, information);
            WsChannelDependManager.inst().loggerD("WsChannelService", "state = " + state + " url = " + url + " error = " + information);
            // Any exception here, including one thrown by the handler, is swallowed so it never
            // propagates back into the native caller.
            try {
                //连接状态
                JSONObject object = new JSONObject();
                // Type 0 marks an error report, and only this form carries an error field. state
                // is the numeric ConnectionState, for example 2 for ConnectFailed.
                object.put("type", 0);
                object.put("state", state.swigValue());
                object.put("url", url);
                object.put("error", information);

                if (null != mMessageHandler) {
                    mMessageHandler.onConnection(object);
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, String url) {
            super.onConnectionStateChanged(state, url);
            WsChannelDependManager.inst().loggerD("WsChannelService", "state = " + state + " url = " + url);
            try {
                //连接状态
                JSONObject object = new JSONObject();
                // Type 1 marks a plain state change, for example state 4 when the connection
                // becomes Connected.
                object.put("type", 1);
                object.put("state", state.swigValue());
                object.put("url", url);
                if (null != mMessageHandler) {
                    mMessageHandler.onConnection(object);
                }
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Held weakly so the plugin does not keep the context alive. It is read only when a connection
     * opens, to ask the adapter for the network type.
     */
    private WeakReference<Context> mContextRef;
    private IMessageHandler mMessageHandler;

    private PushObserver mPushObserver;
    private PushManager mPushManager;
    private PushManager.ConnectionParams mPushParameters;
    /**
     * Reused across connections; openConnection clears it before refilling it.
     */
    private StringVector mUrlVector;

    /**
     * Set by the static block below. When the direct load fails, init asks the adapter to load the
     * same library instead.
     */
    private static boolean sLibraryLoaded = false;

    static {
        try {
            System.loadLibrary("PushManager");
            sLibraryLoaded = true;
        } catch (Throwable tr) {
            sLibraryLoaded = false;
        }
    }

    @MopImpl
    public void init(Context context, IMessageHandler handler) {
        if (context == null) {
            throw new IllegalArgumentException("context is null !!!");
        }
        if (!sLibraryLoaded) {
            WsChannelDependManager.inst().loadLibrary(context, "PushManager");
        }
        mContextRef = new WeakReference<>(context);
        mMessageHandler = handler;
        // The observer is registered before any connection starts, so state changes from the first
        // startConnection reach the handler.
        mPushObserver = new PushObserver();
        mPushManager = new PushManager();
        mPushParameters = new PushManager.ConnectionParams();
        mUrlVector = new StringVector();
        mPushManager.getCallbackManager().addObserver(mPushObserver);
        mPushManager.setupMode(PushManager.Mode.RunAndKeepAlive);
        // The adapter's debug flag is read once here. An adapter set after init does not change
        // native logging.
        mPushManager.enableLogging(WsChannelDependManager.inst().loggerDebug());
    }

    @MopImpl
    public boolean isConnected() {
        return null == mPushManager ? false : mPushManager.isConnected();
    }

    /**
     * 1 maps to foreground, 2 to about to enter background and 3 to inactive background. Any other
     * value, and any call before init, is ignored.
     */
    @MopImpl
    public void onAppStateChanged(int state) {
        if (null != mPushManager) {
            switch (state) {
                case 1:
                    mPushManager.appStateChanged(PushManager.AppState.DidEnterForeground);
                    break;
                case 2:
                    mPushManager.appStateChanged(PushManager.AppState.WillEnterBackground);
                    break;
                case 3:
                    mPushManager.appStateChanged(PushManager.AppState.DidEnterBackgroundInactive);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 1 maps to reachable of unknown kind, 2 to not reachable, 3 to WiFi and 4 to WWAN. Other
     * values, and calls before init, are ignored.
     */
    @MopImpl
    public void onNetworkStateChanged(int state) {
        if (null != mPushManager) {
            switch (state) {
                case 1:
                    mPushManager.networkStateChanged(PushManager.ReachabilityState.ReachableUnKnown);
                    break;
                case 2:
                    mPushManager.networkStateChanged(PushManager.ReachabilityState.NotReachable);
                    break;
                case 3:
                    mPushManager.networkStateChanged(PushManager.ReachabilityState.ReachableViaWiFi);
                    break;
                case 4:
                    mPushManager.networkStateChanged(PushManager.ReachabilityState.ReachableViaWWAN);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the connection with new parameters. Before init, the stop step does nothing but the
     * open step throws.
     */
    @MopImpl
    public void onParameterChange(IBaseWsApp baseWsApp, List<String> pushUrls) {
        stopConnection();
        openConnection(baseWsApp, pushUrls);
    }

    @MopImpl
    public void onParameterChange(Map<String, Object> config, IBaseWsApp baseWsApp, List<String> pushUrls) {
        stopConnection();
        openConnection(config, baseWsApp, pushUrls);
    }

    @MopImpl
    public void openConnection(IBaseWsApp baseWsApp, List<String> pushUrls) {
        // One check covers both an uninitialized plugin and a null or empty URL list, so both
        // throw the same IllegalArgumentException.
        if (null == mPushParameters ||
                null == mPushManager ||
                null == mUrlVector ||
                null == pushUrls || pushUrls.size() <= 0) {
            throw new IllegalArgumentException("urls size <= 0 !!!");
        }

        // *.第一步 设置要求连接的服务器地址 (必选参数)
        mUrlVector.clear();
        for (String item : pushUrls) {
            mUrlVector.add(item);
        }
        mPushParameters.setUrls(mUrlVector);

        // *.第二步 设置该app 在长连接服务器端的 唯一ID
        mPushParameters.setAppKey("YOUR_APP_KEY"); // default appkey

        // *.第三步 设置fpid
        mPushParameters.setFpid(1);

        // *.第四步 设置sdk版本
        mPushParameters.setSdkVersion(2);

        // *.第五步 设置配置参数
        mPushParameters.setAppVersion(baseWsApp.getAppVersion());
        mPushParameters.setAppId(baseWsApp.getAppId());
        // Device and install ids must be decimal strings that fit in a long. Otherwise
        // Long.parseLong throws NumberFormatException and no connection starts.
        mPushParameters.setDeviceId(Long.parseLong(baseWsApp.getDeviceId()));
        mPushParameters.setInstallId(Long.parseLong(baseWsApp.getInstallId()));
        mPushParameters.setSessionId(baseWsApp.getSessionId());
        mPushParameters.setPlatform(0);
        // The network type comes from the adapter, and is 0 when none is set.
        mPushParameters.setNetwork(WsChannelDependManager.inst().getNetworkType(mContextRef.get()));

        // *.第六步 开始请求连接
        mPushManager.startConnection(mPushParameters);
    }

    /**
     * Works like the two-argument overload, but the app key, fpid, SDK version and platform come
     * from config instead of fixed values.
     */
    @MopImpl
    public void openConnection(Map<String, Object> config, IBaseWsApp baseWsApp, List<String> pushUrls) {
        if (null == mPushParameters ||
                null == mPushManager ||
                null == mUrlVector ||
                null == pushUrls || pushUrls.size() <= 0) {
            throw new IllegalArgumentException("urls size <= 0 !!!");
        }

        // *.第一步 设置要求连接的服务器地址 (必选参数)
        mUrlVector.clear();
        for (String item : pushUrls) {
            mUrlVector.add(item);
        }
        mPushParameters.setUrls(mUrlVector);

        // This check runs after the URLs were already written into mPushParameters, so an empty
        // config leaves the new URLs stored but starts nothing.
        if (null == config || config.isEmpty()) {
            throw new IllegalArgumentException("configMap is empty !!!");
        }
        // A missing app_key, or a non-Integer value under f_pid, sdk_version or platform, fails
        // inside this block and is rethrown as IllegalArgumentException.
        try {
            // *.第二步 设置该app 在长连接服务器端的 唯一ID  (必选参数)
            mPushParameters.setAppKey(config.get("app_key").toString());
            // *.第三步 设fpid                            (必选参数)
            mPushParameters.setFpid((Integer) config.get("f_pid"));
            // *.第四步 设置sdk版本                       (必选参数)
            mPushParameters.setSdkVersion((Integer) config.get("sdk_version"));
            // *.第五步 平台兼容性                         (必选参数)
            mPushParameters.setPlatform((Integer) config.get("platform"));
        } catch (Throwable tr) {
            tr.printStackTrace();
            throw new IllegalArgumentException("configMap contain err params !!!");
        }

        // *.第六步 设置配置参数
        mPushParameters.setAppVersion(baseWsApp.getAppVersion());
        mPushParameters.setAppId(baseWsApp.getAppId());
        mPushParameters.setDeviceId(Long.parseLong(baseWsApp.getDeviceId()));
        mPushParameters.setInstallId(Long.parseLong(baseWsApp.getInstallId()));
        mPushParameters.setSessionId(baseWsApp.getSessionId());

        mPushParameters.setNetwork(WsChannelDependManager.inst().getNetworkType(mContextRef.get()));

        // *.第七步 开始请求连接
        mPushManager.startConnection(mPushParameters);
    }

    @MopImpl
    public boolean sendMessage(byte[] messageData) {
        // Returns false before init; otherwise returns whatever asyncSendBinary reports.
        return null == mPushManager ? false : mPushManager.asyncSendBinary(messageData);
    }

    @MopImpl
    public void setAdapter(IWsChannelDepend iWsChannelDepend) {
        WsChannelDependManager.inst().setAdapter(iWsChannelDepend);
    }

    @MopImpl
    public void stopConnection() {
        // mPushManager and its parameters are kept, so openConnection can run again afterwards
        // without a new init.
        if (null != mPushManager) {
            mPushManager.stopConnection();
        }
    }

}

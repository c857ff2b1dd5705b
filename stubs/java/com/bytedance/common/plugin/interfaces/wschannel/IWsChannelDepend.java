// Stand-in for the plug-in framework of the host app: what the host lends the plug-in.
package com.bytedance.common.plugin.interfaces.wschannel;

import android.content.Context;

public interface IWsChannelDepend {
    int getNetworkType(Context context);

    void loadLibrary(Context context, String libraryName);

    void loggerD(String tag, String msg);

    boolean loggerDebug();
}

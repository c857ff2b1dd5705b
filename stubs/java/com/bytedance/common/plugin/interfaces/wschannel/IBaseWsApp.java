// Stand-in for the plug-in framework of the host app: the host's ids, handed in by the host.
package com.bytedance.common.plugin.interfaces.wschannel;

public interface IBaseWsApp {
    int getAppVersion();

    int getAppId();

    String getDeviceId();

    String getInstallId();

    String getSessionId();
}

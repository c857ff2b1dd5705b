// Stand-in for the plug-in framework of the host app: receives the channel's states and messages.
package com.bytedance.common.plugin.interfaces.wschannel;

import org.json.JSONObject;

public interface IMessageHandler {
    void onConnection(JSONObject connection);

    void onMessage(byte[] message);
}

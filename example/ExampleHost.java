// An example host app: it does the host's part of loading the WsChannelPlugin and no more.
// Run: ExampleHost URL[,URL...] [MESSAGE...]

import android.app.Application;
import android.content.Context;

import com.bytedance.common.plugin.interfaces.wschannel.IBaseWsApp;
import com.bytedance.common.plugin.interfaces.wschannel.IMessageHandler;
import com.bytedance.common.plugin.interfaces.wschannel.IWsChannelDepend;
import com.bytedance.common.plugin.wschannel.WsChannelPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * ExampleHost is the host adapter, the id source and the message handler in one object, so main
 * can pass the same instance to setAdapter, init and openConnection.
 */
public class ExampleHost implements IWsChannelDepend, IBaseWsApp, IMessageHandler {

    /**
     * Released once, by the first connection report with type 1 and state 4; main waits up to 10
     * seconds on it before it sends anything.
     */
    private final CountDownLatch mConnected = new CountDownLatch(1);
    private final CountDownLatch mEchoes;

    private ExampleHost(int messages) {
        mEchoes = new CountDownLatch(messages);
    }

    public static void main(String[] args) throws InterruptedException {
        // args[0] is the URL list, so the rest are the messages. With no arguments at all, the
        // count would be -1, and the CountDownLatch constructor throws IllegalArgumentException.
        ExampleHost host = new ExampleHost(args.length - 1);
        WsChannelPlugin plugin = new WsChannelPlugin();
        // The adapter is set before init, the same order the plugin test uses. The plugin test
        // also shows that openConnection throws IllegalArgumentException before init.
        plugin.setAdapter(host);
        plugin.init(new Application(), host);
        plugin.onAppStateChanged(1);
        // The plugin test uses network state 3 to reconnect after state 2 has closed the link.
        plugin.onNetworkStateChanged(3);
        plugin.openConnection(host, Arrays.asList(args[0].split(",")));
        if (host.mConnected.await(10, TimeUnit.SECONDS)) {
            for (int i = 1; i < args.length; i++) {
                plugin.sendMessage(args[i].getBytes(StandardCharsets.UTF_8));
            }
            // The result is ignored, so main goes on after 10 seconds even if some echoes never
            // came.
            host.mEchoes.await(10, TimeUnit.SECONDS);
        }
        // This runs whether or not the link ever came up.
        plugin.stopConnection();
    }

    @Override
    public int getNetworkType(Context context) {
        return 3;
    }

    @Override
    public void loadLibrary(Context context, String libraryName) {
        // As a host loads a plug-in's native library: from where the plug-in's build put it.
        System.load(new File("target/native", System.mapLibraryName(libraryName)).getAbsolutePath());
    }

    @Override
    public void loggerD(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public boolean loggerDebug() {
        return true;
    }

    @Override
    public int getAppVersion() {
        return 100;
    }

    @Override
    public int getAppId() {
        return 1234;
    }

    @Override
    public String getDeviceId() {
        return "1000001";
    }

    @Override
    public String getInstallId() {
        return "2000002";
    }

    @Override
    public String getSessionId() {
        return "example-session";
    }

    @Override
    public void onConnection(JSONObject connection) {
        System.out.println("onConnection " + connection);
        // The plugin test shows state 1 comes before state 4 on an open link, and errors arrive as
        // type 0, state 2. Only 1/4 counts as connected.
        if (connection.optInt("type") == 1 && connection.optInt("state") == 4) {
            mConnected.countDown();
        }
    }

    @Override
    public void onMessage(byte[] message) {
        System.out.println("onMessage " + new String(message, StandardCharsets.UTF_8));
        // Every incoming message counts, whether or not it matches one that was sent.
        mEchoes.countDown();
    }
}

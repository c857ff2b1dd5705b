/*
 * Drives WsChannelPlugin from end to end under Robolectric against a RecordingServer on a free
 * local port. Host acts as adapter, id source and handler at once, and the expected handshake
 * query is built from its fixed values. The server's callbacks and the plugin's callbacks arrive
 * on other threads, so each one goes into a blocking queue. The tests then take items in order
 * with a 10-second limit. Connection reports are JSON objects with type, state and url, and
 * expectState consumes them one at a time. setUp sets the adapter before any test calls init, and
 * tearDown stops the plugin before the server.
 */
package com.bytedance.common.plugin.wschannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.common.plugin.interfaces.wschannel.IBaseWsApp;
import com.bytedance.common.plugin.interfaces.wschannel.IMessageHandler;
import com.bytedance.common.plugin.interfaces.wschannel.IWsChannelDepend;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class WsChannelPluginTest {

    /** The push server stand-in, noting what it saw. */
    static class RecordingServer extends PushServer {
        /**
         * Holds the path and query of each opened WebSocket, in handshake order.
         */
        final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();
        /**
         * Holds one entry, the sender's address, per ping frame received.
         */
        final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
        /**
         * Filled once, by onStart, with the bound port. start() returns before the server thread
         * has bound port 0, so setUp has to wait on this queue.
         */
        final BlockingQueue<Integer> ports = new LinkedBlockingQueue<>();

        RecordingServer() {
            // Port 0 makes the operating system pick a free port.
            super(0);
        }

        @Override
        public void onStart() {
            super.onStart();
            ports.add(getPort());
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            super.onOpen(conn, handshake);
            handshakes.add(handshake.getResourceDescriptor());
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            // The super call keeps PushServer's printing and the library's default pong reply.
            super.onWebsocketPing(conn, frame);
            pings.add(String.valueOf(conn.getRemoteSocketAddress()));
        }
    }

    /** The host's part: adapter, ids and message handler. */
    static class Host implements IWsChannelDepend, IBaseWsApp, IMessageHandler {
        final BlockingQueue<JSONObject> connections = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();

        public int getNetworkType(Context context) {
            // This value shows up in the handshake query as network=4.
            return 4;
        }

        public void loadLibrary(Context context, String libraryName) {
            // This searches java.library.path, unlike ExampleHost, which loads from target/native.
            System.loadLibrary(libraryName);
        }

        public void loggerD(String tag, String msg) {
        }

        public boolean loggerDebug() {
            return false;
        }

        public int getAppVersion() {
            // The values from here to getSessionId appear in the query as app_version=7,
            // app_id=1234, device_id, install_id and session_id=s-1.
            return 7;
        }

        public int getAppId() {
            return 1234;
        }

        public String getDeviceId() {
            return "987654321";
        }

        public String getInstallId() {
            return "123456789";
        }

        public String getSessionId() {
            return "s-1";
        }

        public void onConnection(JSONObject connection) {
            connections.add(connection);
        }

        public void onMessage(byte[] message) {
            messages.add(message);
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh plugin and host.
     */
    private final Host host = new Host();
    private final WsChannelPlugin plugin = new WsChannelPlugin();
    private RecordingServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new RecordingServer();
        server.start();
        url = "ws://127.0.0.1:" + server.ports.poll(10, TimeUnit.SECONDS) + "/push";
        plugin.setAdapter(host);
    }

    @After
    public void tearDown() throws Exception {
        // The tests rely on this call being harmless when the link is already stopped or init
        // never ran, as in callsBeforeInitAreRefused.
        plugin.stopConnection();
        server.stop(1000);
    }

    private void init() {
        plugin.init(RuntimeEnvironment.getApplication(), host);
    }

    private <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        // A missing item fails the test here instead of making it hang.
        assertNotNull("nothing came in time", item);
        return item;
    }

    /**
     * Each call takes exactly one report, so the calls must follow the order in which the plugin
     * emits them. The whole JSON becomes the failure message.
     */
    private void expectState(int type, int state, String url) throws Exception {
        JSONObject connection = next(host.connections);
        assertEquals(connection.toString(), type, connection.getInt("type"));
        assertEquals(connection.toString(), state, connection.getInt("state"));
        assertEquals(url, connection.getString("url"));
    }

    private void connect() throws Exception {
        init();
        plugin.openConnection(host, Collections.singletonList(url));
        expectState(1, 1, url);
        expectState(1, 4, url);
    }

    @Test
    public void callsBeforeInitAreRefused() {
        // Before init, isConnected and sendMessage return false, while both openConnection forms
        // and init(null) throw IllegalArgumentException.
        assertFalse(plugin.isConnected());
        assertFalse(plugin.sendMessage(new byte[] {1}));
        List<String> urls = Collections.singletonList(url);
        assertThrows(IllegalArgumentException.class, () -> plugin.openConnection(host, urls));
        assertThrows(IllegalArgumentException.class, () -> plugin.openConnection(Collections.singletonMap("app_key", "k"), host, urls));
        assertThrows(IllegalArgumentException.class, () -> plugin.init(null, host));
    }

    @Test
    public void openConnectionSendsReceivesAndStops() throws Exception {
        connect();
        String query = next(server.handshakes);
        // With no config map, the query carries app_key=YOUR_APP_KEY right after the three ids.
        assertTrue(query, query.startsWith("/push?app_id=1234&device_id=987654321&install_id=123456789&app_key=YOUR_APP_KEY"));
        // fpid=1 and platform=0 are the values used without a config map. Compare the 5 and 2 that
        // the map sets further down.
        assertTrue(query, query.contains("&session_id=s-1&fpid=1&platform=0&network=4&app_version=7"));
        assertTrue(plugin.isConnected());

        byte[] sent = "hello \u00e9".getBytes(StandardCharsets.UTF_8);
        assertTrue(plugin.sendMessage(sent));
        // The server echoes the bytes back unchanged, including the two UTF-8 bytes of é.
        assertArrayEquals(sent, next(host.messages));

        plugin.stopConnection();
        // Stopping reports state 3 for the URL, and sendMessage returns false afterwards.
        expectState(1, 3, url);
        assertFalse(plugin.isConnected());
        assertFalse(plugin.sendMessage(sent));
    }

    @Test
    public void openConnectionTakesTheConfigMap() throws Exception {
        init();
        List<String> urls = Collections.singletonList(url);
        assertEquals("configMap is empty !!!", assertThrows(IllegalArgumentException.class,
                () -> plugin.openConnection(new HashMap<>(), host, urls)).getMessage());
        Map<String, Object> config = new HashMap<>();
        config.put("app_key", "key-9");
        // "5" is a String here, and this is refused. The same key holding the Integer 5 is
        // accepted after the next assertion.
        config.put("f_pid", "5");
        assertEquals("configMap contain err params !!!", assertThrows(IllegalArgumentException.class,
                () -> plugin.openConnection(config, host, urls)).getMessage());

        config.put("f_pid", 5);
        config.put("sdk_version", 3);
        config.put("platform", 2);
        plugin.openConnection(config, host, urls);
        expectState(1, 1, url);
        expectState(1, 4, url);
        String query = next(server.handshakes);
        assertTrue(query, query.contains("&app_key=key-9&"));
        assertTrue(query, query.contains("&sdk_version=3&"));
        // The map's f_pid key appears in the query as fpid.
        assertTrue(query, query.contains("&fpid=5&platform=2&network=4&"));
    }

    @Test
    public void anUnreachableUrlIsReportedAndTheNextIsTried() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String dead = "ws://127.0.0.1:" + closedPort + "/push";
        init();
        plugin.openConnection(host, Arrays.asList(dead, url));
        expectState(1, 1, dead);
        // A failed URL first reports state 1, then type 0, state 2 with a non-empty error, and
        // then the next URL starts again from state 1.
        JSONObject error = next(host.connections);
        assertEquals(0, error.getInt("type"));
        assertEquals(2, error.getInt("state"));
        assertEquals(dead, error.getString("url"));
        assertFalse(error.getString("error").isEmpty());
        expectState(1, 1, url);
        expectState(1, 4, url);
    }

    @Test
    public void parameterChangeMovesTheLink() throws Exception {
        connect();
        String other = url.replace("/push", "/other");
        plugin.onParameterChange(host, Collections.singletonList(other));
        // onParameterChange closes the current link (state 3) before it opens the new URL on the
        // same server.
        expectState(1, 3, url);
        expectState(1, 1, other);
        expectState(1, 4, other);
        // This discards the handshake from connect(); the one after it belongs to the new URL.
        next(server.handshakes);
        assertTrue(next(server.handshakes).startsWith("/other?"));
    }

    @Test
    public void networkLossClosesAndWiFiReconnects() throws Exception {
        connect();
        // State 2 closes the link, and state 3 reopens the same URL without another openConnection
        // call.
        plugin.onNetworkStateChanged(2);
        expectState(1, 3, url);
        assertFalse(plugin.isConnected());
        plugin.onNetworkStateChanged(3);
        expectState(1, 1, url);
        expectState(1, 4, url);
        assertTrue(plugin.isConnected());
    }

    @Test
    public void foregroundPingsTheServer() throws Exception {
        connect();
        plugin.onAppStateChanged(1);
        // The test passes as soon as any ping reaches the server after the app state changes to 1.
        next(server.pings);
    }
}

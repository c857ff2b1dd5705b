/*
 * Tests the Java side of the native PushManager library without the plugin. StringVector and
 * ConnectionParams are checked as value holders and CallbackManager as a dispatcher to Callee
 * observers. A PushManager connects to a local PushServer and gets text echoed back. The library
 * is loaded once for the class before any of these types is used. Recorder turns every callback
 * into one line of text in a queue, so a test can assert the order of calls, waiting up to 10
 * seconds for each.
 */
package com.bytedance.common.wschannel.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushManagerBindingTest {

    @BeforeClass
    public static void loadLibrary() {
        // As WsChannelPlugin's static block does.
        System.loadLibrary("PushManager");
    }

    /** Notes every callback as a line of text. */
    static class Recorder extends Callee {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public void onCallback(CallbackObjectPointerWrapper cop) {
            // The super calls keep Callee's own handling before the call is recorded.
            super.onCallback(cop);
            CallbackObject object = cop.getPtr();
            // The payload bytes are decoded as UTF-8, so a line reads, for example, "message 7 pay
            // é".
            calls.add("message " + object.seqId() + " " + new String(object.payload(), StandardCharsets.UTF_8));
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, String url) {
            super.onConnectionStateChanged(state, url);
            calls.add("state " + state + " " + url);
        }

        @Override
        public void onConnectionError(ConnectionState state, String url, String information) {
            super.onConnectionError(state, url, information);
            calls.add("error " + state + " " + url + " " + information);
        }

        String next() throws InterruptedException {
            String call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback came in time", call);
            return call;
        }
    }

    @Test
    public void stringVectorHoldsItsStrings() {
        StringVector vector = new StringVector();
        assertTrue(vector.isEmpty());
        vector.add("a");
        vector.add("b");
        // This replaces index 0, leaving ["c", "b"].
        vector.set(0, "c");
        assertEquals(2, vector.size());
        assertEquals("c", vector.get(0));
        assertEquals("b", vector.get(1));
        vector.reserve(10);
        // Capacity only has to reach the requested 10; it may be larger.
        assertTrue(vector.capacity() >= 10);
        // Index 2 is past a size of 2 and -1 is negative, and both throw
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> vector.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> vector.set(-1, "x"));
        vector.clear();
        assertTrue(vector.isEmpty());

        // The sized constructor fills the vector with three empty strings.
        StringVector sized = new StringVector(3);
        assertEquals(3, sized.size());
        assertEquals("", sized.get(2));
    }

    @Test
    public void connectionParamsHoldWhatWasSet() {
        PushManager.ConnectionParams params = new PushManager.ConnectionParams();
        StringVector urls = new StringVector();
        urls.add("ws://a");
        urls.add("ws://b");
        params.setUrls(urls);
        urls.set(0, "ws://changed");
        params.setAppId(1);
        // 1L << 40 is 1099511627776, beyond the int range, so this checks that the device id is
        // kept as a long.
        params.setDeviceId(1L << 40);
        params.setInstallId(3);
        params.setAppKey("key");
        params.setWebId(4);
        params.setSdkVersion(5);
        params.setSessionId("session");
        params.setFpid(6);
        params.setPlatform(7);
        params.setNetwork(8);
        params.setAppVersion(9);
        assertEquals("ws://a", params.getUrls().get(0));
        assertEquals("ws://b", params.getUrls().get(1));
        assertEquals(1, params.getAppId());
        assertEquals(1L << 40, params.getDeviceId());
        assertEquals(3, params.getInstallId());
        assertEquals("key", params.getAppKey());
        assertEquals(4, params.getWebId());
        assertEquals(5, params.getSdkVersion());
        assertEquals("session", params.getSessionId());
        assertEquals(6, params.getFpid());
        assertEquals(7, params.getPlatform());
        assertEquals(8, params.getNetwork());
        assertEquals(9, params.getAppVersion());
    }

    @Test
    public void callbackManagerReachesEachObserverUntilRemoved() throws Exception {
        CallbackManager manager = new CallbackManager();
        // Even though this observer throws, the recorder added after it still gets the state call,
        // so the test expects dispatch to go on past the failing observer.
        Callee thrower = new Callee() {
            @Override
            public void onConnectionStateChanged(ConnectionState state, String url) {
                throw new IllegalStateException("observer fails");
            }
        };
        Recorder recorder = new Recorder();
        manager.addObserver(thrower);
        manager.addObserver(recorder);
        // The recorder is added twice, yet the empty-queue check below shows each of the three
        // callbacks arrived only once.
        manager.addObserver(recorder);

        CallbackObject object = new CallbackObject(7);
        // The payload goes in as a String and comes out of payload() as bytes.
        object.setPayload("pay \u00e9");
        manager.callbackOnMessageReceived(object);
        assertEquals("message 7 pay \u00e9", recorder.next());
        manager.callbackOnConnectionStateChanged(Callee.ConnectionState.Connected, "ws://x");
        assertEquals("state Connected ws://x", recorder.next());
        // The error callback is expected to reach the recorder even while it has released
        // ownership to the native side.
        recorder.swigReleaseOwnership();
        manager.callbackOnConnectionError(Callee.ConnectionState.ConnectFailed, "ws://y", "refused");
        assertEquals("error ConnectFailed ws://y refused", recorder.next());
        recorder.swigTakeOwnership();
        assertTrue(recorder.calls.isEmpty());

        manager.removeObserver(recorder);
        // After removeObserver, the recorder gets nothing more.
        manager.callbackOnConnectionStateChanged(Callee.ConnectionState.ConnectClosed, "ws://x");
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void asyncSendTextComesBack() throws Exception {
        PushServer server = new PushServer(0);
        server.start();
        try {
            int port = 0;
            // This tries up to 100 times, 50 ms apart, which is 5 seconds in all. getPort gives 0
            // until the server thread has bound its port.
            for (int i = 0; i < 100 && port == 0; i++) {
                Thread.sleep(50);
                port = server.getPort();
            }
            PushManager manager = new PushManager();
            Recorder recorder = new Recorder();
            manager.getCallbackManager().addObserver(recorder);
            PushManager.ConnectionParams params = new PushManager.ConnectionParams();
            StringVector urls = new StringVector();
            urls.add("ws://127.0.0.1:" + port + "/push");
            params.setUrls(urls);
            manager.startConnection(params);
            // startsWith is used because the URL follows the state name.
            assertTrue(recorder.next().startsWith("state Connecting"));
            assertTrue(recorder.next().startsWith("state Connected"));
            assertTrue(manager.asyncSendText("text \u00e9"));
            // The first echoed message arrives with sequence id 1.
            assertEquals("message 1 text \u00e9", recorder.next());
            // This frees the native manager. If an assertion fails earlier, delete is skipped,
            // while the server is still stopped in finally.
            manager.delete();
        } finally {
            server.stop(1000);
        }
    }
}

// Stand-in for the push server that the channel connects to: a small WebSocket server on
// Java-WebSocket. It prints each handshake's path and query, sends every message back to its
// sender as it came, and prints pings and closes. Run: PushServer PORT (0 picks a free port).
package pushserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PushServer extends WebSocketServer {

    public PushServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
    }

    @Override
    public void onStart() {
        System.out.println("push server listening on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("handshake " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        conn.send(message);
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata frame) {
        System.out.println("ping from " + conn.getRemoteSocketAddress());
        super.onWebsocketPing(conn, frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + code + " " + reason + " from " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }
}

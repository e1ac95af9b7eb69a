/*
 * Tests a WebSocketServer subclass whose methods are routed to Clojure fns held in a map keyed by
 * method name, with the server passed as each fn's first argument. The first test starts the
 * server on a free loopback port, connects a real client and checks that text and binary frames
 * reach the mapped onMessage fn and are echoed back, and that onStart, onOpen and onClose record
 * the expected arguments. The other tests check behaviour with no mappings, replacing and merging
 * mappings, and converting fn results to primitive return types. Latches with a 10-second limit
 * put the asynchronous steps in order.
 */
package deercreeklabs.tube.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import clojure.lang.AFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;
import clojure.lang.RestFn;

import deercreeklabs.tube.server.proxy$org.java_websocket.server.WebSocketServer$ff19274a;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

public class WebSocketServerProxyTest {
  /**
   * Only the one-argument arity is implemented, which fits a no-argument Java method whose fn also
   * receives the server.
   */
  private static AFn returning(final Object value) {
    return new AFn() {
      @Override
      public Object invoke(Object server) {
        return value;
      }
    };
  }

  /** A fn of any arity that records its arguments, server first, and counts the latch down. */
  private static AFn recording(final List<List<Object>> calls, final CountDownLatch latch) {
    // A required arity of 0 makes every call, whatever its argument count, arrive in doInvoke as a
    // single seq.
    return new RestFn() {
      @Override
      public int getRequiredArity() {
        return 0;
      }

      @Override
      protected Object doInvoke(Object args) {
        // For example, onClose(server, socket, 1000, "", true) is recorded as a five-element list.
        calls.add(Arrays.asList(RT.seqToArray(RT.seq(args))));
        latch.countDown();
        return null;
      }
    };
  }

  private static void await(CountDownLatch latch) throws InterruptedException {
    // Fails with "timed out" instead of hanging the build when a callback never fires.
    assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void servesTextAndBinaryThroughMappedCallbacks() throws Exception {
    // The lists are synchronized because server and client callbacks run on their own threads.
    final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());
    final List<List<Object>> errors = Collections.synchronizedList(new ArrayList<List<Object>>());
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch opened = new CountDownLatch(1);
    final CountDownLatch closed = new CountDownLatch(1);
    final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
    // Port 0 lets the OS pick a free port, so the real port is read only after onStart.
    WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 0));
    server.__initClojureFnMappings(RT.map(
        "onStart", recording(calls, started),
        "onOpen", recording(calls, opened),
        "onMessage", new AFn() {
          @Override
          public Object invoke(Object s, Object socket, Object message) {
            received.add(message);
            if (message instanceof String) {
              ((WebSocket)socket).send((String)message);
            } else {
              ((WebSocket)socket).send((ByteBuffer)message);
            }
            return null;
          }
        },
        "onClose", recording(calls, closed),
        "onError", recording(errors, new CountDownLatch(1))));
    server.start();
    await(started);
    int port = server.getPort();

    final CountDownLatch clientOpened = new CountDownLatch(1);
    // Three echoes are expected: two text frames and one binary frame.
    final CountDownLatch echoed = new CountDownLatch(3);
    final List<Object> echoes = Collections.synchronizedList(new ArrayList<Object>());
    WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
      @Override
      public void onOpen(ServerHandshake handshake) {
        clientOpened.countDown();
      }

      @Override
      public void onMessage(String message) {
        echoes.add(message);
        echoed.countDown();
      }

      @Override
      public void onMessage(ByteBuffer bytes) {
        // Copying the remaining bytes into an array lets assertArrayEquals compare them later.
        byte[] copy = new byte[bytes.remaining()];
        bytes.get(copy);
        echoes.add(copy);
        echoed.countDown();
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {}

      @Override
      public void onError(Exception ex) {}
    };
    client.connect();
    // Both sides must see the open before any frame is sent.
    await(clientOpened);
    await(opened);
    client.send("one");
    client.send("two");
    client.send(new byte[] {1, 2, 3});
    await(echoed);

    // The indexes assume that frames on one connection are handled in the order they were sent.
    assertEquals(Arrays.asList("one", "two"), received.subList(0, 2));
    assertTrue(received.get(2) instanceof ByteBuffer);
    assertEquals(Arrays.asList("one", "two"), echoes.subList(0, 2));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[])echoes.get(2));

    client.close();
    await(closed);
    // The calls come in the order onStart (server only), onOpen (server, socket, handshake),
    // onClose.
    assertEquals(Arrays.<Object>asList(server), calls.get(0));
    assertEquals(3, calls.get(1).size());
    // The client started the close with the normal code 1000, so the server reports it as remote.
    assertEquals(Arrays.<Object>asList(1000, "", true), calls.get(2).subList(2, 5));
    server.stop(5000);
    // Once the server has stopped, a raw connection to its port is refused.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    assertEquals(Collections.emptyList(), errors);
  }

  @Test
  public void unmappedMethodsFallBackOrThrow() {
    // No mappings are installed here.
    WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 8887));
    // An unmapped getPort still returns the port given to the constructor.
    assertEquals(8887, server.getPort());
    // With no fn mapped, each callback throws, with the method name as the message.
    assertEquals("onStart", assertThrows(UnsupportedOperationException.class, server::onStart).getMessage());
    assertEquals("onOpen", assertThrows(UnsupportedOperationException.class, () -> server.onOpen(null, null)).getMessage());
    assertEquals("onMessage", assertThrows(UnsupportedOperationException.class, () -> server.onMessage(null, "text")).getMessage());
    assertEquals("onClose", assertThrows(UnsupportedOperationException.class, () -> server.onClose(null, 1000, "", true)).getMessage());
    assertEquals("onError", assertThrows(UnsupportedOperationException.class, () -> server.onError(null, null)).getMessage());
  }

  @Test
  public void mappingsAreInstalledMergedAndRead() {
    WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 8887));
    // The fn returns the Long 1234L, but getPort yields an int.
    server.__initClojureFnMappings(RT.map("getPort", returning(1234L), "toString", returning("kept")));
    assertEquals(1234, server.getPort());

    AFn newPort = returning(4321L);
    AFn timeout = returning(7L);
    // The update replaces getPort, adds getConnectionLostTimeout and keeps toString, so three keys
    // remain.
    server.__updateClojureFnMappings(RT.map("getPort", newPort, "getConnectionLostTimeout", timeout));
    assertEquals(4321, server.getPort());
    assertEquals(7, server.getConnectionLostTimeout());
    assertEquals("kept", server.toString());

    IPersistentMap merged = server.__getClojureFnMappings();
    assertEquals(3, merged.count());
    // The merged map holds the same fn instances that were passed in.
    assertSame(newPort, merged.valAt("getPort"));
    assertSame(timeout, merged.valAt("getConnectionLostTimeout"));
  }

  @Test
  public void sharedStopKeyTakesBothAritiesAndNilIsNotFalse() throws Exception {
    final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());
    WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 8887));
    // One "stop" key serves both stop() and stop(int). The latch is never awaited because these
    // calls run on the test thread.
    server.__initClojureFnMappings(RT.map("stop", recording(calls, new CountDownLatch(2)), "isTcpNoDelay", returning(null)));
    server.stop();
    server.stop(250);
    // stop() passes only the server, while stop(250) also passes 250.
    assertEquals(Arrays.asList(Arrays.<Object>asList(server), Arrays.<Object>asList(server, 250)), calls);
    // A fn that returns null for a boolean method throws NullPointerException rather than
    // producing false.
    assertThrows(NullPointerException.class, server::isTcpNoDelay);
  }
}

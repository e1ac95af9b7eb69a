/*
 * Routes each WebSocketServer method it overrides through a function looked up by that method's
 * name in a volatile persistent map. The function gets the server itself first and then the
 * method's arguments, boxed where they are primitive. When the map has no entry for the name, the
 * inherited methods run the superclass version, while the five methods that never call a
 * superclass version (onError, onOpen, onClose, onStart and the String onMessage) throw
 * UnsupportedOperationException. The map starts out null, so methods fall back until
 * __initClojureFnMappings installs one, and __updateClojureFnMappings later merges in more
 * entries. Primitive results are unboxed from the function's return value, so a function must
 * return the matching wrapper type.
 */
package deercreeklabs.tube.server.proxy$org.java_websocket.server;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Clojure proxy of WebSocketServer: each method calls the Clojure fn mapped
 * to its name, or falls back to the superclass when no fn is mapped.
 */
public class WebSocketServer$ff19274a
  extends WebSocketServer
  implements IProxy
{
  /**
   * Method-name-to-function table, read once at the start of each call so a single call never
   * mixes two versions of it. Being volatile, a map installed on one thread is seen by the
   * server's other threads without locking. It is null until __initClojureFnMappings runs.
   */
  private volatile IPersistentMap fnMap;
  
  /**
   * The constructors only forward to the matching superclass constructor and none of them sets
   * fnMap, so until a map is installed the inherited methods run superclass code and the five
   * handlers that lack a fallback throw.
   */
  public WebSocketServer$ff19274a(InetSocketAddress address, int decoderCount, List drafts, Collection connectionsContainer) {
    super(address, decoderCount, drafts, connectionsContainer);
  }
  
  public WebSocketServer$ff19274a(InetSocketAddress address, int decoderCount, List drafts) {
    super(address, decoderCount, drafts);
  }
  
  public WebSocketServer$ff19274a(InetSocketAddress address, List drafts) {
    super(address, drafts);
  }
  
  public WebSocketServer$ff19274a() {}
  
  public WebSocketServer$ff19274a(InetSocketAddress address) {
    super(address);
  }
  
  public WebSocketServer$ff19274a(InetSocketAddress address, int decoderCount) {
    super(address, decoderCount);
  }
  
  /**
   * Replaces the whole table, so entries from any earlier map are dropped. This must run before
   * __updateClojureFnMappings, which calls cons on the current map.
   */
  public void __initClojureFnMappings(IPersistentMap m) {
    this.fnMap = m;
  }
  
  /**
   * Consing a map onto a persistent map adds each of its entries, so a name in m replaces that
   * name's function and other names keep theirs. For example, merging {"start" g} into {"start" f,
   * "run" h} maps start to g and keeps run mapped to h.
   */
  public void __updateClojureFnMappings(IPersistentMap m) {
    this.fnMap = (IPersistentMap)this.fnMap.cons(m);
  }
  
  /**
   * Returns the current table itself. Later updates replace the field rather than altering this
   * map, so the caller keeps the version it received.
   */
  public IPersistentMap __getClojureFnMappings() {
    return this.fnMap;
  }
  
  @Override
  public void allocateBuffers(WebSocket socket) throws InterruptedException {
    // Every method below follows this pattern. The keys are plain method-name strings, and RT.get
    // yields null both for a missing key and for a null map, which selects the superclass path.
    // The function receives this first and then the arguments in declared order.
    Object fn = RT.get(this.fnMap, "allocateBuffers");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket);
    } else {
      super.allocateBuffers(socket);
    }
  }
  
  @Override
  public InetSocketAddress getRemoteSocketAddress(WebSocket socket) {
    Object fn = RT.get(this.fnMap, "getRemoteSocketAddress");
    if (null != fn) {
      // The result is cast without a check. Anything other than an InetSocketAddress throws
      // ClassCastException here, while nil comes back as null.
      return (InetSocketAddress)((IFn)fn).invoke(this, socket);
    }
    return super.getRemoteSocketAddress(socket);
  }
  
  @Override
  public int hashCode() {
    Object fn = RT.get(this.fnMap, "hashCode");
    if (null != fn) {
      // Numeric results are narrowed with intValue, so any Number works: a Long 42 gives 42, but a
      // Long 4294967297 wraps to 1.
      return ((Number)((IFn)fn).invoke(this)).intValue();
    }
    return super.hashCode();
  }
  
  @Override
  public void setConnectionLostTimeout(int timeout) {
    Object fn = RT.get(this.fnMap, "setConnectionLostTimeout");
    // The int reaches the function as a boxed Integer rather than a primitive.
    if (null != fn) {
      ((IFn)fn).invoke(this, Integer.valueOf(timeout));
    } else {
      super.setConnectionLostTimeout(timeout);
    }
  }
  
  @Override
  public boolean isTcpNoDelay() {
    Object fn = RT.get(this.fnMap, "isTcpNoDelay");
    if (null != fn) {
      // A function returning nil makes the unboxing throw NullPointerException, and a non-Boolean
      // truthy value such as a number throws ClassCastException. Clojure truthiness is not applied
      // here.
      return ((Boolean)((IFn)fn).invoke(this)).booleanValue();
    }
    return super.isTcpNoDelay();
  }
  
  @Override
  public void onFragment(WebSocket socket, Framedata frame) {
    Object fn = RT.get(this.fnMap, "onFragment");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, frame);
    } else {
      super.onFragment(socket, frame);
    }
  }
  
  @Override
  public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
    Object fn = RT.get(this.fnMap, "onWebsocketHandshakeReceivedAsServer");
    if (null != fn) {
      // Whatever builder the function returns goes back to the handshake caller unchanged, and nil
      // goes back as null.
      return (ServerHandshakeBuilder)((IFn)fn).invoke(this, socket, draft, request);
    }
    return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
  }
  
  @Override
  public void releaseBuffers(WebSocket socket) throws InterruptedException {
    Object fn = RT.get(this.fnMap, "releaseBuffers");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket);
    } else {
      super.releaseBuffers(socket);
    }
  }
  
  @Override
  public void onWebsocketPong(WebSocket socket, Framedata frame) {
    Object fn = RT.get(this.fnMap, "onWebsocketPong");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, frame);
    } else {
      super.onWebsocketPong(socket, frame);
    }
  }
  
  @Override
  public int getConnectionLostTimeout() {
    Object fn = RT.get(this.fnMap, "getConnectionLostTimeout");
    if (null != fn) {
      // The fn takes only the proxy. Its result must be a Number.
      return ((Number)((IFn)fn).invoke(this)).intValue();
    }
    return super.getConnectionLostTimeout();
  }
  
  @Override
  public void start() {
    Object fn = RT.get(this.fnMap, "start");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      super.start();
    }
  }
  
  @Override
  public void run() {
    // A mapped run replaces the superclass thread body for that call, so the superclass loop does
    // not run.
    Object fn = RT.get(this.fnMap, "run");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      super.run();
    }
  }
  
  @Override
  public boolean removeConnection(WebSocket socket) {
    Object fn = RT.get(this.fnMap, "removeConnection");
    if (null != fn) {
      return ((Boolean)((IFn)fn).invoke(this, socket)).booleanValue();
    }
    return super.removeConnection(socket);
  }
  
  @Override
  public String toString() {
    Object fn = RT.get(this.fnMap, "toString");
    if (null != fn) {
      // A non-String result throws ClassCastException here, and nil is returned as null.
      return (String)((IFn)fn).invoke(this);
    }
    return super.toString();
  }
  
  @Override
  public void queue(WebSocketImpl impl) throws InterruptedException {
    Object fn = RT.get(this.fnMap, "queue");
    if (null != fn) {
      ((IFn)fn).invoke(this, impl);
    } else {
      super.queue(impl);
    }
  }
  
  @Override
  public boolean onConnect(SelectionKey key) {
    Object fn = RT.get(this.fnMap, "onConnect");
    if (null != fn) {
      return ((Boolean)((IFn)fn).invoke(this, key)).booleanValue();
    }
    return super.onConnect(key);
  }
  
  @Override
  public void onClosing(WebSocket socket, int code, String reason, boolean remote) {
    Object fn = RT.get(this.fnMap, "onClosing");
    // The boolean is passed as the shared Boolean.TRUE or Boolean.FALSE instance, so the function
    // sees an ordinary true or false.
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, Integer.valueOf(code), reason, remote ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.onClosing(socket, code, reason, remote);
    }
  }
  
  @Override
  public void stopConnectionLostTimer() {
    Object fn = RT.get(this.fnMap, "stopConnectionLostTimer");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      super.stopConnectionLostTimer();
    }
  }
  
  @Override
  public void stop(int timeout) throws InterruptedException {
    // This shares the key "stop" with the no-argument stop, so one function serves both and must
    // accept either just this or this plus the boxed timeout.
    Object fn = RT.get(this.fnMap, "stop");
    if (null != fn) {
      ((IFn)fn).invoke(this, Integer.valueOf(timeout));
    } else {
      super.stop(timeout);
    }
  }
  
  @Override
  public String getFlashPolicy(WebSocket socket) throws InvalidDataException {
    Object fn = RT.get(this.fnMap, "getFlashPolicy");
    if (null != fn) {
      return (String)((IFn)fn).invoke(this, socket);
    }
    return super.getFlashPolicy(socket);
  }
  
  @Override
  public boolean addConnection(WebSocket socket) {
    Object fn = RT.get(this.fnMap, "addConnection");
    if (null != fn) {
      return ((Boolean)((IFn)fn).invoke(this, socket)).booleanValue();
    }
    return super.addConnection(socket);
  }
  
  @Override
  public void onWebsocketClosing(WebSocket socket, int code, String reason, boolean remote) {
    Object fn = RT.get(this.fnMap, "onWebsocketClosing");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, Integer.valueOf(code), reason, remote ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.onWebsocketClosing(socket, code, reason, remote);
    }
  }
  
  @Override
  public void onCloseInitiated(WebSocket socket, int code, String reason) {
    Object fn = RT.get(this.fnMap, "onCloseInitiated");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, Integer.valueOf(code), reason);
    } else {
      super.onCloseInitiated(socket, code, reason);
    }
  }
  
  @Override
  public InetSocketAddress getAddress() {
    Object fn = RT.get(this.fnMap, "getAddress");
    if (null != fn) {
      return (InetSocketAddress)((IFn)fn).invoke(this);
    }
    return super.getAddress();
  }
  
  @Override
  public void onMessage(WebSocket socket, ByteBuffer message) {
    // This shares the key "onMessage" with the String overload further down, so a mapped function
    // gets either a ByteBuffer or a String as its third argument and must handle both.
    Object fn = RT.get(this.fnMap, "onMessage");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, message);
    } else {
      super.onMessage(socket, message);
    }
  }
  
  @Override
  public boolean equals(Object other) {
    Object fn = RT.get(this.fnMap, "equals");
    // A mapped equals replaces the superclass comparison. Because hashCode is looked up under its
    // own key, mapping only one of the two lets equal servers report different hashes in
    // hash-based collections.
    if (null != fn) {
      return ((Boolean)((IFn)fn).invoke(this, other)).booleanValue();
    }
    return super.equals(other);
  }
  
  @Override
  public void onWebsocketPing(WebSocket socket, Framedata frame) {
    Object fn = RT.get(this.fnMap, "onWebsocketPing");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, frame);
    } else {
      super.onWebsocketPing(socket, frame);
    }
  }
  
  @Override
  public void setTcpNoDelay(boolean tcpNoDelay) {
    Object fn = RT.get(this.fnMap, "setTcpNoDelay");
    if (null != fn) {
      ((IFn)fn).invoke(this, tcpNoDelay ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setTcpNoDelay(tcpNoDelay);
    }
  }
  
  @Override
  public ByteBuffer createBuffer() {
    Object fn = RT.get(this.fnMap, "createBuffer");
    if (null != fn) {
      return (ByteBuffer)((IFn)fn).invoke(this);
    }
    return super.createBuffer();
  }
  
  @Override
  public List getDraft() {
    Object fn = RT.get(this.fnMap, "getDraft");
    if (null != fn) {
      return (List)((IFn)fn).invoke(this);
    }
    return super.getDraft();
  }
  
  @Override
  public void startConnectionLostTimer() {
    Object fn = RT.get(this.fnMap, "startConnectionLostTimer");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      super.startConnectionLostTimer();
    }
  }
  
  @Override
  public int getPort() {
    Object fn = RT.get(this.fnMap, "getPort");
    if (null != fn) {
      // As with getConnectionLostTimeout, the function may return a Long, as Clojure integers
      // usually are, and intValue narrows it.
      return ((Number)((IFn)fn).invoke(this)).intValue();
    }
    return super.getPort();
  }
  
  @Override
  public void stop() throws IOException, InterruptedException {
    Object fn = RT.get(this.fnMap, "stop");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      super.stop();
    }
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    Object fn = RT.get(this.fnMap, "clone");
    if (null != fn) {
      // The result is returned without a cast, so any object the function yields, including nil,
      // becomes the clone.
      return ((IFn)fn).invoke(this);
    }
    return super.clone();
  }
  
  @Override
  public void onWebsocketHandshakeReceivedAsClient(WebSocket socket, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
    Object fn = RT.get(this.fnMap, "onWebsocketHandshakeReceivedAsClient");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, request, response);
    } else {
      super.onWebsocketHandshakeReceivedAsClient(socket, request, response);
    }
  }
  
  @Override
  public InetSocketAddress getLocalSocketAddress(WebSocket socket) {
    Object fn = RT.get(this.fnMap, "getLocalSocketAddress");
    if (null != fn) {
      return (InetSocketAddress)((IFn)fn).invoke(this, socket);
    }
    return super.getLocalSocketAddress(socket);
  }
  
  @Override
  public void onWebsocketHandshakeSentAsClient(WebSocket socket, ClientHandshake request) throws InvalidDataException {
    Object fn = RT.get(this.fnMap, "onWebsocketHandshakeSentAsClient");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, request);
    } else {
      super.onWebsocketHandshakeSentAsClient(socket, request);
    }
  }
  
  @Override
  public Collection connections() {
    Object fn = RT.get(this.fnMap, "connections");
    if (null != fn) {
      // The collection is returned as given, so the function decides which connections callers of
      // connections() see.
      return (Collection)((IFn)fn).invoke(this);
    }
    return super.connections();
  }
  
  @Override
  public void onWebsocketMessageFragment(WebSocket socket, Framedata frame) {
    Object fn = RT.get(this.fnMap, "onWebsocketMessageFragment");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, frame);
    } else {
      super.onWebsocketMessageFragment(socket, frame);
    }
  }
  
  @Override
  public void onWebsocketCloseInitiated(WebSocket socket, int code, String reason) {
    Object fn = RT.get(this.fnMap, "onWebsocketCloseInitiated");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, Integer.valueOf(code), reason);
    } else {
      super.onWebsocketCloseInitiated(socket, code, reason);
    }
  }
  
  /**
   * There is no superclass fallback here: with no "onError" entry, the call throws
   * UnsupportedOperationException carrying the method name. A working server must map this method
   * and the four below it.
   */
  public void onError(WebSocket socket, Exception ex) {
    Object fn = RT.get(this.fnMap, "onError");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, ex);
    } else {
      throw new UnsupportedOperationException("onError");
    }
  }
  
  public void onOpen(WebSocket socket, ClientHandshake handshake) {
    Object fn = RT.get(this.fnMap, "onOpen");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, handshake);
    } else {
      throw new UnsupportedOperationException("onOpen");
    }
  }
  
  /**
   * The code and remote arguments reach the function boxed, in the same order as the parameters.
   */
  public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    Object fn = RT.get(this.fnMap, "onClose");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, Integer.valueOf(code), reason, remote ? Boolean.TRUE : Boolean.FALSE);
    } else {
      throw new UnsupportedOperationException("onClose");
    }
  }
  
  /**
   * onStart is reached only through the map, so an unmapped onStart throws instead of doing
   * nothing.
   */
  public void onStart() {
    Object fn = RT.get(this.fnMap, "onStart");
    if (null != fn) {
      ((IFn)fn).invoke(this);
    } else {
      throw new UnsupportedOperationException("onStart");
    }
  }
  
  /**
   * This is looked up under the same "onMessage" key as the ByteBuffer overload. One mapped
   * handler therefore answers both text and binary messages, and with no entry a text message
   * throws while a binary one falls back to the superclass.
   */
  public void onMessage(WebSocket socket, String message) {
    Object fn = RT.get(this.fnMap, "onMessage");
    if (null != fn) {
      ((IFn)fn).invoke(this, socket, message);
    } else {
      throw new UnsupportedOperationException("onMessage");
    }
  }
}

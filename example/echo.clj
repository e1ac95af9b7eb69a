;; Echo server: sends every message back to its sender, text as text and binary as binary.
;; From the project's root:
;;   mvn -B -q compile exec:java -Dexec.mainClass=clojure.main -Dexec.args="example/echo.clj 8887"
(import '(java.net InetSocketAddress)
        '(java.nio ByteBuffer)
        '(org.java_websocket WebSocket)
        '(deercreeklabs.tube.server.proxy$org.java_websocket.server WebSocketServer$ff19274a))

(def port (Integer/parseInt (first *command-line-args*)))

(def server (WebSocketServer$ff19274a. (InetSocketAddress. "127.0.0.1" (int port))))

(.__initClojureFnMappings
 server
 {"onStart" (fn [this] (println "listening on port" (.getPort ^WebSocketServer$ff19274a this)))
  "onOpen" (fn [this ^WebSocket conn handshake] (println "open:" (str (.getRemoteSocketAddress conn))))
  "onMessage" (fn [this ^WebSocket conn message]
                (if (instance? String message)
                  (.send conn ^String message)
                  (.send conn ^ByteBuffer message)))
  "onClose" (fn [this conn code reason remote] (println "close:" code reason))
  "onError" (fn [this conn ex] (println "error:" ex))})

(.start server)
@(promise)

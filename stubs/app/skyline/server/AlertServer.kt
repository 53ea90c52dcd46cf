// Stand-in for Skyline's self-hosted server, which can't be had here: on 127.0.0.1 it serves the alert
// stream /v1/alerts/stream to a client with `Authorization: Bearer <token>` and answers 401 to any
// other, sends the packets it is given, reports each ack it gets and closes the stream with a code.
package app.skyline.server

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class AlertServer(private val token: String, private val out: (String) -> Unit = ::println) {
    private val server = MockWebServer()
    @Volatile private var socket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            out("ack " + JSONObject(text).optString("ack"))
        }

        // Answering the client's close lets the server shut down.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != "/v1/alerts/stream" -> MockResponse().setResponseCode(404)
                request.getHeader("Authorization") != "Bearer $token" -> MockResponse().setResponseCode(401)
                else -> MockResponse().withWebSocketUpgrade(listener)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val baseUrl = "http://127.0.0.1:${server.port}"

    /** Sends a packet on the open stream; false when no client is connected. */
    fun send(packet: String): Boolean = socket?.send(packet) ?: false

    fun close(code: Int) {
        socket?.close(code, null)
        socket = null
    }

    fun shutdown() = server.shutdown()
}

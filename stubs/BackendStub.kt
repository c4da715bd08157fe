// Stand-in for the app's backend, which can't be had here. It serves only what SilentSyncReceiver
// calls, on 127.0.0.1, from records that were POSTed to it; it holds them in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject

class BackendStub(private val token: String, port: Int = 0) {

    companion object {
        private val COLLECTION = Regex("/api/(chat/conversations(/[^/]+/messages)?|crm/leads|appointments|whatsapp/orders)")
    }

    // Records by collection path, in the order they were first posted.
    private val records = HashMap<String, MutableList<JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
        val path = exchange.requestURI.path.trimEnd('/')
        if (!COLLECTION.matches(path)) return reply(exchange, 404, JSONObject().put("error", "not found"))
        when (exchange.requestMethod) {
            "POST" -> {
                val record = try { JSONObject(exchange.requestBody.reader().readText()) } catch (e: Exception) { return reply(exchange, 400, JSONObject().put("error", "a JSON object is expected")) }
                synchronized(records) {
                    val list = records.getOrPut(path) { mutableListOf() }
                    val held = if (record.has("id")) list.indexOfFirst { it.opt("id")?.toString() == record.get("id").toString() } else -1
                    if (held >= 0) list[held] = record else list.add(record)
                }
                reply(exchange, 201, record)
            }
            "GET" -> {
                val list = synchronized(records) { records[path]?.toList() ?: emptyList() }
                if (path == "/api/whatsapp/orders") {
                    val query = exchange.requestURI.query.orEmpty().split("&").mapNotNull { it.split("=", limit = 2).takeIf { p -> p.size == 2 } }.associate { it[0] to it[1] }
                    val page = query["page"]?.toIntOrNull() ?: 0
                    val size = query["size"]?.toIntOrNull() ?: 20
                    reply(exchange, 200, JSONObject().put("data", JSONObject().put("content", JSONArray(list.drop(page * size).take(size)))))
                } else reply(exchange, 200, JSONObject().put("data", JSONArray(list)))
            }
            else -> reply(exchange, 405, JSONObject().put("error", "method not allowed"))
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

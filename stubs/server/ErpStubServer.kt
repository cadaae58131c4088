// Stand-in for the ERP backend: HTTP server, routing table and main().
package erpstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Every API route is served under both of these prefixes. */
val API_PREFIXES = listOf("/api/v1/", "/OneERP/public/api/v1/")

/** What a handler answers: a status, the body bytes and their content type. */
class Reply(val status: Int, val body: ByteArray, val contentType: String)

fun jsonReply(status: Int, json: JsonObject): Reply =
    Reply(status, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

/** 200 with `success: true` and whatever the builder adds. */
fun success(build: JsonObjectBuilder.() -> Unit = {}): Reply =
    jsonReply(200, buildJsonObject {
        put("success", true)
        build()
    })

/** A failure carries both `message` and `error`, since the app reads one or the other. */
fun failure(status: Int, message: String): Reply =
    jsonReply(status, buildJsonObject {
        put("success", false)
        put("message", message)
        put("error", message)
    })

/** Thrown by handlers for a request they cannot use; answered as 400. */
class BadRequest(message: String) : Exception(message)

/** One request as a handler sees it. */
class Call(val exchange: HttpExchange, val pathParams: Map<String, String>, val state: ErpState) {
    val query: Map<String, String> by lazy { parseQuery(exchange.requestURI.rawQuery) }

    /** The JSON body as an object; an empty body is `{}`. */
    val body: JsonObject by lazy {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap()) else {
            val parsed = try {
                kotlinx.serialization.json.Json.parseToJsonElement(text)
            } catch (e: Exception) {
                throw BadRequest("Request body is not valid JSON")
            }
            parsed as? JsonObject ?: throw BadRequest("Request body must be a JSON object")
        }
    }

    /** All values of a header; repeated header lines are kept as separate values. */
    fun headerValues(name: String): List<String> = exchange.requestHeaders[name] ?: emptyList()

    /** A query parameter as Int; absent gives [default], present but not a number is a bad request. */
    fun queryInt(name: String, default: Int?): Int? {
        val raw = query[name] ?: return default
        return raw.trim().toIntOrNull() ?: throw BadRequest("$name must be a number")
    }
}

fun parseQuery(rawQuery: String?): Map<String, String> {
    if (rawQuery.isNullOrEmpty()) return emptyMap()
    val result = LinkedHashMap<String, String>()
    for (pair in rawQuery.split('&')) {
        if (pair.isEmpty()) continue
        val key = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
        val value = if ('=' in pair) URLDecoder.decode(pair.substringAfter('='), Charsets.UTF_8) else ""
        result.putIfAbsent(key, value)
    }
    return result
}

/** A row of the routing table: method + path pattern (with `{name}` segments) -> handler. */
class Route(val method: String, pattern: String, val handler: (Call) -> Reply) {
    private val segments = pattern.trim('/').split('/')

    /** The path parameters if [path] fits this route, else null. */
    fun match(path: String): Map<String, String>? {
        val parts = path.trim('/').split('/')
        if (parts.size != segments.size) return null
        val params = HashMap<String, String>()
        for (i in segments.indices) {
            val segment = segments[i]
            if (segment.startsWith("{") && segment.endsWith("}")) {
                params[segment.substring(1, segment.length - 1)] = URLDecoder.decode(parts[i], Charsets.UTF_8)
            } else if (segment != parts[i]) {
                return null
            }
        }
        return params
    }
}

class ErpStubServer(seedPath: String = "stubs/server/seed.json", private val port: Int = 0) {
    val state: ErpState = ErpState.load(seedPath)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        registerAuthRoutes()
        registerHomeRoutes()
        registerNotificationRoutes()
        registerAttendanceRoutes()
        registerLeaveRoutes()
        registerTimesheetRoutes()
        registerSalesRoutes()
        registerKioskRoutes()
        registerAssistantRoutes()
    }

    /** Adds an API route under every prefix in [API_PREFIXES]; [path] is relative, e.g. "auth/login". */
    fun api(method: String, path: String, handler: (Call) -> Reply) {
        for (prefix in API_PREFIXES) routes += Route(method, prefix + path.trimStart('/'), handler)
    }

    /** Adds a route on a full path, e.g. "/downloads/{file}". */
    fun route(method: String, fullPath: String, handler: (Call) -> Reply) {
        routes += Route(method, fullPath, handler)
    }

    /** Binds 127.0.0.1 and returns the bound port. */
    fun start(): Int {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newFixedThreadPool(4)
        httpServer.createContext("/") { exchange -> dispatch(exchange) }
        httpServer.executor = pool
        httpServer.start()
        server = httpServer
        executor = pool
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun dispatch(exchange: HttpExchange) {
        val reply = try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.rawPath
            var found: Reply? = null
            for (route in routes) {
                if (route.method != method) continue
                val params = route.match(path) ?: continue
                val call = Call(exchange, params, state)
                found = synchronized(state) { route.handler(call) }
                break
            }
            found ?: failure(404, "No route for $method $path")
        } catch (e: BadRequest) {
            failure(400, e.message ?: "Bad request")
        } catch (e: Exception) {
            failure(500, "Server error: ${e.message ?: e.javaClass.simpleName}")
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }
}

fun main(args: Array<String>) {
    var port = 8089
    var seed = "stubs/server/seed.json"
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> { port = args[i + 1].toInt(); i++ }
            "--seed" -> { seed = args[i + 1]; i++ }
        }
        i++
    }
    val server = ErpStubServer(seed, port)
    val bound = server.start()
    println("ERP stand-in on 127.0.0.1:$bound")
    CountDownLatch(1).await()
}

// Stand-in for the app's backend: its JSON:API server, its sign-in service and its files, answered from stubserver/data.json.
package ru.welsavia.sbervs.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Paths under [url]: api/... (ServerApi), auth/o/authorize/, auth/o/token/, auth/logout/, auth/token-login/, auth/user/,
 * feedback/feedback/, media/<name>, materials/<id>/view and programs/<id>/view (web pages).
 * Start with [StubServer.start] or [StubServer.startIfNotRunning]; end with [stop].
 */
class StubServer private constructor(url: String) {
    /** The server address, ending with '/'. */
    val url: String = withSlash(url)
    val catalog = Catalog(this.url)

    /** The xAPI statements and the feedback posted so far, in arrival order (each as parsed JSON). */
    val statements: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())
    val feedback: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())

    /** Print each request to stdout. */
    @Volatile
    var verbose = false

    private val codes = ConcurrentHashMap<String, String>() // authorization code -> redirect_uri
    private val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val basePath = URI(this.url).path.ifEmpty { "/" }
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    fun isValidAccessToken(token: String?) = token != null && token in accessTokens

    fun isValidRefreshToken(token: String?) = token != null && token in refreshTokens

    /** Signs in without the browser: the token answer (access_token, token_type, expires_in, refresh_token) a code exchange gives. */
    fun issueTokens(): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens += access
        refreshTokens += refresh
        return mapOf("access_token" to access, "token_type" to "Bearer", "expires_in" to EXPIRES_IN, "refresh_token" to refresh)
    }

    /** Makes every access token issued so far invalid (refresh tokens stay valid), e.g. to see the app's 401 handling. */
    fun revokeAccessTokens() = accessTokens.clear()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        synchronized(StubServer) { if (running === this) running = null }
    }

    private fun bind(): StubServer {
        val uri = URI(url)
        server = HttpServer.create(InetSocketAddress(uri.host, if (uri.port == -1) 80 else uri.port), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val method = if (exchange.requestMethod == "HEAD") "GET" else exchange.requestMethod
        val path = exchange.requestURI.path
        if (verbose) println("stub-server: ${exchange.requestMethod} ${exchange.requestURI}")
        try {
            if (!path.startsWith(basePath)) return exchange.error(404, "Not found")
            val route = path.removePrefix(basePath)
            val query = parseForm(exchange.requestURI.rawQuery)
            val isProtected = route.startsWith("api/") || route == "auth/user/" || route.startsWith("feedback/")
            if (isProtected && !isValidAccessToken(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())) {
                return exchange.error(401, "Authentication credentials were not provided or are not valid")
            }
            val segments = route.removeSuffix("/").split('/')
            when {
                route == "auth/o/authorize/" && method == "GET" -> authorize(exchange, query)
                route == "auth/o/token/" && method == "POST" -> token(exchange, parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                route == "auth/logout/" && method == "GET" ->
                    query["next"]?.let { exchange.redirect(it) } ?: exchange.page("Выход", "<p>Вы вышли из системы.</p>")
                route == "auth/token-login/" && method == "GET" -> {
                    val raw = exchange.requestURI.rawQuery.orEmpty()
                    if (!raw.startsWith("next=") || raw.length == 5) throw BadRequest("next is required")
                    exchange.redirect(raw.substring(5))
                }
                (route == "auth/user/" || route == "api/user/") && method == "GET" -> exchange.json(200, catalog.user())
                route == "api/activities/" && method == "GET" -> exchange.json(200, catalog.activities(query))
                route == "api/categories/" && method == "GET" -> exchange.json(200, catalog.categories(query))
                route == "api/education/projects/" && method == "GET" -> exchange.json(200, catalog.projects(query))
                route == "api/programs/streams/" && method == "GET" -> exchange.json(200, catalog.programStreams(query))
                route == "api/xapi/statements/" && method == "GET" -> exchange.json(200, statements.toList())
                route == "api/xapi/statements/" && method == "POST" -> exchange.json(200, keepStatements(Json.parse(exchange.body())))
                route == "feedback/feedback/" && method == "GET" -> exchange.json(200, feedback.toList())
                route == "feedback/feedback/" && method == "POST" -> exchange.json(201, keepFeedback(Json.parse(exchange.body())))
                segments.size == 2 && segments[0] == "media" && segments[1] in catalog.mediaNames && method == "GET" ->
                    MediaFiles.bytes(segments[1])?.let { exchange.file(segments[1], it) } ?: exchange.error(404, "Not found")
                segments.size == 3 && segments[2] == "view" && method == "GET" && segments[0] in PAGE_TYPES ->
                    webPage(exchange, PAGE_TYPES.getValue(segments[0]), segments[1])
                else -> exchange.error(if (ROUTES.any { route == it }) 405 else 404, "No ${exchange.requestMethod} $route here")
            }
        } catch (e: Exception) {
            val bad = e is BadRequest || e is java.io.IOException || e is IllegalArgumentException
            if (!bad) e.printStackTrace()
            try {
                exchange.error(if (bad) 400 else 500, e.message ?: e.toString())
            } catch (ignored: Exception) {
                // the answer had already begun or the client went away
            }
        }
    }

    /** The sign-in page signs the one user in at once and sends the browser back to the app with a one-time code. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val redirect = query["redirect_uri"]
        if (query["client_id"] != CLIENT_ID || redirect != REDIRECT_URI) throw BadRequest("Unknown client_id or redirect_uri")
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") }.orEmpty()
        if (query["response_type"] != "code") return exchange.redirect("$redirect?error=unsupported_response_type$state")
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = redirect
        exchange.redirect("$redirect?code=$code$state")
    }

    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        if (form["client_id"] != CLIENT_ID || form["client_secret"] != CLIENT_SECRET) {
            return exchange.json(401, mapOf("error" to "invalid_client"))
        }
        val granted = when (form["grant_type"]) {
            "authorization_code" -> form["code"]?.let { codes.remove(it) }?.let { it == form["redirect_uri"] } == true
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) } == true
            else -> return exchange.json(400, mapOf("error" to "unsupported_grant_type"))
        }
        if (granted) exchange.json(200, issueTokens()) else exchange.json(400, mapOf("error" to "invalid_grant"))
    }

    /** Keeps one statement or an array of them; answers their ids (a new id for a statement sent without one). */
    private fun keepStatements(body: Any?): List<String> {
        val list = if (body is List<*>) body else listOf(body)
        val kept = list.map { item ->
            val statement = item.obj() ?: throw BadRequest("A statement must be a JSON object")
            if (statement["id"] is String) statement else statement + ("id" to UUID.randomUUID().toString())
        }
        statements += kept
        return kept.map { it["id"].toString() }
    }

    private fun keepFeedback(body: Any?): Map<String, Any?> {
        val message = body.obj()?.get("message")
        if (message !is String || message.isBlank()) throw BadRequest("message is required")
        feedback += body.obj()!!
        val id = feedback.size.toString()
        return mapOf("data" to mapOf("type" to "response", "id" to id, "attributes" to mapOf(
            "code" to "0", "conversationid" to "conv-$id", "publicurlcode" to UUID.randomUUID().toString().take(8),
            "status" to "created", "statuscode" to "201"
        )))
    }

    /** The web version of a material (an article's link, a share link) or of a program. */
    private fun webPage(exchange: HttpExchange, key: String, id: String) {
        val resource = catalog.resources(key).firstOrNull { it["id"] == id } ?: return exchange.error(404, "Not found")
        val attributes = resource["attributes"].obj().orEmpty()
        exchange.page(attributes["name"].toString(), attributes["description"]?.toString() ?: "<p>Программа обучения.</p>")
    }

    private fun HttpExchange.body() = requestBody.readBytes().toString(Charsets.UTF_8)

    private fun HttpExchange.json(code: Int, body: Any?) = send(code, Json.write(body), "application/vnd.api+json")

    private fun HttpExchange.error(code: Int, title: String) =
        json(code, mapOf("errors" to listOf(mapOf("status" to code.toString(), "title" to title))))

    private fun HttpExchange.redirect(location: String) {
        responseHeaders.set("Location", location)
        send(302, ByteArray(0), "text/html")
    }

    private fun HttpExchange.page(title: String, html: String) =
        send(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$html</body></html>"
            .toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")

    /** A file, whole or the single byte range asked for. */
    private fun HttpExchange.file(name: String, bytes: ByteArray) {
        responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(requestHeaders.getFirst("Range")?.trim().orEmpty())
        val (first, last) = range?.groupValues.orEmpty().drop(1).map { it.toLongOrNull() } + listOf(null, null)
        if (bytes.isEmpty() || first == null && last == null) return send(200, bytes, MediaFiles.contentType(name))
        val from = first ?: maxOf(0L, bytes.size - last!!)
        val to = if (first == null || last == null) bytes.size - 1L else minOf(last, bytes.size - 1L)
        if (from >= bytes.size || from > to) {
            responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(416, ByteArray(0), MediaFiles.contentType(name))
        }
        responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        send(206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), MediaFiles.contentType(name))
    }

    /** HEAD gets the same headers as GET, with the true Content-Length, and no body. */
    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        if (requestMethod == "HEAD") {
            responseHeaders.set("Content-Length", body.size.toString())
            sendResponseHeaders(code, -1)
        } else {
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.write(body)
        }
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        const val CLIENT_ID = "sbervs-android"
        const val CLIENT_SECRET = "sbervs-secret"
        const val REDIRECT_URI = "sbervs://authorize"
        /**
         * This value is only announced to the client. The stub never expires access tokens by
         * time; they stay valid until revokeAccessTokens or a restart. Under OAuth 2.0, expires_in
         * gives the access token's lifetime in seconds.
         */
        const val EXPIRES_IN = 36000
        private val PAGE_TYPES = mapOf("materials" to "activities", "programs" to "program_streams")
        private val ROUTES = listOf(
            "auth/o/authorize/", "auth/o/token/", "auth/logout/", "auth/token-login/", "auth/user/", "api/user/", "api/activities/",
            "api/categories/", "api/education/projects/", "api/programs/streams/", "api/xapi/statements/", "feedback/feedback/"
        )

        /** The server started in this process, if any. */
        @Volatile
        var running: StubServer? = null
            private set

        private fun withSlash(url: String) = if (url.endsWith("/")) url else "$url/"

        fun defaultUrl(): String = System.getProperty("sbervs.server.url", "http://localhost:8089/")

        /** Starts a server at [url]; throws java.net.BindException when the address is taken. */
        fun start(url: String = defaultUrl()): StubServer = synchronized(this) {
            StubServer(url).bind().also { running = it }
        }

        /**
         * The server this process already runs at [url], else a new one; null when another process already listens there
         * (then use that one over HTTP).
         */
        fun startIfNotRunning(url: String = defaultUrl()): StubServer? = synchronized(this) {
            running?.takeIf { it.url == withSlash(url) }?.let { return it }
            try {
                start(url)
            } catch (e: BindException) {
                null
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull() ?: defaultUrl())
            server.verbose = true
            println("Stand-in server for the app's backend at ${server.url} (Ctrl-C stops it)")
            Thread.currentThread().join()
        }
    }
}

package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stands in for the product's API server, which can't be had, at the credentials URL ([url], e.g.
 * http://127.0.0.1:<port>/). The client-ID validation endpoints are a licence server and always
 * refuse. The other endpoints the SDK calls keep what they receive and answer from it: the
 * document-ready notice, the documents of each type (ids assigned here, a PDF's file_data kept as
 * bytes), the attach notice (PUT on a document), analytics events and the WhatsApp bot's
 * document-ready notice. Paths are compared with repeated slashes collapsed.
 */
class LensApiServer : AutoCloseable {

    /** One request as received: method, path, headers (lower-case names) and JSON body. */
    class Received(val method: String, val path: String, val headers: Map<String, String>, val body: JSONObject)

    /** Every request, in the order received. */
    val received = CopyOnWriteArrayList<Received>()

    /** Documents by the id assigned here: the body received, its "id", "endpoint" and attachments. */
    val documents = ConcurrentHashMap<Int, JSONObject>()

    /** The PDF bytes of each document created from a file_data upload. */
    val pdfs = ConcurrentHashMap<Int, ByteArray>()

    private val nextId = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** The requests received on paths ending with [suffix]. */
    fun receivedAt(suffix: String) = received.filter { it.path.endsWith(suffix) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.replace(Regex("/+"), "/")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val request = Received(exchange.requestMethod, path, headers, body)
        received.add(request)
        val (status, answer) = answer(request)
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(request: Received): Pair<Int, JSONObject> {
        val path = request.path
        val clientId = request.headers["client-id"].orEmpty()
        if (path.endsWith("/validate-client/")) {
            return 403 to JSONObject().put("is_valid", 0).put("detail", "Client ID '$clientId' is not licensed.")
        }
        if (path == "/appclip/document-ready") {
            if (request.headers["x-api-key"].isNullOrEmpty()) return 403 to detail("No API key.")
            return 200 to stored(request.body)
        }
        if (clientId.isEmpty() || request.headers["authorization"]?.startsWith("apikey ") != true) {
            return 401 to detail("Authentication credentials were not provided.")
        }
        val documentId = Regex(".*/(?:documents|receipts)/(\\d+)/$").matchEntire(path)?.groupValues?.get(1)
        return when {
            request.method == "PUT" && documentId != null -> attach(documentId.toInt(), request.body)
            request.method != "POST" -> 405 to detail("Method \"${request.method}\" not allowed.")
            path.endsWith("/document-ready/") || path.endsWith("/analytics/") -> 200 to stored(request.body)
            DOCUMENT_ENDPOINT.containsMatchIn(path) -> 201 to createDocument(path, request.body)
            else -> 404 to detail("Not found.")
        }
    }

    private fun stored(body: JSONObject) = JSONObject(body.toString()).put("id", nextId.getAndIncrement())

    private fun createDocument(path: String, body: JSONObject): JSONObject {
        val document = stored(body).put("endpoint", path.trimEnd('/').substringAfterLast('/'))
        val id = document.getInt("id")
        if (document.has("file_data")) {
            val pdf = Base64.getMimeDecoder().decode(document.getString("file_data").substringAfter("base64,"))
            pdfs[id] = pdf
            document.remove("file_data")
            document.put("file_size", pdf.size)
        }
        documents[id] = document.put("attachments", JSONArray())
        return document
    }

    private fun attach(id: Int, body: JSONObject): Pair<Int, JSONObject> {
        val document = documents[id] ?: return 404 to detail("Not found.")
        document.getJSONArray("attachments").put(body)
        return 200 to document
    }

    private fun detail(text: String) = JSONObject().put("detail", text)

    companion object {
        private val DOCUMENT_ENDPOINT =
            Regex("/(receipts|documents|any-documents|business-cards|checks|w2s|w9s|bank-statements)/$")
    }
}

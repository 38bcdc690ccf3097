package ru.galritro.driver

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A small portal on a free local port for the tests: trip code 123456, token "tok". */
class TestPortal : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<JsonObject>()
    /** The token that authorizes; changing it closes the session. */
    @Volatile var token = "tok"
    /** Status answered to every sync, when set (503). */
    @Volatile var syncStatus = 200
    /** Events of this type are listed as failed with 422. */
    @Volatile var rejectType: String? = null
    /** Archive chunks are refused with 503, when set. */
    @Volatile var refuseChunks = false
    private val chunks = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += "${exchange.requestMethod} $path"
            val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token" ||
                exchange.requestHeaders.getFirst("X-GALRITRO-Upload-Token") != null
            val (status, answer) = synchronized(this) { answer(path, body, authorized) }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    fun eventsOf(type: String) = events.filter { it["type"]?.jsonPrimitive?.content == type }

    private fun answer(path: String, body: String, authorized: Boolean): Pair<Int, String> {
        if (path == "/api/mobile/activate") {
            val code = Json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content
            return if (code == "123456") {
                200 to """{"ok":true,"driver_id":7,"org_id":1,"number":"A7","token":"tok","trip_id":5,"trip_title":"Рейс 5"}"""
            } else {
                404 to """{"detail":"Код поездки не найден"}"""
            }
        }
        if (path == "/api/mobile/health") return 200 to """{"ok":true}"""
        if (!authorized) return 401 to """{"detail":"Сессия закрыта"}"""
        val chunk = Regex("/api/mobile/archives/([^/]+)/chunks/(\\d+)").matchEntire(path)
        return when {
            path == "/api/mobile/sync" && syncStatus != 200 -> syncStatus to """{"detail":"Сервер недоступен"}"""
            path == "/api/mobile/sync" -> {
                val sent = Json.parseToJsonElement(body).jsonObject["events"]!!.jsonArray.map { it.jsonObject }
                val (failed, accepted) = sent.partition { it["type"]?.jsonPrimitive?.content == rejectType }
                val known = events.map { it["id"] }.toSet()
                events += accepted.filter { it["id"] !in known }
                200 to """{"ok":true,"accepted":[${accepted.joinToString(",") { it["id"].toString() }}],""" +
                    """"failed":[${failed.joinToString(",") { """{"id":${it["id"]},"status":422}""" }}]}"""
            }
            path == "/api/mobile/shipments" -> 200 to """{"trip_id":5,"items":[{"id":11,"recipient_name":"Иванов",""" +
                """"status":"in_transit","access_url":"$url/s/11","package_count":2,"item_count":4}]}"""
            path == "/api/mobile/shipments/11/ready" -> 200 to """{"shipment_id":11,"status":"ready","pin":"4821",""" +
                """"started_at":"2026-12-25T10:00:00Z","expires_at":"2026-12-25T10:15:00Z"}"""
            path == "/api/mobile/fallback-config" -> 200 to """{"enabled":false,"provider":""}"""
            path == "/api/mobile/archives" -> 200 to """{"ok":true,"next_seq":1}"""
            chunk != null && refuseChunks -> 503 to """{"detail":"Сервер недоступен"}"""
            chunk != null -> {
                val (id, first) = chunk.destructured
                val next = chunks[id] ?: 1
                if (first.toInt() != next) return 409 to """{"detail":"Ожидался фрагмент $next"}"""
                chunks[id] = next + body.count { it == '\n' }
                200 to """{"ok":true,"next_seq":${chunks[id]}}"""
            }
            path.endsWith("/complete") || path == "/api/mobile/deactivate" -> 200 to """{"ok":true}"""
            else -> 404 to """{"detail":"Нет такого адреса"}"""
        }
    }

    override fun close() = server.stop(0)
}

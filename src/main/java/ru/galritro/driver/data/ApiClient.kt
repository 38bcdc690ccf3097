/*
 * Wraps the mobile HTTP API behind the DriverTransport and ArchiveTransport interfaces, encoding
 * requests with the shared Json instance and decoding replies into typed responses. Most endpoints
 * go through post and request, which normalise the base URL, require an http or https scheme, send
 * an optional JSON body with a bearer token, and turn any non-2xx status into ApiException.
 * uploadArchive, health and submitFallback open their own connections because they send raw bytes,
 * need only the status, or post to a separately configured URL. Every call runs on Dispatchers.IO
 * and disconnects its connection in a finally block.
 */
package ru.galritro.driver.data

import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps no connection state between calls, so methods can be called in any order; each opens and
 * closes its own HttpURLConnection.
 */
class ApiClient(internal val json: Json) : DriverTransport, ArchiveTransport {

    /**
     * Passes a null token, so request adds no Authorization header for this call.
     */
    suspend fun activate(baseUrl: String, code: String, deviceName: String, requestId: String): ActivationResponse =
        post(baseUrl, "/api/mobile/activate", null, json.encodeToString(ActivationRequest(code, deviceName, requestId)))

    override suspend fun sync(baseUrl: String, token: String, events: List<DriverEvent>): SyncResponse =
        post(baseUrl, "/api/mobile/sync", token, json.encodeToString(SyncRequest(events)))

    override suspend fun registerArchive(
        baseUrl: String,
        token: String,
        id: String,
        uploadToken: String
    ): ArchiveReceipt {
        // The map is encoded as a flat JSON object with archive_id and upload_token string fields.
        return post(
            baseUrl = baseUrl,
            path = "/api/mobile/archives",
            token = token,
            payload = json.encodeToString(mapOf("archive_id" to id, "upload_token" to uploadToken))
        )
    }

    override suspend fun uploadArchive(
        baseUrl: String,
        token: String,
        id: String,
        first: Int,
        data: ByteArray
    ): ArchiveReceipt = withContext(Dispatchers.IO) {
        val cleanBase = baseUrl.trim().trimEnd('/')
        if (!cleanBase.startsWith("http://") && !cleanBase.startsWith("https://")) {
            throw IllegalArgumentException("Адрес сервера должен начинаться с http:// или https://")
        }
        // The id and first arguments are placed directly into the path segments after archives and
        // chunks.
        val connection = (URL(cleanBase + "/api/mobile/archives/$id/chunks/$first").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            // The read timeout is far longer than request's 25 seconds, leaving time for the
            // server to accept a large chunk.
            readTimeout = 120_000
            doOutput = true
            setRequestProperty("Content-Type", "application/octet-stream")
            // The token argument travels in this header rather than as a Bearer Authorization
            // header.
            setRequestProperty("X-GALRITRO-Upload-Token", token)
            setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
        }
        try {
            // use closes the stream, flushing the 128 KiB buffer before responseCode is read
            // below.
            BufferedOutputStream(connection.outputStream, 128 * 1024).use { output ->
                output.write(data)
            }
            // errorStream can be null on failure; orEmpty then yields "", which the detail parse
            // below rejects.
            val responseText = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                val parsedMessage = runCatching { json.parseToJsonElement(responseText).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
                throw ApiException(connection.responseCode, parsedMessage ?: "Ошибка сервера ${connection.responseCode}")
            }
            // The target type is inferred from the ArchiveReceipt return type.
            json.decodeFromString(responseText)
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun completeArchive(
        baseUrl: String,
        token: String,
        id: String,
        count: Int,
        digest: String
    ): OkResponse {
        // The JSON is built by string interpolation, so count is written as a bare number and
        // digest inside quotes.
        return post(
            baseUrl = baseUrl,
            path = "/api/mobile/archives/$id/complete",
            token = token,
            payload = """{"record_count":$count,"sha256":"$digest"}"""
        )
    }

    /**
     * Sends an empty JSON object, so request still writes a body and sets doOutput.
     */
    override suspend fun deactivate(baseUrl: String, token: String): OkResponse =
        post(baseUrl, "/api/mobile/deactivate", token, "{}")

    /**
     * A null payload means request leaves doOutput false and sends no body with the GET.
     */
    suspend fun fallbackConfiguration(baseUrl: String, token: String): MobileFallbackConfiguration =
        request(baseUrl, "/api/mobile/fallback-config", "GET", token, null)

    suspend fun shipments(baseUrl: String, token: String): MobileShipmentsResponse =
        request(baseUrl, "/api/mobile/shipments", "GET", token, null)

    suspend fun markShipmentReady(baseUrl: String, token: String, shipmentId: Int): ShipmentHandoffResponse =
        post(baseUrl, "/api/mobile/shipments/$shipmentId/ready", token, "{}")


    override suspend fun health(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        val cleanBase = baseUrl.trim().trimEnd('/')
        if (!cleanBase.startsWith("http://") && !cleanBase.startsWith("https://")) {
            throw IllegalArgumentException("Адрес сервера должен начинаться с http:// или https://")
        }
        val connection = (URL(cleanBase + "/api/mobile/health").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
        }
        try {
            // Only the status decides the result and the body is never read; a connection failure
            // throws instead of returning false.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun submitFallback(
        event: DriverEvent,
        driver: DriverSession,
        token: String,
        configuration: MobileFallbackConfiguration
    ): Unit = withContext(Dispatchers.IO) {
        // FallbackPacket builds the field set from the event, session, token and configuration,
        // and the result is encoded here.
        val payload = json.encodeToString(FallbackPacket(json).fields(event, driver, token, configuration))
        // The target URL comes straight from the configuration and skips the scheme check used for
        // the base URL.
        val connection = (URL(configuration.submitUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            // With redirects off, a 3xx reply falls into the non-2xx branch below and throws.
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
        }
        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(payload)
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw ApiException(status, "Яндекс Формы не приняли данные ($status)")
            }
            // The success body is read fully and then discarded; the method returns Unit.
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fixes the method to POST; being inline and reified keeps T available for decoding.
     */
    private suspend inline fun <reified T> post(baseUrl: String, path: String, token: String?, payload: String?): T =
        request(baseUrl, path, "POST", token, payload)

    private suspend inline fun <reified T> request(
        baseUrl: String,
        path: String,
        method: String,
        token: String?,
        payload: String?
    ): T = withContext(Dispatchers.IO) {
        val cleanBase = baseUrl.trim().trimEnd('/')
        if (!cleanBase.startsWith("http://") && !cleanBase.startsWith("https://")) {
            throw IllegalArgumentException("Адрес сервера должен начинаться с http:// или https://")
        }
        val connection = (URL(cleanBase + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            // Only a non-null payload enables output, so GET requests never open a request body.
            doOutput = payload != null
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
            // Adds the bearer header only when a token is given.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (payload != null) {
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                    it.write(payload)
                }
            }
            val status = connection.responseCode
            val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A 404 with body {"detail":"x"} throws ApiException(404, "x"); a non-JSON or
                // detail-less body falls back to the generic message with the status.
                val parsedMessage = runCatching { json.parseToJsonElement(responseText).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
                throw ApiException(status, parsedMessage ?: "Ошибка сервера $status")
            }
            // Works only because the function is inline with reified T, so the serializer for the
            // caller's response type is resolved at each call site.
            json.decodeFromString<T>(responseText)
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Checks how reachable the backend and two outside hosts are, and describes the device's current
 * network. probe builds the health URL and runs check on three targets at once, storing each
 * result under its label. check makes one HTTP request on the IO dispatcher and records success,
 * the status or an error category, and the latency. snapshot reads the active network's transport,
 * plus the radio type and operator for cellular, without any network traffic.
 */
package ru.galritro.driver.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NetworkDiagnostics(private val context: Context) {
    /**
     * Success depends on the name: galritro needs a 2xx status and a body whose ok is true,
     * reference needs exactly 204, and any other name needs any 2xx. Redirects are not followed,
     * so a 3xx counts as a failure.
     */
    suspend fun check(url: String, name: String): JsonObject = withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        buildJsonObject {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = if (name == "yandex") "HEAD" else "GET"
                    connectTimeout = 3000
                    readTimeout = 3000
                    instanceFollowRedirects = false
                    // Asks for at most the first 256 bytes; readBody also stops at 256 whether or
                    // not the server honours the range.
                    setRequestProperty("Range", "bytes=0-255")
                }
                val statusCode = connection.responseCode
                // Only the galritro body is read, and only on 2xx, because parseOk is its only
                // consumer.
                val body = if (name == "galritro" && statusCode in 200..299) connection.readBody() else ""
                val success = when (name) {
                    "galritro" -> statusCode in 200..299 && parseOk(body)
                    "reference" -> statusCode == 204
                    else -> statusCode in 200..299
                }
                put("ok", success)
                put("status", JsonPrimitive(statusCode))
            } catch (error: Exception) {
                put("ok", false)
                // Any other exception, including a malformed URL, is reported as network.
                val category = when (error) {
                    is UnknownHostException -> "dns"
                    is SocketTimeoutException -> "timeout"
                    is SSLException -> "tls"
                    is ConnectException -> "connect"
                    else -> "network"
                }
                put("error", JsonPrimitive(category))
            } finally {
                connection?.disconnect()
            }
            // The timer starts before the connection opens, so failures also report their
            // duration.
            put("latency_ms", JsonPrimitive((System.nanoTime() - started) / 1_000_000))
        }
    }

    suspend fun probe(baseUrl: String): JsonObject = coroutineScope {
        val health = baseUrl.trimEnd('/') + "/api/health"
        JsonObject(
            listOf(
                async { "galritro" to check(health, "galritro") },
                async { "yandex" to check("https://yandex.ru/robots.txt", "yandex") },
                async { "reference" to check("https://www.gstatic.com/generate_204", "reference") }
            ).map { it.await() }.toMap()
        )
    }

    fun snapshot(): JsonObject = buildJsonObject {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager?.activeNetwork?.let(manager::getNetworkCapabilities)
        val transport = when {
            capabilities == null -> "offline"
            // VPN is tested first, so a VPN over Wi-Fi or cellular reports vpn and skips the
            // cellular details.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        put("transport", JsonPrimitive(transport))
        capabilities?.let { put("validated", it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) }
        if (transport == "cellular") {
            val base = context.getSystemService(TelephonyManager::class.java)
            val manager = base?.let {
                // A negative id means there is no default data subscription, so the plain
                // TelephonyManager is used.
                val subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()
                if (subscriptionId >= 0) it.createForSubscriptionId(subscriptionId) else it
            }
            // A missing permission or missing telephony support gives null, which radioOf maps to
            // unknown.
            val type = try {
                manager?.dataNetworkType
            } catch (error: SecurityException) {
                null
            } catch (error: UnsupportedOperationException) {
                null
            }
            put("radio", JsonPrimitive(radioOf(type)))
            manager?.runCatching { networkOperatorName }?.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { put("operator", JsonPrimitive(it)) }
            put("radio_note", JsonPrimitive("registration_not_internet_quality"))
        }
    }

    /**
     * Each read asks only for the room left, so the total never passes 256. For example, after 200
     * bytes the next read asks for 56.
     */
    private fun HttpURLConnection.readBody(): String = inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(256)
        while (output.size() < 256) {
            val size = input.read(buffer, 0, 256 - output.size())
            if (size <= 0) break
            output.write(buffer, 0, size)
        }
        output.toString("UTF-8")
    }

    /**
     * Invalid JSON, a non-object, or an ok that is missing or not a boolean all give false.
     */
    private fun parseOk(body: String): Boolean = runCatching {
        Json.parseToJsonElement(body).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)

    // Maps a TelephonyManager network type to a short generation label.
    private fun radioOf(type: Int?): String = when (type) {
        TelephonyManager.NETWORK_TYPE_EDGE -> "E"
        TelephonyManager.NETWORK_TYPE_GPRS -> "G"
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
        TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        else -> "unknown"
    }
}

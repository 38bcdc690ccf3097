package ru.galritro.driver.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private fun syncPost(baseUrl: String, path: String, payload: String?, client: ApiClient, method: String, token: String?): SyncResponse {
    val clean = baseUrl.trim().trimEnd(*charArrayOf())
    require(clean.startsWith("http://") || clean.startsWith("https://")) { "Адрес сервера должен начинаться с http:// или https://" }
    val connection = (URL("$clean$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method; connectTimeout = 15_000; readTimeout = 25_000; doOutput = payload != null
        setRequestProperty("Content-Type", "application/json"); setRequestProperty("Accept", "application/json"); setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
    }
    return try {
        payload?.let { out -> connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(out) } }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) { val detail = runCatching { client.json.parseToJsonElement(response).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull(); throw ApiException(status, detail ?: "Ошибка сервера $status") }
        client.json.decodeFromString<SyncResponse>(response)
    } finally { connection.disconnect() }
}

package ru.galritro.driver.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun completeArchivePost(baseUrl: String, path: String, payload: String?, client: ApiClient, method: String, token: String?): OkResponse {
    val cleanBase = baseUrl.trim().trimEnd(*charArrayOf())
    require(cleanBase.startsWith("http://") || cleanBase.startsWith("https://")) {
        "Адрес сервера должен начинаться с http:// или https://"
    }
    val connection = URL(cleanBase + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 15_000
    connection.readTimeout = 25_000
    connection.doOutput = payload != null
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "GALRITRO-Android/1.6.1")
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    try {
        payload?.let { requestBody ->
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use { writer ->
                writer.write(requestBody)
            }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.use { input ->
            input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.orEmpty()
        if (status !in 200..299) {
            // Prefer the server's "detail" message; fall back to a generic one if the body isn't such JSON
            val detail = runCatching { client.json.parseToJsonElement(body).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
            throw ApiException(status, detail ?: "Ошибка сервера $status")
        }
        return client.json.decodeFromString(OkResponse.serializer(), body)
    } finally {
        connection.disconnect()
    }
}

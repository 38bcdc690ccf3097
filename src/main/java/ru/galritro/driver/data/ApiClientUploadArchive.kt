/*
 * Sends one batch of archive records to the server on the IO dispatcher. The bytes are
 * gzip-compressed and POSTed as NDJSON, with the batch's first sequence number and a SHA-256
 * digest in headers. A 2xx reply is decoded into an ArchiveReceipt, any other status throws
 * ApiException, and the connection is disconnected either way.
 */
package ru.galritro.driver.data

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.uploadArchive(
    baseUrl: String,
    token: String,
    id: String,
    first: Int,
    data: ByteArray,
): ArchiveReceipt = withContext(Dispatchers.IO) {
    // Closing the GZIP stream through use writes its trailer before toByteArray, so the body is
    // complete.
    val compressed = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(data) } }.toByteArray()
    // The digest covers the uncompressed bytes as lowercase hex: byte 10 becomes "0a", for 64
    // characters in all.
    val digest = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    val connection = (URL("$baseUrl/api/mobile/archives/$id/records").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 5000
        readTimeout = 15000
        doOutput = true
        instanceFollowRedirects = false
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/x-ndjson")
        setRequestProperty("Content-Encoding", "gzip")
        setRequestProperty("X-Archive-First-Seq", first.toString())
        setRequestProperty("X-Archive-Digest", digest)
    }
    try {
        connection.outputStream.use { it.write(compressed) }
        val status = connection.responseCode
        if (status !in 200..299) throw ApiException(status, "Архив ожидает отправки ($status)")
        json.decodeFromString<ArchiveReceipt>(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}

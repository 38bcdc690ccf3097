/*
 * Declares archive calls for registering with an upload token, uploading a batch from a starting
 * sequence number, and completing with a record count and digest.
 */
package ru.galritro.driver.data

interface ArchiveTransport {
    suspend fun registerArchive(baseUrl: String, token: String, id: String, uploadToken: String): ArchiveReceipt
    suspend fun uploadArchive(baseUrl: String, token: String, id: String, first: Int, data: ByteArray): ArchiveReceipt
    suspend fun completeArchive(baseUrl: String, token: String, id: String, count: Int, digest: String): OkResponse
}

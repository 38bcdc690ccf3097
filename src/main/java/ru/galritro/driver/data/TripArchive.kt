package ru.galritro.driver.data

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** On-device acknowledged archive. Exactly local records 1..nextSeq-1 have durable server receipts. */
internal class TripArchive(private val directory: File, private val json: Json) {
    init { directory.mkdirs() }
    private var activeId: String? = null

    @Synchronized
    fun start(baseUrl: String, session: DriverSession, sessionToken: String = "") {
        pruneConfirmed(); val tripId = session.tripId ?: return
        val normalized = baseUrl.trimEnd(*charArrayOf())
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(sessionToken.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
        val state = states().firstOrNull { it.baseUrl == normalized && it.sessionFingerprint == fingerprint && it.orgId == session.orgId && it.driverId == session.driverId && it.tripId == tripId }
            ?: TripArchiveState(UUID.randomUUID().toString(), normalized, session.orgId, session.driverId, tripId, UUID.randomUUID().toString() + UUID.randomUUID(), sessionFingerprint = fingerprint)
        save(state); activeId = state.id; repairTail(state.id)
    }
    @Synchronized fun append(type: String, payload: JsonElement, occurredAt: String = Instant.now().toString()) {
        val id = activeId ?: return; if (load(id).sealed) return
        val line = json.encodeToString(JsonObject.serializer(), buildJsonObject { put("type", type); put("", occurredAt); put("payload", payload) }) + "\n"
        val bytes = line.toByteArray(Charsets.UTF_8); if (dataFile(id).length() + bytes.size > MAX_BYTES) error("Архив достиг лимита; уже записанные данные сохранены")
        FileOutputStream(dataFile(id), true).use { it.write(bytes); it.fd.sync() }
    }
    @Synchronized fun seal() { activeId?.let { save(load(it).copy(sealed = true)) } }
    @Synchronized fun detach() { seal(); activeId = null }
    @Synchronized fun hasPending(): Boolean = runCatching { states().any { it.completedAt == null } }.getOrDefault(true)
    @Synchronized fun activeRegistered(): Boolean = runCatching { activeId?.let { load(it).registered } ?: true }.getOrDefault(false)
    @Synchronized fun snapshot(): List<TripArchiveState> = states()

    suspend fun registerActive(transport: ArchiveTransport, session: DriverSession?, primaryToken: String?, baseUrl: String): Boolean {
        val current = try { synchronized(this) { activeId?.let { load(it) } } } catch (_: Exception) { return false } ?: return true
        if (current.registered) return true; if (primaryToken == null || current.baseUrl != baseUrl.trimEnd(*charArrayOf())) return false
        if (session == null || session.tripId != current.tripId || session.orgId != current.orgId || session.driverId != current.driverId) return false
        return try {
            val receipt = transport.registerArchive(current.baseUrl, primaryToken, current.id, current.uploadToken)
                .also { check(it.ok && it.next_seq >= 1) }
            update(current.id) { it.copy(registered = true, nextSeq = receipt.next_seq) }; true
        } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
    }

    suspend fun sync(transport: ArchiveTransport, session: DriverSession?, primaryToken: String?, baseUrl: String, maxBatches: Int = 20): Boolean {
        val pending = try { synchronized(this) { pruneConfirmed(); states().filter { it.completedAt == null } } } catch (_: Exception) { return false }
        var finished = true
        for (initial in pending) {
            var state = initial
            // A failure on one archive marks the run unfinished and moves on to the next archive.
            try {
                if (!state.registered) {
                    if (primaryToken == null || state.baseUrl != baseUrl.trimEnd(*charArrayOf()) || session == null || session.tripId != state.tripId || session.orgId != state.orgId || session.driverId != state.driverId) { finished = false; continue }
                    val receipt = transport.registerArchive(state.baseUrl, primaryToken, state.id, state.uploadToken)
                    check(receipt.ok)
                    state = update(state.id) { it.copy(registered = true, nextSeq = receipt.next_seq) }
                }
                repeat(maxBatches) {
                    val lines = batch(state.id, state.nextSeq); if (lines.isEmpty()) return@repeat
                    val receipt = transport.uploadArchive(state.baseUrl, state.uploadToken, state.id, state.nextSeq, (lines.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8))
                    check(receipt.ok && receipt.next_seq == state.nextSeq + lines.size)
                    state = update(state.id) { it.copy(nextSeq = receipt.next_seq) }
                }
                state = synchronized(this) { load(state.id) }
                if (state.sealed && batch(state.id, state.nextSeq).isEmpty()) {
                    val (count, digest) = checksum(state.id); check(state.nextSeq == count + 1)
                    val receipt = transport.completeArchive(state.baseUrl, state.uploadToken, state.id, count, digest); check(receipt.ok)
                    update(state.id) { it.copy(completedAt = Instant.now().toString()) }
                } else if (batch(state.id, state.nextSeq).isNotEmpty()) finished = false
            } catch (error: CancellationException) { throw error } catch (_: Exception) { finished = false }
        }
        return finished
    }

    @Synchronized private fun update(id: String, transform: (TripArchiveState) -> TripArchiveState): TripArchiveState {
        val updated = transform(load(id)); save(updated); return updated
    }
    @Synchronized private fun batch(id: String, first: Int): List<String> {
        require(first >= 1); val file = dataFile(id); if (!file.exists()) return emptyList()
        return file.bufferedReader(Charsets.UTF_8).useLines { it.drop(first - 1).take(100).toList() }
    }
    @Synchronized private fun checksum(id: String): Pair<Int, String> {
        val digest = MessageDigest.getInstance("SHA-256"); var count = 0; val file = dataFile(id)
        if (file.exists()) file.inputStream().use { input ->
            val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read); count += buffer.take(read).count { b -> b.toInt() == 10 } }
        }
        return count to digest.digest().joinToString("") { "".format(it) }
    }
    private fun states(): List<TripArchiveState> = directory.listFiles().orEmpty().filter { it.extension == "state" }
        .map { json.decodeFromString(TripArchiveState.serializer(), it.readText()) }
    private fun load(id: String): TripArchiveState = File(directory, "$id.state").readText()
        .let { json.decodeFromString(TripArchiveState.serializer(), it) }
    private fun dataFile(id: String) = File(directory, "$id.ndjson")
    private fun save(state: TripArchiveState) {
        val finalFile = File(directory, "${state.id}.state"); val temp = File(directory, "${state.id}.tmp")
        FileOutputStream(temp).use { it.write(json.encodeToString(TripArchiveState.serializer(), state).toByteArray(Charsets.UTF_8)); it.fd.sync() }
        Files.move(temp.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
    private fun repairTail(id: String) {
        val file = dataFile(id); if (!file.exists()) return
        RandomAccessFile(file, "").use { random ->
            var end = random.length(); while (end > 0) { random.seek(end - 1); if (random.readByte().toInt() == 10) break; end-- }
            if (end != random.length()) { random.setLength(end); random.fd.sync() }
        }
    }
    private fun pruneConfirmed() {
        val cutoff = Instant.now().minusSeconds(604_800L)
        for (state in states()) {
            val completed = state.completedAt?.let { Instant.parse(it) } ?: continue
            if (!completed.isBefore(cutoff) || state.id == activeId) continue
            val data = dataFile(state.id)
            if (!data.exists() || data.delete()) File(directory, "${state.id}.state").delete()
        }
    }
    companion object { private const val MAX_BYTES = 256L * 1024 * 1024 }
}

/*
 * Declares three archive calls. registerArchive takes the driver id and file name, uploadArchive
 * sends one numbered byte part, and completeArchive gives the part total and a SHA-256 string,
 * each taking a zq and returning Object.
 */
package ru.galritro.driver.data;

import unnamed.zq;

public interface ArchiveTransport {
	Object registerArchive(
			String baseUrl,
			String driverId,
			String sessionId,
			String fileName,
			zq $completion
	);

	Object uploadArchive(
			String baseUrl,
			String sessionId,
			String archiveId,
			int partNumber,
			byte[] bytes,
			zq $completion
	);

	Object completeArchive(
			String baseUrl,
			String sessionId,
			String archiveId,
			int totalParts,
			String sha256,
			zq $completion
	);
}

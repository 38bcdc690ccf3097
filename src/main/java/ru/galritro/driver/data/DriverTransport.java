/*
 * Declares four calls: sync of a list of events, session deactivation, a health check needing only
 * baseUrl, and submitFallback for one event with its session, driver id and fallback
 * configuration.
 */
package ru.galritro.driver.data;

import java.util.List;

import unnamed.zq;

public interface DriverTransport {
	Object sync(
			String baseUrl,
			String sessionId,
			List<DriverEvent> events,
			zq $completion
	);

	Object deactivate(
			String baseUrl,
			String sessionId,
			zq $completion
	);

	Object health(
			String baseUrl,
			zq $completion
	);

	Object submitFallback(
			DriverEvent event,
			DriverSession session,
			String driverId,
			MobileFallbackConfiguration fallback,
			zq $completion
	);
}

package ai.garrovio.backend.repositories.datasource.filelinks

/**
 * Request timeout, ms.
 */
private const val REQUEST_TIMEOUT_MS = 360_000L

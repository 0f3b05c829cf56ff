/*
 * Shared resolve table with no fields, so every lookup returns null.
 */
package ai.garrovio.backend.db.common

val emptyResolveTable = ResolveTable(emptyMap(), emptyMap())

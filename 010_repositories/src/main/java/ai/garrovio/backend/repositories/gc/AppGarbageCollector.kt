/*
 * Entry point for one application-wide garbage collection pass, suspending until it finishes.
 */
package ai.garrovio.backend.repositories.gc

interface AppGarbageCollector {
    suspend fun collectGarbage()
}

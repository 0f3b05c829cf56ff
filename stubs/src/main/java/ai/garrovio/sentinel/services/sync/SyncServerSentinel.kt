// Stands in for the part of the sync server client that decides whether the remote sync server is used:
// it is used only when a sync server URL is configured; otherwise the local repositories serve.
package ai.garrovio.sentinel.services.sync

import java.util.concurrent.atomic.AtomicBoolean

/** Whether a user is signed in, so that requests to the sync server carry their token. */
val userIsAuthorizedCheck = AtomicBoolean(false)

private val agent = AtomicBoolean(false)

/** Whether this process is a job run agent, which reaches the sync server with its API key and no user. */
fun isAgent(): AtomicBoolean = agent

/** Tells whether the repositories go to the remote sync server at [syncServerUrl] or stay local. */
class SyncServerSentinel(private val syncServerUrl: () -> String) {

    /** Whether a sync server is configured at all. */
    fun isSyncServerAvailable(): Boolean = syncServerUrl().isNotBlank()

    /** Whether requests go to the sync server now: it is configured and a user (or an agent) may call it. */
    fun isSyncServerActive(): Boolean =
        isSyncServerAvailable() && (userIsAuthorizedCheck.get() || agent.get())
}

/*
 * Each invoke formats serviceName and duration into a timing message, rendering the Duration
 * through its own toString.
 */
package ai.garrovio.backend.dimodules

import kotlin.time.Duration

class AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x3(
    private val duration: Duration,
    private val serviceName: String,
) : () -> Any {
    override fun invoke(): Any = "Ping $serviceName server took: $duration"
}

/*
 * Wraps each HTTP call handled by Ktor in a Sentry transaction and logs failed calls. CallSetup
 * starts a transaction named after the request path and stores it in the call attributes.
 * ResponseSent finishes that transaction, and CallFailed marks it with the error. The attribute
 * key is the only state the three hooks share, and it ties them to the same transaction for each
 * call.
 */
package ai.garrovio.backend.server.common

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.hooks.CallSetup
import io.ktor.server.application.hooks.ResponseSent
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.uri
import io.ktor.util.AttributeKey
import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SpanStatus

import java.util.concurrent.CancellationException

private val logger: KLogger = KotlinLogging.logger { }

val SentryPlugin = createApplicationPlugin("SentryPlugin") {
    val transactionKey = AttributeKey<ITransaction>("SentryTransaction")

    on(CallSetup) { call ->
        val transaction = Sentry.startTransaction("HTTP CALL", call.request.path())
        call.attributes.put(transactionKey, transaction)
    }

    on(ResponseSent) { call ->
        call.attributes.getOrNull(transactionKey)?.finish()
    }

    on(CallFailed) { call, cause ->
        if (cause is UnsupportedOperationException && cause.message?.contains("Headers can no longer be set") == true) {
            logger.warn { cause.message }
        } else {
            when (cause) {
                is CancellationException -> logger.warn(cause) { "Error in http call application handler: ${call.request.httpMethod.value} ${call.request.uri}" }
                else -> logger.error(cause) { "Error in http call application handler: ${call.request.httpMethod.value} ${call.request.uri}" }
            }
        }
        // Indexed access would throw if no transaction was stored, so presence is checked first.
        if (call.attributes.contains(transactionKey)) {
            call.attributes[transactionKey].apply {
                // The transaction is only tagged here. Only the ResponseSent hook calls finish.
                throwable = cause
                status = SpanStatus.INTERNAL_ERROR
            }
        }
    }
}

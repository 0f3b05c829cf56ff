// Stands in for the paygate billing server's token statistics: the usage of the stand-in account.
package ai.garrovio.paygate.client.statistics

import ai.garrovio.paygate.client.PaygateAccount
import ai.garrovio.types.paygate.payments.PaymentTokenUsage
import ai.garrovio.types.paygate.payments.TokenUsage

class PaygateTokenStatisticsClient(private val account: PaygateAccount) {

    suspend fun usageRequest(requestId: String): PaymentTokenUsage =
        PaymentTokenUsage(ai = account.aiUsage, elt = account.eltUsage)

    suspend fun enrichmentUsageRequest(requestId: String): TokenUsage = account.enrichmentUsage
}

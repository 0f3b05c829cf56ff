// Stands in for the DI module of the paygate billing server client.
package ai.garrovio.paygate.client

import ai.garrovio.paygate.client.payments.PaygatePaymentInfoClient
import ai.garrovio.paygate.client.statistics.PaygateTokenStatisticsClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val paygateClientModule = DI.Module("paygateClientModule") {
    bind<PaygateAccount>() with singleton { PaygateAccount() }
    bind<PaygateTokenStatisticsClient>() with singleton { PaygateTokenStatisticsClient(instance()) }
    bind<PaygatePaymentInfoClient>() with singleton { PaygatePaymentInfoClient(instance()) }
}

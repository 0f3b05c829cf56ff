// Stands in for the DI module of the Fivetran client, used when Fivetran credentials are set.
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.fivetran.FivetranClient
import ai.garrovio.cloud.services.elt.fivetran.FivetranConnectorSource
import ai.garrovio.cloud.services.elt.fivetran.FivetranELTManager
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val eltModule = DI.Module("eltModule") {
    bind<FivetranClient>() with singleton { FivetranClient(instance()) }
    bind<ExternalELTManager>() with singleton { FivetranELTManager(instance()) }
    bind<ExternalELTConnectorSource>() with singleton { FivetranConnectorSource(instance()) }
}

package ai.garrovio.backend.dimodules

import ai.garrovio.cloud.services.elt.eltModule
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.paygate.client.elt.paidELTModule

import org.kodein.di.DI

fun appELTModule(
    fivetranClientConfig: FivetranClientConfig,
): DI.Module = DI.Module(
    name = "AppELTModule",
) {
    // Without a Fivetran configuration the paid ELT module is used instead
    if (fivetranClientConfig.isEmpty()) {
        import(
            paidELTModule,
        )
    } else {
        import(
            eltModule,
        )
    }
}

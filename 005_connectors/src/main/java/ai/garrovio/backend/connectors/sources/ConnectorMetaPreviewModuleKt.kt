/*
 * Builds the DI wiring for connector meta previews: a tagged set collects a local provider and the
 * external ELT connector source, then a singleton manager receives them keyed by source type,
 * minus Fivetran when disabled.
 */
package ai.garrovio.backend.connectors.sources

import ai.garrovio.backend.connectors.provider.ConnectorMetaPreviewManager
import ai.garrovio.backend.connectors.sources.local.LocalConnectorMetaPreviewProvider
import ai.garrovio.cloud.services.elt.ExternalELTConnectorSource
import ai.garrovio.cloud.services.elt.preview.ConnectorMetaPreviewSourceProvider
import ai.garrovio.sentinel.services.connectors.ConnectorSentinel
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Module for building instances that support [ConnectorMetaPreviewSourceProvider] implementations.
 */
val connectorMetaPreviewModule = DI.Module("connectorMetaPreviewModule") {
    bindConnectors()

    bind<ConnectorMetaPreviewManager>() with singleton {
        val connectorSentinel: ConnectorSentinel = instance()
        // The tag must match the one passed to bindSet below, or this set lookup won't find the
        // providers.
        val sources = instance<Set<ConnectorMetaPreviewSourceProvider>>(tag = connectorMetaPreviewSourcesTag)

        // If two providers report the same sourceType, associateBy keeps the last one; the map is
        // mutable so an entry can be removed.
        val metaPreviewProviders = sources.associateBy { it.sourceType }.toMutableMap()

        if (!connectorSentinel.isFivetranEnabled()){
            // Fivetran previews are only offered when the sentinel enables them
            metaPreviewProviders.remove(MetaPreviewSourceType.FIVETRAN)
        }

        ConnectorMetaPreviewManager(metaPreviewProviders)
    }
}

/**
 * This is the shared tag for the provider set binding and its lookup.
 */
const val connectorMetaPreviewSourcesTag = "connectorMetaPreviewSources"

private fun DI.Builder.bindConnectors() = bindSet<ConnectorMetaPreviewSourceProvider>(
    connectorMetaPreviewSourcesTag
) {
    add {
        singleton {
            LocalConnectorMetaPreviewProvider()
        }
    }
    add {
        singleton {
            // This delegate resolves lazily, on the next line's read, when the singleton is first
            // built.
            val eltConnectorSource: ExternalELTConnectorSource by di.instance()
            eltConnectorSource
        }
    }
}

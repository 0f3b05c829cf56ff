/*
 * Gives Kodein a runtime type token for ConnectorProvider by subclassing TypeReference with that
 * type argument, with file-wide visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.connectors.provider.ConnectorProvider

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedInstanceDefaultClosure0x3x1 : TypeReference<ConnectorProvider>()

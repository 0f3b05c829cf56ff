/*
 * Captures ConnectorConfig as a runtime type token that Kodein reads from this class's generic
 * supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.db.common.connectors.ConnectorConfig

import org.kodein.type.TypeReference

class EnvModuleEnvModuleLambdaInlinedBindDefaultClosure0x6 : TypeReference<ConnectorConfig>()

/*
 * Captures ConnectorMeta as a runtime type token that Kodein reads from this class's generic
 * supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.types.connectors.ConnectorMeta

import org.kodein.type.TypeReference

class EnvModuleEnvModuleLambdaInlinedSingletonDefaultClosure0x10 : TypeReference<ConnectorMeta>()

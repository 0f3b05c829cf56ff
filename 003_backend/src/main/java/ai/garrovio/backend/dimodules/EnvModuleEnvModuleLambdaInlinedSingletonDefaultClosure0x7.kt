/*
 * Captures FivetranClientConfig as a runtime type token that Kodein reads from this class's
 * generic supertype argument.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig

import org.kodein.type.TypeReference

class EnvModuleEnvModuleLambdaInlinedSingletonDefaultClosure0x7 : TypeReference<FivetranClientConfig>()

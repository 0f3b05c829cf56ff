/*
 * Captures ExternalELTConnectorManager as a runtime type token; the file-level suppression lets
 * this public class extend TypeReference.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.connectors.provider.ExternalELTConnectorManager

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x7x3 : TypeReference<ExternalELTConnectorManager>()

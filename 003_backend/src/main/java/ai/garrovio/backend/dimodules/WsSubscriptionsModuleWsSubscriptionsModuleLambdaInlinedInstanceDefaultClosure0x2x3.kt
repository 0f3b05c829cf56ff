/*
 * Captures the Cbor type as a runtime-readable generic through a Kodein TypeReference subclass.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import kotlinx.serialization.cbor.Cbor
import org.kodein.type.TypeReference

class WsSubscriptionsModuleWsSubscriptionsModuleLambdaInlinedInstanceDefaultClosure0x2x3 : TypeReference<Cbor>()

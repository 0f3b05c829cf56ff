/*
 * Subclasses Kodein's TypeReference so the kotlinx.serialization ProtoBuf type argument survives
 * erasure and Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import kotlinx.serialization.protobuf.ProtoBuf

import org.kodein.type.TypeReference

class AppDataProviderModuleCreateSyncServerHttpClientLambdaInlinedInstanceDefaultClosure1x4x3 : TypeReference<ProtoBuf>()

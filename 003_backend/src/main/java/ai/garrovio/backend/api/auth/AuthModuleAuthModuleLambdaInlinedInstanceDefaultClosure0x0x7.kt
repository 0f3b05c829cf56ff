package ai.garrovio.backend.api.auth

import ai.garrovio.sentinel.source.AppRemoteConfigSource

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x7 : TypeReference<AppRemoteConfigSource>()

/*
 * Extends TypeReference so Kodein can read BackendConfigProvider from the generic superclass at
 * runtime, with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.config.BackendConfigProvider

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRemoteRepositoriesConfigurationLambdaInlinedInstanceDefaultClosure0x1 : TypeReference<BackendConfigProvider>()

/*
 * Kodein type token recording CoroutineScope, which lets the DI container match bindings or
 * requests by that type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import kotlinx.coroutines.CoroutineScope

import org.kodein.type.TypeReference

class JobRunScopedDIScopedJobRunLifetimeInlinedSingletonDefaultClosure3: TypeReference<CoroutineScope>()

/*
 * Kodein type token recording LifetimeDefinition, so the container can match bindings of that
 * exact type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.tools.lifetime.LifetimeDefinition

import org.kodein.type.TypeReference

class JobRunScopedDIScopedJobRunLifetimeInlinedSingletonDefaultClosure: TypeReference<LifetimeDefinition>()

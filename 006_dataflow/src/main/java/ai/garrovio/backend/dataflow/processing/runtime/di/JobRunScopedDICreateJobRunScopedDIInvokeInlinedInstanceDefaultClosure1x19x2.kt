/*
 * Declares a Kodein TypeReference for FlowSettings, so a generic lookup keeps that exact type at
 * runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.types.graph.settings.flow.FlowSettings
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x19x2 : TypeReference<FlowSettings>()

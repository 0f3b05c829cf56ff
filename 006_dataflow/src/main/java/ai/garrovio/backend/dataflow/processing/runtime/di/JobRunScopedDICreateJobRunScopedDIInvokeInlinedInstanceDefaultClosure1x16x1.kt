@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.tools.lifetime.Lifetime
import org.kodein.type.TypeReference

/** Captures the generic type [Lifetime] for an instance lookup. */
class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x16x1 : TypeReference<Lifetime>()

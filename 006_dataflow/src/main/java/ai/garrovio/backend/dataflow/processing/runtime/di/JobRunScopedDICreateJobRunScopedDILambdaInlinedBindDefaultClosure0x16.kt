/*
 * Subclasses Kodein's TypeReference with RuntimeTableLoader, keeping that type argument available
 * at runtime despite generic erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTableLoader
import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDILambdaInlinedBindDefaultClosure0x16 : TypeReference<RuntimeTableLoader>()

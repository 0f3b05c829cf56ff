/*
 * Captures the full type DesignRunCompilationManager as a Kodein TypeReference subclass, so the
 * type survives erasure when bindings are looked up.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDILambdaInlinedBindDefaultClosure0x4 : TypeReference<DesignRunCompilationManager>()

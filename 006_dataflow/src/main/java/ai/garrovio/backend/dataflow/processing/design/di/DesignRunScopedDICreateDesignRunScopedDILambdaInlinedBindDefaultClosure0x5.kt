/*
 * Captures DesignRunUpdateManager as a Kodein TypeReference subclass, keeping the exact type
 * available at runtime for binding lookup.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDILambdaInlinedBindDefaultClosure0x5 : TypeReference<DesignRunUpdateManager>()

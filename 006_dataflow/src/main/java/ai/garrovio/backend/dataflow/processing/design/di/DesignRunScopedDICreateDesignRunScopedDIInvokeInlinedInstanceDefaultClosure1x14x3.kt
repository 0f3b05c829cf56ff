/*
 * Records the full type DesignRunTableManager as a Kodein TypeReference for lookups at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import org.kodein.type.TypeReference

/**
 * Subclassing keeps the type argument readable by reflection.
 */
class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x14x3 : TypeReference<DesignRunTableManager>()

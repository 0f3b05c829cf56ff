/*
 * Captures DriveItemManager as a Kodein TypeReference, whose subclassing keeps the full generic
 * type available at runtime for binding lookups.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import org.kodein.type.TypeReference

public class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x8x9 : TypeReference<DriveItemManager>()

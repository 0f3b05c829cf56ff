/*
 * Kodein TypeReference subclass that keeps Lifetime as its type argument, for binding or lookup by
 * type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.tools.lifetime.Lifetime

import org.kodein.type.TypeReference

class DesignRunScopedDICreateDesignRunScopedDIInvokeInlinedInstanceDefaultClosure1x7x1 : TypeReference<Lifetime>()

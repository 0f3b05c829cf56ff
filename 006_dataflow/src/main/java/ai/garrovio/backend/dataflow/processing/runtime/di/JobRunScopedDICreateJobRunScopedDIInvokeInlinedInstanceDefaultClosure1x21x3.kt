/*
 * A Kodein TypeReference subclass naming SuspendDatabaseMetaFetcher, so bindings of that type can
 * be looked up by reflected type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher

import org.kodein.type.TypeReference

class JobRunScopedDICreateJobRunScopedDIInvokeInlinedInstanceDefaultClosure1x21x3 : TypeReference<SuspendDatabaseMetaFetcher>()

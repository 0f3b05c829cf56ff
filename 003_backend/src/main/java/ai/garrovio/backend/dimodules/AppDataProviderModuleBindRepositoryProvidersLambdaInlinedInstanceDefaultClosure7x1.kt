/*
 * Subclasses Kodein's TypeReference so the FileParserLocal type argument survives erasure and
 * Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure7x1 : TypeReference<FileParserLocal>()

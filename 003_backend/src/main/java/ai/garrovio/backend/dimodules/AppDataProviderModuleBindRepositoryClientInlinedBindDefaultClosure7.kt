/*
 * Gives Kodein a runtime type token for FileParserClient by subclassing TypeReference, with two
 * visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure7 : TypeReference<FileParserClient>()

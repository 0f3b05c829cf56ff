/*
 * Gives Kodein a TypeReference to FileContentRegistry; the subclass's declared supertype keeps
 * that type readable at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedBindDefaultClosure0x3 : TypeReference<FileContentRegistry>()

/*
 * Gives Kodein a TypeReference to FileLinksRepository, captured through this subclass's supertype
 * so it survives erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedInstanceDefaultClosure0x4x1 : TypeReference<FileLinksRepository>()

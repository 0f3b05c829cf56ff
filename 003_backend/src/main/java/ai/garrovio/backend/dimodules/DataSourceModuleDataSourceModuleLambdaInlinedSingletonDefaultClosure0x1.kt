/*
 * Gives Kodein a TypeReference to CsvFileDataImageTypeDescriptor, a concrete descriptor type
 * captured through this subclass's supertype so it survives erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.dataSources.csv.descriptor.CsvFileDataImageTypeDescriptor
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedSingletonDefaultClosure0x1 : TypeReference<CsvFileDataImageTypeDescriptor>()

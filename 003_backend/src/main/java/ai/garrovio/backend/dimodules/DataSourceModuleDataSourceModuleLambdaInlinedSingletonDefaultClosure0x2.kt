/*
 * Gives Kodein a TypeReference to XlsFileDataImageTypeDescriptor; as with the CSV descriptor, the
 * subclass keeps the type available at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedSingletonDefaultClosure0x2 : TypeReference<XlsFileDataImageTypeDescriptor>()

/*
 * Gives Kodein a TypeReference to DatasetSettingsManager, whose type is kept in this subclass's
 * generic supertype for runtime use.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedInstanceDefaultClosure0x4x4 : TypeReference<DatasetSettingsManager>()

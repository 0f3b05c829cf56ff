/*
 * Gives Kodein a TypeReference to ShareManager; the subclass's declared supertype keeps the type
 * readable at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.share.ShareManager
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedInstanceDefaultClosure0x4x5 : TypeReference<ShareManager>()

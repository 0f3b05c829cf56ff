/*
 * Gives Kodein a TypeReference to FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>, so
 * this full generic type can be named when resolving dependencies.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.file.LocalFileOptions
import org.kodein.type.TypeReference

/**
 * Subclassing records the type arguments, including the in-projection, in the supertype, where
 * they stay readable at runtime despite erasure.
 */
class DataSourceModuleDataSourceModuleLambdaInlinedAllInstancesDefaultClosure0x2x1 :
	TypeReference<FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>>()

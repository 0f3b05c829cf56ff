/*
 * Groups a file data image with row and batch limits, a draft flag and a nullable sampling seed.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.core.graph.dataimage.FileDataImage
import kotlinx.serialization.Serializable

/**
 * Each property type, FileDataImage included, needs its own serializer for this to compile.
 */
@Serializable
data class ChunkedFlowDTO(
    val fileDataImage: FileDataImage,
    val rowsToReadCount: Long,
    val maximumBatchSize: Int,
    val isDraft: Boolean,
    val samplingSeed: Int?
)

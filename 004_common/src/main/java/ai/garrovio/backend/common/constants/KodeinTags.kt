/*
 * String constants for path tags; each value equals its constant's name without the Tag suffix.
 */
package ai.garrovio.backend.common.constants

const val dbPathTag = "dbPath"
const val udfsPathTag = "udfsPath"
const val defaultPromptsPathTag = "defaultPromptsPath"
const val exportPathTag = "exportPath"
const val outputPathTag = "outputPath"

/*
 * Names the example enrichment data's files and folders; each file name shares one extension
 * constant.
 */
package ai.garrovio.backend.exampleData.enrichment

public const val fileExtension: String = "yml"

/**
 * Changing fileExtension renames this file and every other name built from it.
 */
public const val enrichmentProvidersListFileName: String = "EnrichmentProviderList.$fileExtension"

public const val queryListFileName: String = "QueryList.$fileExtension"

public const val outputAttributesFileName: String = "OutputAttributes.$fileExtension"

public const val utilsFolder: String = "utils"

public const val possibleValuesFolder: String = "possibleValues"

public const val creditsFileName: String = "credits.$fileExtension"

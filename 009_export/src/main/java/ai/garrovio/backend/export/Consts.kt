/*
 * Defines a CSV file format, with a header, that mirrors GarrovioCSVPrinter's writer config for
 * quote, line separator, delimiter and escape.
 */
package ai.garrovio.backend.export

import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.types.api.sources.AutoOrUserProperty

private val csvFormat = GarrovioCSVPrinter.csvWriterConfig

/**
 * Each value is wrapped as user-set rather than auto-detected.
 */
val csvFileFormat = CsvFileFormat(
    hasHeader = true,
    quote = AutoOrUserProperty.user(csvFormat.quoteCharacter.toString()),
    lineSeparator = AutoOrUserProperty.user(csvFormat.lineSeparator),
    delimiter = AutoOrUserProperty.user(csvFormat.delimiter.toString()),
    quoteEscape = AutoOrUserProperty.user(csvFormat.escapeCharacter.toString()),
    encoding = AutoOrUserProperty.userDefaultEncoding,
)

/*
 * Loads rows from file data images either into in-memory TableData previews or into a database
 * table through batched inserts. The preview path reads chunked rows from DataImageManager or a
 * DataSourceImporter and appends them to a TableDataBuilder, cutting each row to the builder's
 * column count. The database path runs in a fixed order: type inference, physical schema, sample
 * and batch sizing, table creation, then a transaction that streams chunks into a
 * BatchInsertStatement. Per-column values are either parsed in Kotlin or left as text for a SQL
 * conversion function, depending on the column type.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.BooleanColumnType
import ai.garrovio.backend.db.common.sqlBuilder.ByteColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DoubleColumnType
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.FloatColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IntegerColumnType
import ai.garrovio.backend.db.common.sqlBuilder.LongColumnType
import ai.garrovio.backend.db.common.sqlBuilder.ShortColumnType
import ai.garrovio.backend.db.common.sqlBuilder.StringColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.BatchInsertStatement
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.backend.repositories.schema.buildPhysicalSchema
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.FieldInfoBuilder
import ai.garrovio.core.graph.introspection.field.FieldModificationStatus
import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.core.graph.introspection.tools.FormattingUtils
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.SamplingKind
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no mutable state of its own; the connector provider supplies the design-time database and
 * the image manager supplies data images, chunked row flows and target tables.
 */
class DataImporter(
	private val connectorProvider: ConnectorProvider,
	private val dataImageManager: DataImageManager,
) {
	/**
	 * Returns the value to bind for one cell: boolean and numeric columns are parsed here,
	 * yielding null when parsing fails. For numeric columns, fieldFormat must be the name of a
	 * DecimalSeparator constant, otherwise valueOf throws IllegalArgumentException.
	 */
	private fun typedValueToInsert(
		statement: BatchInsertStatement,
		col: Column,
		value: String,
		converter: FunctionImplBase,
		flowSettings: FlowSettings,
		fieldFormat: String
	): Any? {
		return when (col.columnType) {
			is BooleanColumnType -> BooleanConstants.parseBooleanOrNull(value)
			is StringColumnType -> value.takeIf { FormattingUtils.isNotGarrovioNull(it) }
			is LongColumnType -> FormattingUtils.toGarrovioLongOrNull(value, DecimalSeparator.valueOf(fieldFormat))
			is IntegerColumnType, is ShortColumnType, is ByteColumnType -> FormattingUtils.toGarrovioIntOrNull(value, DecimalSeparator.valueOf(fieldFormat))
			is FloatColumnType, is DoubleColumnType -> FormattingUtils.toGarrovioDoubleOrNull(value, DecimalSeparator.valueOf(fieldFormat))
			else -> {
				// Other column types: the text value is converted in SQL with the field's conversion function
				statement.setColumnSql(col, textColumnType) { expr ->
					converter.build(
						params = listOf(
							ExpressionWithType(expr, PrimitiveType.default),
							ExpressionWithType(stringLiteral(fieldFormat), PrimitiveType.default),
						),
						flowSettings = flowSettings
					)
				}
				// The raw text is still returned so that the SQL expression registered above can
				// convert it, and Garrovio null markers become SQL NULL.
				value.takeIf { FormattingUtils.isNotGarrovioNull(it) }
			}
		}
	}

	/**
	 * Builds a preview table for a declared file node from the refreshed data image, reading at
	 * most rowsLimit rows and keeping only the first columnsLimit preview fields.
	 */
	suspend fun import(
		node: DeclaredFileSourceNode,
		rowsLimit: Int?,
		columnsLimit: Int?,
		batchSize: Int = MINIMUM_BATCH_SIZE,
	): TableData {
		val dataImage = dataImageManager
			.updatedFileDataImage(node.dataImage, nodeIsDraft = false, isDesignTime = false)
			.second
		logger.debug { "Import file data from ${dataImage.name}" }
		val schemaRowsCount = dataImage.schema.rowsCount
		// A null limit falls back to Int.MAX_VALUE, so the schema row count wins; for example, 500
		// schema rows with limit 100 gives 100 rows, and with no limit gives 500.
		val rowCount = minOf(schemaRowsCount, rowsLimit?.toLong() ?: Int.MAX_VALUE.toLong())

		val tableDataBuilder = TableDataBuilder(
			null,
			node.id,
			schemaRowsCount.toInt(),
			node.previewFields.let { fields -> if (columnsLimit == null) fields else fields.take(columnsLimit) },
			rowCount.toInt()
		)
		dataImageManager
			.getChunkedFlow(
				fileDataImage = dataImage,
				rowsToReadCount = rowCount,
				maximumBatchSize = batchSize,
				isDraft = false,
				samplingSeed = null
			).collect { rows -> rows.data.forEach { appendFileContentRow(tableDataBuilder, it) } }

		return tableDataBuilder.build()
	}

	/**
	 * Reads rows from index 0 up to the smaller of the importer's row count and rowsLimit, then
	 * closes the importer, so it cannot be read again after this call.
	 */
	fun getLocalTable(
		importer: DataSourceImporter,
		tableDataBuilder: TableDataBuilder,
		rowsLimit: Int?,
	): TableData {
		val rowCount = rowsLimit?.let { minOf(importer.rowCount, rowsLimit) }
			?: importer.rowCount
		val rows = importer.rows(0, rowCount)
		tableDataBuilder.sampleSizeHint = rows.size
		rows.forEach {
			appendFileContentRow(tableDataBuilder, it)
		}
		importer.close()
		return tableDataBuilder.build()
	}

	/**
	 * Values beyond the builder's columnSize are dropped, so a row that is wider than the preview
	 * fields still lines up with the columns.
	 */
	private fun appendFileContentRow(
		tableDataBuilder: TableDataBuilder,
		fileContentRow: FileContentRow
	) = tableDataBuilder.appendRow(
		rowIndex = fileContentRow.rowId,
		escapeCheckDataTypes = false,
		values = fileContentRow.values.take(tableDataBuilder.columnSize),
	)

	/**
	 * Materialises a file data image into a design-time database table, doing nothing more when a
	 * matching table already exists and passes dataSourceTableIsOk.
	 */
	suspend fun import(
		originalFileDataImage: FileDataImage,
		flowSettings: FlowSettings,
		nodeIsDraft: Boolean,
		isDesignTime: Boolean,
		permissions: Permissions? = null,
		existingTransaction: Transaction? = null,
	) {
		val connector = connectorProvider.designTimeDB

		// Inference runs first because both the physical schema and the conversion functions are
		// derived from the inferred field types.
		val fileDataImage =dataImageManager.typeInferenceIfNeeded(originalFileDataImage)

		// Create table for storing data
		val physicalTableSchema = fileDataImage.schema.fields.mapIndexed { idx, f ->
			FieldInfoBuilder.fromFieldDeclaration(idx, f, FieldModificationStatus.Unaltered)
		}.let { buildPhysicalSchema(it, addMeta = false) }

		val (batchSize, elementsToRead) = calculateSampleSize(
			nodeIsDraft = nodeIsDraft,
			headerRow = fileDataImage.fileFormat.headerRow,
			sampleSettings = flowSettings.sample(),
			isDesignTime = isDesignTime
		)

		val db = connector.db
		// The table hash is given elementsToRead, so it changes whenever the computed read count
		// changes; only non-embedded databases request an unlogged or transient table.
		val createdTable = dataImageManager.createTableForFileDataImage(
			fileDataImage.id,
			fileDataImage.generateTableHash(elementsToRead),
			physicalTableSchema,
			db,
			TableCreationConfig(
				unloggedOrTransient = !db.isEmbedded,
				permissions = permissions,
			),
			isDesignTime,
		)

		if (createdTable.tableAlreadyExists &&
			dataImageManager.dataSourceTableIsOk(db.isEmbedded, fileDataImage.id, isDesignTime)
		) {
			logger.info { "File data from ${fileDataImage.name} into ${createdTable.table.tablePath} already imported" }
			return
		}

		importData(
			fileDataImage = fileDataImage,
			table = createdTable.table,
			connector = connector,
			flowSettings = flowSettings,
			elementsToRead = elementsToRead,
			batchSize = batchSize,
			nodeIsDraft = nodeIsDraft,
			physicalTableSchema = physicalTableSchema,
			existingTransaction = existingTransaction
		)
	}

	/**
	 * Prepares per-field formats, conversion functions and the sampling seed, then streams rows
	 * into the table, either inside the caller's transaction or inside a new one.
	 */
	private suspend fun importData(
		fileDataImage: FileDataImage,
		table: Table,
		connector: Connector,
		flowSettings: FlowSettings,
		elementsToRead: Long,
		batchSize: Int,
		nodeIsDraft: Boolean,
		physicalTableSchema: PhysicalTableSchema,
		existingTransaction: Transaction? = null,
	) {
		logger.debug { "Import file data from ${fileDataImage.name} into ${table.tablePath}" }

		val schema = fileDataImage.schema
		// Keys are the zero-based positions of the file fields, which insertRow looks up as i - 1;
		// a blank format falls back to the type's default format.
		val fields = schema.fields.mapIndexed { index, field ->
			val fieldFormat = field.format.takeIf { it.isNotBlank() } ?: field.type.formatOrDefault()
			val functionImpl =
				connector.expressionCompiler.functionImpls.lookupConversionImpl(field.type)
			index to (fieldFormat to functionImpl)
		}.toMap()

		val samplingSeed = flowSettings.sample().run {
			// A seed is passed only for random sampling; any other sampling kind reads without
			// one.
			if (samplingKind == SamplingKind.Random) samplingSeed else null
		}

		// Caps the read count at the file's row count, so the Long.MAX_VALUE used outside design
		// time becomes the actual number of rows.
		val elementsToReadLog = minOf(elementsToRead, schema.rowsCount)

		val rowsFlow = dataImageManager.getChunkedFlow(
			fileDataImage,
			elementsToReadLog,
			batchSize,
			isDraft = nodeIsDraft,
			samplingSeed = samplingSeed
		)

		logger.info {
			// The plus sign marks files with more rows than the configured local evaluation
			// maximum.
			val rowsPlus = if (fileDataImage.schema.rowsCount > GarrovioConfig.MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES) "+" else ""
			"Start import rows: $elementsToReadLog (batchSize: $batchSize, fileRows: ${fileDataImage.schema.rowsCount}$rowsPlus)"
		}

		if (existingTransaction != null) {
			existingTransaction.insertDataRowsFromFile(
				fileDataImage.fileLink.name,
				elementsToReadLog,
				batchSize,
				fields,
				table,
				getExpectedCols(physicalTableSchema, table),
				flowSettings,
				rowsFlow
			)
		} else {
			transaction(connector.db, "importFileData") {
				insertDataRowsFromFile(
					fileDataImage.fileLink.name,
					elementsToReadLog,
					batchSize,
					fields,
					table,
					getExpectedCols(physicalTableSchema, table),
					flowSettings,
					rowsFlow
				)
			}
		}
	}

	/**
	 * Returns the table columns in schema field order by mapping each physical column name to its
	 * logical name. For example, fields (sys_a to a, sys_b to b) with table columns sys_b and
	 * sys_a give [sys_a, sys_b]; fields that have no matching column are skipped.
	 */
	internal fun getExpectedCols(physicalTableSchema: PhysicalTableSchema, table: Table): List<Column> {
		val physicalToLogical = physicalTableSchema.fields.associate { tableField ->
			tableField.systemName to tableField.name
		}
		val sourceColumnsMap = table.columns.associateBy { physicalToLogical[it.physicalName] }
		val expectedCols = physicalTableSchema.fields.mapNotNull { sourceColumnsMap[it.name] }
		return expectedCols
	}

	suspend fun Transaction.insertDataRowsFromFile(
			fileName: String,
			elementsToReadLog: Long,
			batchSize: Int,
			fields: Map<Int, Pair<String, FunctionImplBase>>,
			tableDef: Table,
			expectedCols: List<Column>,
			flowSettings: FlowSettings,
			rowsFlow: Flow<LoadedRows>
	) {
		val warnThreshold = 100L.toDuration(DurationUnit.MILLISECONDS)
		// Only slow inserts are logged
		val logOnlyWarnings = true
		// Shared with the collector as mutable state, starting at 0.
		val lastRowIndex = AtomicReference<Int?>(0)

		val insertRowCollector: FlowCollector<LoadedRows> = DataImporterInsertDataRowsFromFileClosure3x1(
				lastRowIndex,
				tableDef,
				this,
				this@DataImporter,
				expectedCols,
				fields,
				flowSettings,
				elementsToReadLog,
				batchSize
		)
		// The duration covers collecting the whole flow, so the warning threshold applies to the
		// entire import, not to each batch.
		val (_, duration) = measureTimedValue {
			rowsFlow.collect(insertRowCollector)
		}
		
		if (duration > warnThreshold) {
			logger.warn(DataImporterClosure(duration, fileName))
		} else if (!logOnlyWarnings) {
			logger.debug(DataImporterClosure2(duration, fileName))
		}
	}

	/**
	 * Returns the batch size and the number of elements to read. With a header row and a sample
	 * size of 500, the batch is 501 raised to the 10_000 minimum, and the design-time draft read
	 * count is 501.
	 */
	private fun calculateSampleSize(
		nodeIsDraft: Boolean,
		headerRow: Boolean,
		sampleSettings: SampleSettings,
		isDesignTime: Boolean,
	): Pair<Int, Long> {
		val sampleSize = if (nodeIsDraft) GarrovioConfig.sampling.localFileDesignPreviewSize else GarrovioConfig.sampling.defaultSampleSize
		val batchSize = (if (headerRow) sampleSize + 1 else sampleSize).run { if (this < MINIMUM_BATCH_SIZE) MINIMUM_BATCH_SIZE else this }
		logger.debug { "Sampling Settings: ${sampleSettings.samplingSize}" }
		// Outside design time every row is read; design-time non-draft nodes use the configured
		// samplingSize when it is set.
		val elementsToRead = if (isDesignTime) (if (nodeIsDraft) sampleSize else sampleSettings.samplingSize ?: sampleSize)
			.let { if (headerRow) it + 1L else it.toLong() }
		else Long.MAX_VALUE
		return batchSize to elementsToRead
	}

	/**
	 * Binds one file row: the first expected column receives rowId, and column i receives file
	 * value i - 1 converted by field i - 1. For example, columns [id, a, b] with values ["x"] set
	 * id and a, and leave b unset.
	 */
	internal fun BatchInsertStatement.insertRow(
		expectedCols: List<Column>,
		row: FileContentRow,
		fields: Map<Int, Pair<String, FunctionImplBase>>,
		flowSettings: FlowSettings,
	) {

		expectedCols.forEachIndexed { i, col ->

			fun valueAtIndex(i: Int): String? {
				if (i >= row.values.size) {
					logger.trace { "Value $i is not in the row, skipping" };return null
				} else {
					return row.values[i]
				}
			}
			// [i - 1] is used to access the "actual value" at index i,
			// the first column [0] is dedicated to the [FileContentRow.rowId]
			if (i == 0) {
				this[col] = row.rowId
			} else valueAtIndex(i - 1)?.let { value ->
				val (format, converter) = (fields[i - 1] ?: error("No field found"))
				this[col] = typedValueToInsert(this, col, value, converter, flowSettings, format)
			}
		}
	}

	companion object {
		/**
		 * Used as the default batch size for previews and as the lower bound that
		 * calculateSampleSize applies.
		 */
		private const val MINIMUM_BATCH_SIZE = 10_000

		internal val logger = KotlinLogging.logger {}
	}
}

package ai.garrovio.core.table

import ai.garrovio.core.graph.introspection.field.FieldInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.math.BigDecimal
import java.math.BigInteger

/** A column of a table: its field and its values, one per row. */
@Serializable
data class TableColumn(
    val fieldInfo: FieldInfo,
    @Serializable(with = CellValuesSerializer::class)
    val values: List<Any?>,
) {
    val id: String get() = fieldInfo.id
    val name: String get() = fieldInfo.name

    /** A hash of the values: two columns with the same values have the same hash. */
    val dataHash: Int by lazy { values.hashCode() }

    fun withFieldInfo(fieldInfo: FieldInfo): TableColumn = copy(fieldInfo = fieldInfo)

    /** The column with its values changed by [transform] (taking some rows, reordering them ...). */
    fun copyWithRows(transform: (List<Any?>) -> List<Any?>): TableColumn = copy(values = transform(values))
}

/** Builds the column of [fieldInfo], with room for [rowsCount] values. */
class TableColumnBuilder(private val fieldInfo: FieldInfo, rowsCount: Int = 0) {
    private val values = ArrayList<Any?>(rowsCount)

    fun appendRows(rows: List<Any?>): TableColumnBuilder = apply { values.addAll(rows) }

    fun build(): TableColumn = TableColumn(fieldInfo, values.toList())
}

/** A column encoded once (CBOR bytes of its [TableColumn] without its field), to be sent again as it is. */
@Serializable
data class TableColumnRaw(
    val data: ByteArray,
    val fieldInfo: FieldInfo,
    val dataHash: Int,
    val size: Int,
) {
    fun withFieldInfo(fieldInfo: FieldInfo): TableColumnRaw = copy(fieldInfo = fieldInfo)

    override fun equals(other: Any?): Boolean =
        other is TableColumnRaw && data.contentEquals(other.data) && fieldInfo == other.fieldInfo &&
            dataHash == other.dataHash && size == other.size

    override fun hashCode(): Int = (data.contentHashCode() * 31 + fieldInfo.hashCode()) * 31 + dataHash
}

/** Names the encoded form of a column's values: columns with the same field id and values share it. */
data class TableColumnKeyCache(
    val fieldId: String,
    val dataHash: Int,
    val size: Int,
) {
    constructor(column: TableColumn) : this(column.id, column.dataHash, column.values.size)
}

/** A cell value as it is written: its kind and its text. */
@Serializable
private data class CellValueSurrogate(val kind: Char, val text: String? = null)

/**
 * Writes cell values (numbers, texts, booleans and, as text, anything else such as dates) with their
 * kind, so that any format (JSON, CBOR) reads them back as they were.
 */
object CellValuesSerializer : KSerializer<List<Any?>> {
    private val delegate = ListSerializer(CellValueSurrogate.serializer())

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<Any?>) =
        encoder.encodeSerializableValue(delegate, value.map(::toSurrogate))

    override fun deserialize(decoder: Decoder): List<Any?> =
        decoder.decodeSerializableValue(delegate).map(::fromSurrogate)

    private fun toSurrogate(value: Any?): CellValueSurrogate = when (value) {
        null -> CellValueSurrogate('n')
        is Boolean -> CellValueSurrogate('b', value.toString())
        is Int, is Long, is Short, is Byte, is BigInteger -> CellValueSurrogate('i', value.toString())
        is Double, is Float -> CellValueSurrogate('f', value.toString())
        is BigDecimal -> CellValueSurrogate('d', value.toPlainString())
        is String -> CellValueSurrogate('s', value)
        else -> CellValueSurrogate('o', value.toString())
    }

    private fun fromSurrogate(value: CellValueSurrogate): Any? = when (value.kind) {
        'n' -> null
        'b' -> value.text?.toBoolean()
        'i' -> value.text?.let { it.toLongOrNull() ?: BigInteger(it) }
        'f' -> value.text?.toDouble()
        'd' -> value.text?.let(::BigDecimal)
        else -> value.text
    }
}

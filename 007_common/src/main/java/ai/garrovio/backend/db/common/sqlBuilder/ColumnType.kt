package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.types.graph.expression.FieldType

/**
 * representa el tipo de columna en una tabla de base de datos.
 */
abstract class ColumnType(
    override val type: FieldType,
    override val nullable: Boolean

) : IColumnType {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        return nullable == (other as ColumnType).nullable
    }

    override fun hashCode(): Int = javaClass.hashCode() * 31 + nullable.hashCode()

    /**
     * Setter de la nullability de la propiedad
     */
    protected abstract fun setNullable(newNullable: Boolean): IColumnType

    /**
     * Devuelve una versión de este tipo que admite `null`.
     */
    override fun nullable(): IColumnType = if (nullable)
        this
    else
        setNullable(true)

    /**
     * Devuelve una versión de este tipo que no admite `null`.
     */
    override fun nonNullable(): IColumnType = if (!nullable)
        this
    else
        setNullable(false)

    override fun toString(): String = this::class.simpleName ?: super.toString()
}

/*
 * A singleton Reason that always reports the same constant label.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

data object RefreshDatasource : Reason {
    override val reason: String get() = "refreshDataSource"
}

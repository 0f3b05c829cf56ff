package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.types.graph.settings.SampleSettings

// Reference to fetchQuery's runQuery helper, bound to the transaction and sample settings
internal class SamplingUtilsFetchQueryClosure2(
    private val transaction: Transaction,
    private val sampleSettings: SampleSettings
) : (Query) -> List<ResultRow> {
    override fun invoke(query: Query) = SamplingUtils.runQuery(transaction, sampleSettings, query)
}

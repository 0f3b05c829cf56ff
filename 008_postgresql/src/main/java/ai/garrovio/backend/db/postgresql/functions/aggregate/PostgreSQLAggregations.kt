/*
 * Binds the shared aggregation implementations to the PostgreSQL function provider, so the common
 * aggregate logic builds its expressions through it.
 */
package ai.garrovio.backend.db.postgresql.functions.aggregate

import ai.garrovio.backend.db.common.functions.aggregate.AggregationCommonImpls
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object PostgreSQLAggregations : AggregationCommonImpls(
    PostgreSQLFunctionProvider
)

/*
 * Reuses CountCommonFunctionImpl as the inner aggregation handed to AggregationWithFilterImplBase.
 */
package ai.garrovio.backend.db.common.functions.aggregate

object CountIfCommonFunctionImpl : AggregationWithFilterImplBase(
    CountCommonFunctionImpl
)

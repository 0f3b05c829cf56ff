/*
 * Log message supplier naming the key that was read from the cache.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalLambdaInlinedGetNonBlockingClosure1x1(private val key:Any) :()->Any {
    override fun invoke():Any = "Get from cache: $key"
}

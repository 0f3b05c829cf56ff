/*
 * Log message supplier: the word Catch followed by the given suffix.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalLambdaInlinedGetNonBlockingClosure1x2(private val sfx:String) :()->Any {
    override fun invoke():Any = "Catch${sfx}"
}

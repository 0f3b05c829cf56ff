package ai.garrovio.backend.dataflow.processing.runtime

import kotlin.jvm.internal.PropertyReference0Impl

/** Bound reference to the `message` property of an [Exception]. */
internal class JobRunsProviderOnJobFinishClosure2(
    receiver: Any?,
) : PropertyReference0Impl(receiver, Exception::class.java, "message", "getMessage()Ljava/lang/String;", 0) {
    override fun get(): Any? = (receiver as Exception).message
}

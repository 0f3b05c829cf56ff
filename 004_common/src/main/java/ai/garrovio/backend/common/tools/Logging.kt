package ai.garrovio.backend.common.tools

import org.slf4j.MDC

/** Tags the logs of the current thread with [id], as CallLogging tags each call with its call id. */
fun setupTracing(id: String) {
    MDC.put("call-id", id)
}

fun cleanTrace() {
    MDC.remove("call-id")
}

package ai.garrovio.backend.common.tools

fun setupTracing(id: String) {

}

fun cleanTrace() {

}

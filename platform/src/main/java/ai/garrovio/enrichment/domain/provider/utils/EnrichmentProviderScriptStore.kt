package ai.garrovio.enrichment.domain.provider.utils

import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentTransformerScript
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.script.Compilable
import javax.script.CompiledScript
import javax.script.SimpleBindings

/**
 * The compiled transformer scripts of the enrichment queries. A script is JavaScript defining
 * `function transform(value)`: it is given the parsed JSON (the body's parameters, the URL's
 * parameters or the answer) and returns what is sent or read instead.
 */
object EnrichmentProviderScriptStore {
    /** What a script transforms. */
    enum class ScriptKind { BODY, PATH, RESPONSE_BODY }

    private val logger = KotlinLogging.logger {}
    private val engine: Compilable by lazy { NashornScriptEngineFactory().getScriptEngine("--language=es6") as Compilable }
    private val scripts = ConcurrentHashMap<Pair<ScriptKind, EnrichmentProviderQueryId>, CompiledScript>()
    private val initialization = Mutex()

    /** Runs [compilation] (the compile calls of the providers' scripts), one at a time. */
    suspend fun initialize(compilation: suspend EnrichmentProviderScriptStore.() -> Unit) {
        initialization.withLock {
            compilation()
            logger.info { "Enrichment transformer scripts compiled: ${scripts.size}" }
        }
    }

    /** Compiles the body script of [queryId]: the code [code], else the file [path]. */
    suspend fun compileBodyScript(queryId: EnrichmentProviderQueryId, path: String?, code: String?) =
        compile(ScriptKind.BODY, queryId, path, code)

    suspend fun compilePathScript(queryId: EnrichmentProviderQueryId, path: String?, code: String?) =
        compile(ScriptKind.PATH, queryId, path, code)

    suspend fun compileResponseBodyScript(queryId: EnrichmentProviderQueryId, path: String?, code: String?) =
        compile(ScriptKind.RESPONSE_BODY, queryId, path, code)

    /**
     * [json] (JSON text) transformed by the [kind] script of [query], or as it is when the query has none.
     * An inline script not compiled yet is compiled now; a script file not compiled yet is an error.
     */
    fun transform(kind: ScriptKind, query: EnrichmentProviderQuery, json: String): String {
        val declared = when (kind) {
            ScriptKind.BODY -> query.bodyTransformerScript
            ScriptKind.PATH -> query.pathTransformerScript
            ScriptKind.RESPONSE_BODY -> query.responseBodyTransformerScript
        } ?: return json
        val script = scripts[kind to query.id] ?: compileInline(kind, query.id, declared)
            ?: throw CommonAppException("The ${kind.name.lowercase()} script of enrichment query ${query.id.id} is not compiled yet")
        return synchronized(script) {
            script.eval(SimpleBindings(mutableMapOf<String, Any>(INPUT to json))) as String
        }
    }

    private fun compileInline(kind: ScriptKind, queryId: EnrichmentProviderQueryId, script: EnrichmentTransformerScript): CompiledScript? =
        script.inlineScript?.let { code -> compileCode(code).also { scripts[kind to queryId] = it } }

    private suspend fun compile(kind: ScriptKind, queryId: EnrichmentProviderQueryId, path: String?, code: String?) {
        val source = code ?: path?.let { withContext(Dispatchers.IO) { File(it).readText() } }
        if (source == null) {
            logger.warn { "No code for the ${kind.name.lowercase()} script of enrichment query ${queryId.id}" }
            return
        }
        try {
            scripts[kind to queryId] = compileCode(source)
        } catch (e: Exception) {
            logger.error { "The ${kind.name.lowercase()} script of enrichment query ${queryId.id} does not compile: ${e.message}" }
        }
    }

    private fun compileCode(code: String): CompiledScript =
        synchronized(engine) { engine.compile("$code\nJSON.stringify(transform(JSON.parse($INPUT)));") }

    private const val INPUT = "__garrovioInput"
}

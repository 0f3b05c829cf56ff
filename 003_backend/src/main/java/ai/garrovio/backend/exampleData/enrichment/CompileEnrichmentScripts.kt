/*
 * Compiles an enrichment provider's transformer scripts into EnrichmentProviderScriptStore.
 * getScriptTransformers splits the provider's queries into body, path and response body maps keyed
 * by query id. compileTransformerScripts walks all three maps inside one
 * EnrichmentProviderScriptStore.initialize block. For each script, compileScript resolves either
 * source code or an existing file path and passes exactly one of them to a compiler callback. A
 * null enrichmentBasePath selects classpath resource mode; otherwise scripts are looked up on the
 * filesystem.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.getResource
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentTransformerScript
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.io.readText
import kotlinx.io.files.Path


// Returns the body, path and response body transformer scripts, in that order
fun getScriptTransformers(queries: List<EnrichmentProviderQuery>): List<Map<EnrichmentProviderQueryId, EnrichmentTransformerScript>> {
    // The filter guarantees requireNotNull never throws here; it only narrows the type. If two
    // queries share an id, associate keeps the later one.
    val bodyScriptTransformers = queries
        .filter { it.bodyTransformerScript != null }
        .associate { it.id to requireNotNull(it.bodyTransformerScript) }
    val pathScriptTransformers = queries
        .filter { it.pathTransformerScript != null }
        .associate { it.id to requireNotNull(it.pathTransformerScript) }
    val responseBodyScriptTransformer = queries
        .filter { it.responseBodyTransformerScript != null }
        .associate { it.id to requireNotNull(it.responseBodyTransformerScript) }
    // Callers index this list by position, so the order body, path, response body must match the
    // 0, 1 and 2 used in compileTransformerScripts.
    return buildList {
        add(bodyScriptTransformers)
        add(pathScriptTransformers)
        add(responseBodyScriptTransformer)
    }
}

suspend fun compileTransformerScripts(
    enrichmentProvider: EnrichmentProvider,
    enrichmentProvidersPath: String? = null,
    enrichmentBasePath: Path? = null
) {
    val loadFromResource = enrichmentBasePath == null
    val enrichmentProviderName = enrichmentProvider.name
    // In filesystem mode scripts live under base/providerName, e.g. base "/data" and provider "p1"
    // give "/data/p1".
    val scriptsDir: Path? = if (!loadFromResource) Path(enrichmentBasePath, enrichmentProviderName) else null
    val scriptTransformers = getScriptTransformers(enrichmentProvider.allQueries())
    val bodyScriptTransformers = scriptTransformers[0]
    val pathScriptTransformers = scriptTransformers[1]
    val responseBodyScriptTransformer = scriptTransformers[2]
    // A new compiler object wrapping the store is built for every entry, and each of the three
    // kinds uses its own compiler class.
    EnrichmentProviderScriptStore.initialize {
        bodyScriptTransformers.forEach {
            val (id, script) = it
            val scriptCompiler = CompileEnrichmentScriptsCompileTransformerScriptsClosure2x1x1(EnrichmentProviderScriptStore)
            compileScript(
                script,
                loadFromResource,
                enrichmentProvidersPath,
                enrichmentProviderName,
                id,
                scriptsDir,
                scriptCompiler
            )
        }
        pathScriptTransformers.forEach {
            val (id, script) = it
            val scriptCompiler = CompileEnrichmentScriptsCompileTransformerScriptsClosure2x2x1(EnrichmentProviderScriptStore)
            compileScript(
                script,
                loadFromResource,
                enrichmentProvidersPath,
                enrichmentProviderName,
                id,
                scriptsDir,
                scriptCompiler
            )
        }
        responseBodyScriptTransformer.forEach {
            val (id, script) = it
            val scriptCompiler = CompileEnrichmentScriptsCompileTransformerScriptsClosure2x3x1(EnrichmentProviderScriptStore)
            compileScript(
                script,
                loadFromResource,
                enrichmentProvidersPath,
                enrichmentProviderName,
                id,
                scriptsDir,
                scriptCompiler
            )
        }
        Unit
    }
}

private suspend fun compileScript(
    script: EnrichmentTransformerScript,
    loadFromResource: Boolean,
    enrichmentProvidersPath: String?,
    enrichmentProviderName: String,
    id: EnrichmentProviderQueryId,
    scriptsDir: Path?,
    scriptCompiler: suspend (EnrichmentProviderQueryId, String?, String?) -> Unit
) {
    // Script code (inline or loaded from resources) takes precedence over a script file path
    val scriptCode = getScriptCode(
        script,
        loadFromResource,
        enrichmentProvidersPath,
        enrichmentProviderName
    )
    // Code is passed with a null path, and the path lookup never runs, so inline or resource code
    // wins over any file.
    if (scriptCode != null) {
        scriptCompiler.invoke(id, null, scriptCode)
        return
    }
    // Reached only when no code was found; if the path is also null, the script is skipped without
    // an error.
    val path = getScriptPath(loadFromResource, scriptsDir, script)
    if (path != null) {
        scriptCompiler.invoke(id, path, null)
    }
}

private fun getScriptCode(
    script: EnrichmentTransformerScript,
    loadFromResource: Boolean,
    enrichmentProvidersPath: String?,
    enrichmentProviderName: String
): String? {
    // Inline code is used in both modes. Reading from resources needs resource mode plus a
    // providers path, e.g. "providers", "p1" and script path "body.kts" give
    // "providers/p1/body.kts".
    return when {
        script.inlineScript != null -> {
            script.inlineScript
        }

        loadFromResource && enrichmentProvidersPath != null -> {
            val fullScriptPath = "$enrichmentProvidersPath/$enrichmentProviderName/${script.path}"
            loadScript(fullScriptPath)
        }

        else -> null
    }
}

private fun getScriptPath(
    loadFromResource: Boolean,
    scriptsDir: Path?,
    script: EnrichmentTransformerScript,
): String? {
    // Builds scriptsDir plus script.directories plus filename, e.g. "/data/p1" with ["body"] and
    // "t.kts" gives "/data/p1/body/t.kts". A file that does not exist yields null without logging.
    if (!loadFromResource && scriptsDir != null) {
        val path = try {
            Path(scriptsDir, *script.directories.toTypedArray(), script.filename)
        } catch (e: Exception) {
            logger.error { "Fail to get path: ${e.message}" }
            return null
        }
        if (!path.exists()) {
            return null
        }
        return path.toString()
    }
    return null
}

private fun loadScript(scriptPath: String): String? {
    // A missing resource or a read failure is logged and turns into null. In resource mode
    // getScriptPath also returns null, so the script is not compiled.
    try {
        val inputStream = getResource(scriptPath)
        val scriptContent = inputStream.bufferedReader().readText()
        return scriptContent
    } catch (e: Exception) {
        logger.error { "Fail to load script: ${e.message}" }
    }
    return null
}

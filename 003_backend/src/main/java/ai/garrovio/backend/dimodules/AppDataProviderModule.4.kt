package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.repositories.auth.AuthorizationDetailsRepositoryFS
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryFS
import ai.garrovio.backend.repositories.gpt.prompts.DefaultPrompts
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.tools.lifetime.Lifetime
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Singleton factories that build each file-system repository and the local file parser
// from the container's bindings.

private fun createDBVersionsRepository(singleton: NoArgBindingDI<*>): DBVersionsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return DBVersionsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createAuthorizationDetailsRepository(singleton: NoArgBindingDI<*>): AuthorizationDetailsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return AuthorizationDetailsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createPromptsRepository(singleton: NoArgBindingDI<*>): PromptsRepositoryFS {
    val defaultPrompts: DefaultPrompts = singleton.instance()
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return PromptsRepositoryFS(
        defaultPrompts,
        dbPath,
        fileIoLifetime,
        appJsonConfig
    )
}

private fun createReportsRepository(singleton: NoArgBindingDI<*>): ReportsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return ReportsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createConnectorsRepository(singleton: NoArgBindingDI<*>): ConnectorsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return ConnectorsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createFileLinksRepository(singleton: NoArgBindingDI<*>): FileLinksRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return FileLinksRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createFileParserLocal(singleton: NoArgBindingDI<*>): FileParserLocal {
    val contentRegistry: FileContentRegistry = singleton.instance()
    return FileParserLocal(contentRegistry)
}

private fun createGraphMemoryRepository(singleton: NoArgBindingDI<*>): GraphMemoryRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return GraphMemoryRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

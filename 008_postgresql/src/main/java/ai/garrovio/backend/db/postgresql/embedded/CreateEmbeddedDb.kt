/*
 * Starts embedded PostgreSQL servers tuned for speed and using the C locale, and keeps at most one
 * shared instance per process. A lazily built configuration feeds every start. runEmbedded and
 * runPostgresAndGetPort create the shared server on first call and reuse it afterwards, while
 * runEmbeddedTest starts a separate server each time.
 */
package ai.garrovio.backend.db.postgresql.embedded

import io.github.oshai.kotlinlogging.KotlinLogging
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val logger = KotlinLogging.logger {}

/**
 * Built once on first use. Turning off fsync, synchronous_commit and full_page_writes gives up
 * crash durability for speed, and the data directory is set to be cleaned.
 */
private val postgresBuilder by lazy {
   EmbeddedPostgres.builder()
      .setPGStartupWait(30.seconds.toJavaDuration())
      .setServerConfig("shared_buffers", "128MB")
      .setServerConfig("work_mem", "64MB")
      .setServerConfig("maintenance_work_mem", "512MB")
      .setServerConfig("max_connections", "32")
      .setServerConfig("fsync", "off")
      .setServerConfig("synchronous_commit", "off")
      .setServerConfig("full_page_writes", "off")
      .setServerConfig("wal_level", "minimal")
      .setServerConfig("max_wal_senders", "0")
      .setServerConfig("random_page_cost", "4.0")
      .setServerConfig("vacuum_freeze_min_age", "2000000")
      .setServerConfig("archive_mode", "off")
      .setServerConfig("archive_command", "''")
      .setLocale()
      .setPgBinaryResolver(AppPostgresBinaryResolver.INSTANCE)
      .setCleanDataDirectory(true)
}

/**
 * Uses the "C" locale for all lc-* settings and the builtin locale provider.
 */
fun EmbeddedPostgres.Builder.setLocale(): EmbeddedPostgres.Builder =
   this.setLocaleConfig("lc-collate", "C")
      .setLocaleConfig("lc-ctype", "C")
      .setLocaleConfig("lc-messages", "C")
      .setLocaleConfig("lc-monetary", "C")
      .setLocaleConfig("lc-numeric", "C")
      .setLocaleConfig("lc-time", "C")
      .setLocaleConfig("text-search-config", "english")
      .setLocaleConfig("locale-provider", "builtin")
      .setLocaleConfig("builtin-locale", "C.UTF-8")

private val pg = AtomicReference<EmbeddedPostgres?>(null)

private fun runEmbeddedPostgres(): EmbeddedPostgres {
   return try {
      postgresBuilder
         .start()
   } catch (e: Exception) {
      // The retry passes port 0 to the same shared builder, so that port setting also applies to
      // every later start.
      logger.error { "Failed to start embedded postgres. Trying again with another port..." }
      postgresBuilder
         .setPort(0)
         .start()
   }
}

/**
 * Each call starts a new server that is not stored in pg, so getExistingPostgresPort and
 * closePostgres never see it.
 */
fun runEmbeddedTest(): EmbeddedPostgres {
   return runEmbeddedPostgres()
}

suspend fun runPostgresAndGetPort(): Int {
   return runEmbedded().port
}

private suspend fun runEmbedded(): EmbeddedPostgres {

   // Double-checked locking: the lock-free read serves the common case, and the second read under
   // the mutex keeps concurrent coroutines from starting two servers.
   return pg.get() ?: lock.withLock {
      pg.get() ?: runEmbeddedPostgres().also { pg.set(it) }
   }


}

private val lock = Mutex()

fun getExistingPostgresPort(): Int? = pg.get()?.port

fun closePostgres() {
   logger.info { "Closing embedded postgres" }
   // Does nothing when no shared server was started.
   pg.get()?.close()
}

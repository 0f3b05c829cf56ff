/*
 * Installs a set of PL/pgSQL helper functions into the database behind a JDBC connection, and
 * remembers each connection URL for which that is done. setupPostgresUdfs is the entry point: it
 * checks the URL-keyed cache, then runs createFunctions under a timeout and restores autoCommit
 * afterward. createFunctions first asks functionsExists whether every listed name appears in
 * information_schema.routines. If they all do, it only marks the URL; otherwise it runs every
 * CREATE OR REPLACE in one transaction and marks the URL after the last statement succeeds. The
 * cache is the only state the two functions share, and only the value true is ever stored in it.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.connection.count
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import java.sql.Connection
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

internal val logger = KotlinLogging.logger { }

/**
 * Maps a JDBC URL to true once its functions were found or created. It holds up to 100 URLs; a URL
 * that has been evicted just triggers another existence query.
 */
private val functionsCache = Cache.Builder<String, Boolean>().maximumCacheSize(100).build()

/**
 * Errors from creation are logged, not rethrown, so callers carry on. Because the URL is then left
 * out of the cache, the next call tries again.
 */
fun setupPostgresUdfs(connection: Connection) {
    val url = connection.metaData.url
    if (functionsCache.get(url) == true) { // functions are already checked and created
        return
    }
    // The cache lookup above runs before this check, so a closed connection with a cached URL
    // still returns quietly.
    if (connection.isClosed) {
        logger.error { "Can't setup udf for closed connection" }
        return
    }

    runBlocking {
        withTimeout(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
            try {
                createFunctions(connection)
            } catch (e: Exception) {
                logger.error { "Error while creating UDF: ${e.message}" }
            } finally {
                // Runs whether creation succeeded or threw, and turns autoCommit back on. If the
                // caller handed over a connection with autoCommit already off, this also commits
                // the work that caller had pending.
                if (!connection.autoCommit) {
                    connection.commit()
                    connection.autoCommit = true
                }
            }
        }
    }
}

private fun createFunctions(connection: Connection) {
    // The existence check needs the number of names found to equal the size of this list.
    val functionNames = listOf("datediff", "timediff", "timetrunc", "try_cast_jsonb", "try_to_timestamp", "join_to_string")
    // The timing covers only the existence query; an elapsed time over 100 ms is logged as a
    // warning.
    val mark = TimeSource.Monotonic.markNow()
    val functionsExists = functionsExists(connection, functionNames)
    if (functionsExists) {
        val url = connection.metaData.url
        functionsCache.put(url, true)
        return
    }
    val duration = mark.elapsedNow()
    if (duration > 100.toDuration(DurationUnit.MILLISECONDS)) {
        logger.warn { "check functions exists: $duration" }
    }

    // all functions are created in one transaction, committed by the caller
    connection.autoCommit = false
    // Year units return only the difference of the year parts, and month units return years*12
    // plus the month-part difference. For example, month 12 of one year to month 1 of the next
    // gives 1*12 + (1-12) = 1. Other units build up from the day part of the interval: an interval
    // of 10 days 5 hours gives weeks 10/7 = 1, days 10 and hours 10*24 + 5 = 245.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION datediff (units VARCHAR(30), start_t TIMESTAMP with time zone, end_t TIMESTAMP with time zone) 
                  RETURNS INT
                  AS
                  $$
                      DECLARE
                          diff_interval INTERVAL; 
                          diff INT = 0;
                          years_diff INT = 0;
                      BEGIN
                          IF units IN ('yy', 'yyyy', 'year', 'mm', 'm', 'month') THEN
                              years_diff = DATE_PART('year', end_t) - DATE_PART('year', start_t);

                              IF units IN ('yy', 'yyyy', 'year') THEN
                                  -- SQL Server does not count full years passed (only difference between year parts)
                                  RETURN years_diff;
                              ELSE
                                  -- If end month is less than start month it will subtracted
                                  RETURN years_diff * 12 + (DATE_PART('month', end_t) - DATE_PART('month', start_t)); 
                              END IF;
                          END IF;

                          -- Minus operator returns interval 'DDD days HH:MI:SS'  
                          diff_interval = end_t - start_t;

                          diff = diff + DATE_PART('day', diff_interval);

                          IF units IN ('wk', 'ww', 'week') THEN
                              diff = diff/7;
                              RETURN diff;
                          END IF;

                          IF units IN ('dd', 'd', 'day') THEN
                              RETURN diff;
                          END IF;

                          diff = diff * 24 + DATE_PART('hour', diff_interval); 

                          IF units IN ('hh', 'hour') THEN
                              RETURN diff;
                          END IF;

                          diff = diff * 60 + DATE_PART('minute', diff_interval);

                          IF units IN ('mi', 'n', 'minute') THEN
                             RETURN diff;
                          END IF;

                          diff = diff * 60 + DATE_PART('second', diff_interval);

                          RETURN diff;
                      END;
                      $$
                      LANGUAGE plpgsql""").execute()

    // Both values are cast to plain time before subtracting, so only the clock parts count. For
    // example, 09:30 to 11:45 gives 2 hours, 135 minutes or 8100 seconds; a unit that matches
    // neither branch falls through to seconds.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION timediff (units VARCHAR(30), start_t TIME WITH TIME ZONE, end_t TIME WITH TIME ZONE) 
                      RETURNS INT
                      AS
                      $$
                          DECLARE
                              diff_interval INTERVAL; 
                              diff INT = 0;
                              years_diff INT = 0;
                          BEGIN
                              -- Minus operator returns interval 'DDD days HH:MI:SS'  
                              diff_interval = cast(end_t as time) - cast(start_t as time);
                              diff = DATE_PART('hour', diff_interval); 

                              IF units IN ('hh', 'hour') THEN
                                 RETURN diff;
                              END IF;

                              diff = diff * 60 + DATE_PART('minute', diff_interval);

                              IF units IN ('mi', 'n', 'minute') THEN
                                 RETURN diff;
                              END IF;

                              diff = diff * 60 + DATE_PART('second', diff_interval);

                              RETURN diff;
                          END;
                      $$
                      LANGUAGE plpgsql""").execute()

    // The hour unit zeroes the minutes and seconds, and the minute unit zeroes the seconds. Any
    // other unit returns the input unchanged.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION timetrunc (units VARCHAR(30), input TIME WITH TIME ZONE) 
                      RETURNS TIME WITH TIME ZONE
                      AS
                      $$
                          DECLARE
                              t TIME;
                          BEGIN
                              t = cast(input as time);

                              IF units IN ('hh', 'hour') THEN
                                 RETURN cast(make_time(cast(date_part('hour', t) as int), 0, 0) as TIME WITH TIME ZONE);
                              END IF;

                              IF units IN ('mi', 'n', 'minute') THEN
                                 RETURN cast(make_time(cast(date_part('hour', t) as int), cast(date_part('minute', t) as int), 0) as TIME WITH TIME ZONE);
                              END IF;

                              RETURN input;
                          END;
                      $$
                      LANGUAGE plpgsql""").execute()

    // ${'$'}1 yields a literal $1 in a Kotlin raw string, which refers to p_in. The parsed value
    // is returned only when jsonb_typeof matches p_expect, such as 'object'. A type mismatch or a
    // parse error returns p_default.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION try_cast_jsonb(p_in TEXT, p_expect TEXT, p_default JSONB DEFAULT NULL)
       RETURNS JSONB
   AS
   $$
   DECLARE
     local_res JSONB;
   BEGIN
     BEGIN
       local_res := ${'$'}1::JSONB;
       IF jsonb_typeof(local_res) = p_expect THEN
           RETURN local_res;
       ELSE
           RETURN p_default;
       END IF;
     EXCEPTION 
       WHEN OTHERS THEN
          RETURN p_default;
     END;
   END;
   $$
   LANGUAGE plpgsql;""").execute()

    // Any error from to_date, such as text that does not fit the format, becomes NULL instead of
    // failing the query.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION try_to_date(p_in TEXT, p_format TEXT)
       RETURNS DATE
   AS
   $$
   BEGIN
     BEGIN
       RETURN to_date(${'$'}1, ${'$'}2);
     EXCEPTION 
       WHEN OTHERS THEN
          RETURN NULL;
     END;
   END;
   $$
   LANGUAGE plpgsql;""").execute()

    // Works like try_to_date but returns a timestamptz; any error becomes NULL.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION try_to_timestamp(p_in CHARACTER VARYING, p_format CHARACTER VARYING)
       RETURNS TIMESTAMPTZ
   AS
   $$
   BEGIN
     BEGIN
       RETURN to_timestamp(${'$'}1, ${'$'}2);
     EXCEPTION 
       WHEN OTHERS THEN
          RETURN NULL;
     END;
   END;
   $$
   LANGUAGE plpgsql;""").execute()

    // Each element is cast to text and has double quotes trimmed from both ends, then the trailing
    // separator is cut off. For example, ['"a"', 1] with ',' gives a,1. A NULL or empty array
    // gives ''.
    connection.prepareStatement("""CREATE OR REPLACE FUNCTION join_to_string(arr jsonb[], separator TEXT)
       RETURNS TEXT
   AS
   $$
   DECLARE 
       res varchar = '';
       x varchar;
   BEGIN
        IF arr IS NULL OR array_length(arr, 1) IS NULL THEN
            RETURN '';  -- Return an empty string if the array is NULL or empty
        END IF;
    
        -- Iterate over each element in the array
        FOREACH x IN ARRAY arr LOOP
            -- Append the trimmed value and separator
            res := res || trim(x::TEXT, '"') || separator;
        END LOOP;
    
        -- Remove the trailing separator
        IF LENGTH(res) > 0 THEN
            res := LEFT(res, LENGTH(res) - LENGTH(separator));
        END IF;
    
        RETURN res;
   END;
   $$
   LANGUAGE plpgsql;""").apply {
        // This statement is closed explicitly after it runs.
        execute()
        close()
    }

    // This line is reached only if every CREATE above succeeded, because an exception skips the
    // cache write.
    val url = connection.metaData.url
    functionsCache.put(url, true)
}

private fun functionsExists(connection: Connection, functionNames: List<String>): Boolean {
    // The names are embedded as quoted literals. DISTINCT makes a name that has several overloads,
    // or exists in several schemas, count once.
    connection.prepareStatement(
        """
        SELECT distinct routine_name FROM information_schema.routines where
        routine_type = 'FUNCTION' and routine_name in (${functionNames.joinToString(",") { "'$it'" }})
    """.trimIndent()
    ).use {
        it.execute()
        val resultSet = it.resultSet
        // The count is taken by walking the result set with the imported count helper.
        val count = resultSet.count()
        logger.debug { "functionsExists: $count" }
        // If any listed name is missing, the result is false and every function is recreated.
        // CREATE OR REPLACE keeps that safe to repeat.
        return count == functionNames.size
    }
}

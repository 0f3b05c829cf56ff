/*
 * Boots the application in Ktor's test host from its own config and checks the headers every
 * answer carries: /flows redirects to the root, the answer has an engine header, and a request id
 * is made up when missing and echoed when sent. A second test checks the app name from the version
 * info and the formatting of byte counts.
 */
package ai.garrovio.backend.server.common

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

class KtorRuntimeTest {
    @Test
    fun `the start answers with its common headers and call ids`() = testApplication {
        configure("application.conf") // the start's config, with the modules it lists
        // Redirects are not followed, so the 302 and its Location header stay visible.
        val client = createClient { followRedirects = false }
        val redirected = client.get("/flows")
        assertEquals(HttpStatusCode.Found, redirected.status)
        assertEquals("/", redirected.headers[HttpHeaders.Location])
        assertEquals("Ktor", redirected.headers["X-Engine"])
        assertNotNull(redirected.headers["X-Request-ID"])

        assertEquals("call-1", client.get("/flows") { header("X-Request-ID", "call-1") }.headers["X-Request-ID"])
        assertEquals(HttpStatusCode.NotFound, client.get("/flows/1").status)
    }

    @Test
    fun `reads the version from project-info and formats memory sizes`() {
        assertEquals("tabula", versionInfo.appName)
        assertEquals("512 B", 512L.formatSize())
        // 1536 bytes is 1.5 × 1024, and 2 shl 30 is 2 × 2^30 bytes.
        assertEquals("1.5 KB", 1536L.formatSize())
        assertEquals("2.0 GB", (2L shl 30).formatSize())
    }
}

/*
 * Lazily built, empty DI module named "embedded", which EmbeddedApplication passes to
 * commonBackendInstall.
 */
package ai.garrovio.backend.apps.embedded

import org.kodein.di.DI

val embeddedModule by lazy {
    DI.Module("embedded") {
    }
}

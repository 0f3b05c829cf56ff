// Stands in for io.ktor:ktor-serialization-kotlinx-cbor-jvm (not served here): the `cbor(...)`
// registration of ContentNegotiation, on the served KotlinxSerializationConverter.
package io.ktor.serialization.kotlinx.cbor

import io.ktor.http.ContentType
import io.ktor.serialization.Configuration
import io.ktor.serialization.kotlinx.KotlinxSerializationConverter
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

/** Reads and writes [contentType] bodies as CBOR with [cbor]. */
@OptIn(ExperimentalSerializationApi::class)
fun Configuration.cbor(
    cbor: Cbor = Cbor,
    contentType: ContentType = ContentType.Application.Cbor,
) {
    register(contentType, KotlinxSerializationConverter(cbor))
}

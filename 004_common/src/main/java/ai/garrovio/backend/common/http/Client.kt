package ai.garrovio.backend.common.http

import io.ktor.util.AttributeKey
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaType

val fileSizeAttribute = AttributeKey<Long>("X-File-Length")
val fileSha256Attribute = AttributeKey<String>("X-File-Sha-256")
const val apiV1PathPrefix = "/api/v1"

fun String.getApiPath(): String {
    return "Repository/$this"
}

fun KType.getApiPath(): String {
    val className = javaType.typeName
    return className.substring(className.lastIndexOf(".") + 1).getApiPath()
}

fun String.getUri(): String {
    return if (startsWith("/")) substring(1) else this
}

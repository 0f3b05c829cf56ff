/*
 * Wraps a user table's integer id as a serializable inline value type.
 */
package ai.garrovio.backend.repositories.user.tables

import kotlin.jvm.JvmInline

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class UserTableId(val id: Int)

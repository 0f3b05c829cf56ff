/*
 * Fingerprints a node introspection by joining its class name with sorted property name and type
 * id pairs, then hashing with SHA-256 and encoding as Base64.
 */
package ai.garrovio.backend.export

import ai.garrovio.core.graph.introspection.base.PropertyIntrospection
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

const val exportContainerVersion = 3

/**
 * One digest instance is reused by every call; digest() resets it after each use.
 */
private val digest = MessageDigest.getInstance("SHA-256")

/**
 * Sorting by name keeps the signature independent of the order in which properties are listed.
 */
fun NodeIntrospectionBase<out Node>.calculateSignature(): String = this::class.java.name + this.properties
    .sortedBy { it.propertyName }
    .joinToString("; ") { "${it.propertyName}:${it.propertyType.typeId}" }

@OptIn(ExperimentalEncodingApi::class)
fun NodeIntrospectionBase<out Node>.calculateHash(): String = Base64.Default.encode(digest.digest(calculateSignature().toByteArray()))

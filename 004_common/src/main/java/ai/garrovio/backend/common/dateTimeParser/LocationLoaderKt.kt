@file:JvmName("LocationLoaderKt")

package ai.garrovio.backend.common.dateTimeParser

fun location(name: String) = LocationLoader.locationByName(name)

/** The location of the JVM's default time zone. */
fun localLocation(): Location = LocationLoader.locationByName(java.util.TimeZone.getDefault().id) ?: Constants.UTC

@file:JvmName("LocationLoaderKt")

package ai.garrovio.backend.common.dateTimeParser

fun location(name: String) = LocationLoader.locationByName(name)

/*
 * Unchecked exception that carries just a message string and no cause.
 */
package ai.garrovio.backend.repositories.exceptions

class WrongDataException(message: String) : RuntimeException(message)

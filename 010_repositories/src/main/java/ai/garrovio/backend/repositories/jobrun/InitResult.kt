/*
 * Declares five named outcome constants, with no fields or behavior.
 */
package ai.garrovio.backend.repositories.jobrun

enum class InitResult {
    Created,
    Updated,
    Ok,
    CleanedAndCreated,
    Upgrade
}

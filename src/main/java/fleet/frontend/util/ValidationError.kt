/*
 * Holds a validation failure's message as a plain value.
 */
package fleet.frontend.util

data class ValidationError(val message: String)

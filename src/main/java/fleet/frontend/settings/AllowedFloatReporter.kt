/*
 * Reporter that admits only float-parseable strings and reports values as text.
 */
package fleet.frontend.settings

import fleet.frontend.fus.SettingsReporter

object AllowedFloatReporter : SettingsReporter {
    override fun isAllowedToReport(value: String): Boolean {
        return value.toFloatOrNull() != null
    }

    override fun reportValue(value: Any): String {
        // Non-Float input reports as "null".
        return (value as? Float).toString()
    }
}

/*
 * Reporter that admits only int-parseable strings, e.g. "42" but not "4.2".
 */
package fleet.frontend.settings

import fleet.frontend.fus.SettingsReporter

object AllowedIntReporter : SettingsReporter {
    override fun isAllowedToReport(value: String): Boolean {
        return value.toIntOrNull() != null
    }

    override fun reportValue(value: Any): String {
        // Non-Int input reports as "null".
        return (value as? Int).toString()
    }
}

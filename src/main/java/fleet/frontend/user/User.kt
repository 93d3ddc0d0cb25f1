/*
 * Reads the user name from the local settings file; when it is empty, including the default "", it
 * falls back to the JVM's user.name property.
 */
package fleet.frontend.user

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingsInLocation

val UserNameSettingsKey = SettingsKey("user.name", "")

fun userNameFromSettingsOrDefault(): String =
  querySettingsInLocation(SettingsFileLocation.Local, UserNameSettingsKey).ifEmpty { System.getProperty("user.name") }

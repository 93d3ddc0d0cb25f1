package fleet.frontend.fus

/** Decides whether a setting value may go to usage statistics, and how it is written there. */
interface SettingsReporter {
  fun isAllowedToReport(value: String): Boolean

  fun reportValue(value: Any): String
}

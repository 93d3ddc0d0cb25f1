// Stand-in for fleet.util: the operating system this JVM runs on.
package fleet.util

class Os(val name: String, val version: String, val arch: String) {
  companion object {
    val INSTANCE: Os = Os(System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"))
  }
}

package app.skyline.start

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start: runs a script (README lists its commands) against the app under
 * Robolectric. Its name does not end in Test, so `mvn test` leaves it to the start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("script")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { host.run(it) }
    host.finish()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("script", args.firstOrNull() ?: "")
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}

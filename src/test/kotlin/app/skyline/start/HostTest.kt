package app.skyline.start

import org.hamcrest.CoreMatchers.containsString
import org.hamcrest.CoreMatchers.not
import org.hamcrest.MatcherAssert.assertThat
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs script lines against the app as the start does and collects what they print. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  private val log = mutableListOf<String>()
  lateinit var host: Host

  @Before
  fun launch() {
    host = Host { synchronized(log) { log += it } }
  }

  /** Runs [lines] and returns what they printed, one line each. */
  fun run(vararg lines: String): String {
    synchronized(log) { log.clear() }
    lines.forEach(host::run)
    return synchronized(log) { log.joinToString("\n") }
  }

  fun assertHas(output: String, vararg parts: String) = parts.forEach { assertThat(output, containsString(it)) }

  fun assertLacks(output: String, vararg parts: String) = parts.forEach { assertThat(output, not(containsString(it))) }
}

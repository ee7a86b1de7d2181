/*
 * Inline helpers that pick an slf4j logger by reified class and build debug messages lazily.
 */
package net.sylarel.core.utilities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The slf4j logger named after the class [T]. */
inline fun <reified T : Any> loggerFor(): Logger = LoggerFactory.getLogger(T::class.java)

/** Logs at debug level, building the message only when debug is on. */
inline fun Logger.debug(message: () -> String) {
    // The lambda runs only when debug is enabled.
    if (isDebugEnabled) debug(message())
}

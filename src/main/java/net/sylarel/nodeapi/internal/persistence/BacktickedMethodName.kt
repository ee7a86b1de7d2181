/*
 * Wraps a reflected method's name in backticks, as a CharSequence.
 */
package net.sylarel.nodeapi.internal.persistence

import java.lang.reflect.Method

internal val BacktickedMethodName: (Method) -> CharSequence = { "`${it.name}`" }

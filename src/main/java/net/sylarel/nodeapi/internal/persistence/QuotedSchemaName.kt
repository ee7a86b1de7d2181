/*
 * Wraps a schema name in backticks, as a CharSequence.
 */
package net.sylarel.nodeapi.internal.persistence

private val QuotedSchemaName: (String) -> CharSequence = { "`$it`" }

/*
 * Wraps a table name in backticks, as a CharSequence.
 */
package net.sylarel.nodeapi.internal.persistence

private val QuotedTableName: (String) -> CharSequence = { "`$it`" }

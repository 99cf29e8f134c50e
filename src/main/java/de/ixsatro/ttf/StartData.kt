/*
 * Holds a name, start and end values, and an integer type.
 */
package de.ixsatro.ttf

data class StartData(val name: String, val start: Long, val end: Long, val type: Int)

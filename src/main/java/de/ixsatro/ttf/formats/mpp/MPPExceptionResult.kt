/*
 * Result of a failed MPP load, carrying the exception that stopped it.
 */
package de.ixsatro.ttf.formats.mpp

data class MPPExceptionResult(val exception: Exception) : MPPResult()

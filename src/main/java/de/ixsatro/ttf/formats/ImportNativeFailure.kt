/*
 * Result of importNativeXmlFromStream carrying the exception that ended the import.
 */
package de.ixsatro.ttf.formats

data class ImportNativeFailure(val exception: Exception) : ImportNativeResult()

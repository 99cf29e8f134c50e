/*
 * Result of importNativeXmlFromStream when the import was cancelled.
 */
package de.ixsatro.ttf.formats

data object ImportNativeCancelled : ImportNativeResult()

package de.ixsatro.ttf.formats.csv

/**
 * Result holding an exception
 */
data class UriCacheException(val exception: Exception) : UriCacheResult()

package de.ixsatro.ttf.formats.csv

import java.io.IOException

/**
 * Result holding an IOException
 */
data class UriCacheIOException(val ioException: IOException) : UriCacheResult()

/*
 * Sealed base of Uri caching results: cached file, exception or IOException.
 */
package de.ixsatro.ttf.formats.csv

sealed class UriCacheResult

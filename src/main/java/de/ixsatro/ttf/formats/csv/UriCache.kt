package de.ixsatro.ttf.formats.csv

import android.net.Uri
import java.io.File

/**
 * Result holding a Uri together with its locally cached file
 */
data class UriCache(val uri: Uri, val file: File) : UriCacheResult()

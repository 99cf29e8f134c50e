/*
 * Loader options: delimiter candidates (index 0 auto-detects), progress and comment use, and title
 * line count.
 */
package de.ixsatro.ttf.formats.csv

data class CSVRawDataSettings(
        val delimiterArray: CharArray,
        val delimiterIdx: Int,
        val useProgress: Boolean,
        val useComment: Boolean,
        val titleLines: Int
)

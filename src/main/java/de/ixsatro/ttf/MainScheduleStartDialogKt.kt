package de.ixsatro.ttf

/**
 * Argument key for a reopen after preview. While set, the passed times are used.
 */
const val RETURNS_FROM_PREVIEW = "returnsFromPreview"

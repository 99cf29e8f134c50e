/*
 * Sealed root type extended by each context help entry data class.
 */
package de.ixsatro.ttf.doc

sealed class ContextHelpData

/*
 * Context help entry that carries only the name of an asset file.
 */
package de.ixsatro.ttf.doc

data class ContextHelpDataAssetFile(val assetFile: String) : ContextHelpData()

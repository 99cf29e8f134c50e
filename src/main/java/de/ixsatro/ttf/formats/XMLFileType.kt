/*
 * Sealed root of the XML file kinds; its subclasses must share this package and module.
 */
package de.ixsatro.ttf.formats

sealed class XMLFileType

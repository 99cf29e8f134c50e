/*
 * Marks an XML file matching none of the specific formats.
 */
package de.ixsatro.ttf.formats

data object OtherXMLFile: XMLFileType()

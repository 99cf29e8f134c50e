/*
 * Marks input recognized as not being an XML file.
 */
package de.ixsatro.ttf.formats

data object NoXMLFile: XMLFileType()

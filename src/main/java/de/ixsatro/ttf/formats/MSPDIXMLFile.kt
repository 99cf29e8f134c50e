/*
 * Marks an XML file detected as MS Project MSPDI format.
 */
package de.ixsatro.ttf.formats

data object MSPDIXMLFile: XMLFileType()

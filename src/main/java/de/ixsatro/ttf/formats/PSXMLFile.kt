/*
 * Marks an XML file of the format this object denotes.
 */
package de.ixsatro.ttf.formats

data object PSXMLFile: XMLFileType()

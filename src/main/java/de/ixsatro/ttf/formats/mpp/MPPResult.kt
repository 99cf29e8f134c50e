/*
 * Declares an empty sealed result type, subclassable only within this package.
 */
package de.ixsatro.ttf.formats.mpp

sealed class MPPResult

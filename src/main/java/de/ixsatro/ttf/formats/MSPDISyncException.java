/*
 * Unchecked exception carrying only a message, raised for MSPDI synchronisation failures.
 */
package de.ixsatro.ttf.formats;

public final class MSPDISyncException extends RuntimeException {

  public MSPDISyncException(String message) {
    super(message);
  }
}

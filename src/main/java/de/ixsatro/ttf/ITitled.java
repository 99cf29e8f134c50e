/*
 * Implemented by screens that supply a title string.
 */
package de.ixsatro.ttf;

public interface ITitled {
	public abstract String getTitle();
}

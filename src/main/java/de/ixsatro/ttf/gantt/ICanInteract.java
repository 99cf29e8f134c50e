package de.ixsatro.ttf.gantt;

/**
 * Switches the chart's interaction mode. The long overload of setHighlightEventState focuses a
 * task, and the boolean overload releases the focus.
 */
public interface ICanInteract {
	/** Setzt den ConnectMode */
	public void setConnectMode();
	
	/** Setzt den ReturnIdMode */
	public void setReturnIdMode();
	
	/** Setzt den normalen Modus */
	public void setDefaultMode();
	
	/**
	 * Fokussiert eine Task ID.
	 *
	 * @param tid ID der Aufgabe, die fokussiert werden soll
	 */
	void setHighlightEventState(final long tid);
	
	/** Hebt den Focus ggf. wieder auf
	 * @param bEnableIfPossible versuche, den Focus wieder zu aktivieren, wenn sinnvoll */
	public void setHighlightEventState(final boolean bEnableIfPossible);
}

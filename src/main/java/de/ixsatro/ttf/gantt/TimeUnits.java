/*
 * Maps unit positions to unit sizes and display names, loaded together from two parallel resource
 * arrays on first use.
 */
package de.ixsatro.ttf.gantt;

import android.content.res.Resources;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

public final class TimeUnits {

	private static int[] sUnits;
	private static String[] sUnitsStr;
	
	private static void init() {
		final Resources res = MyApp.getInstance().getResources();
		sUnits = res.getIntArray(R.array.units_values);
		sUnitsStr = res.getStringArray(R.array.units);
	}
	
	public static int findUnitPos(int time) {
		if(sUnits == null)
			init();
		
		time = Math.abs(time);
		// Returns the first unit that fits at least once into the absolute time, so array order
		// decides which wins; 0 when none fits.
		for(int i = 0; i < sUnits.length; i++) {
			if(time / sUnits[i] > 0) {
				return i;
			}
		}
		
		return 0;
	}
	
	public static int getUnit(int pos) {
		if(sUnits == null)
			init();
		
		return sUnits[pos];
	}
	
	public static String getUnitString(int pos) {
		if(sUnitsStr == null)
			init();
		
		return sUnitsStr[pos];
	}
}

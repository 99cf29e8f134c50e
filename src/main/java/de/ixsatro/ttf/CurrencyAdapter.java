/*
 * Feeds a spinner with currency entries, each a {code, symbol} pair shown as "symbol  (code)". A
 * background task collects one entry per distinct currency code from the available locales and
 * publishes each to the UI thread, where it is appended to the list. When collection ends, the
 * list is sorted so that a fixed set of common codes comes first. The currency given to the
 * constructor comes before those, and the rest follow alphabetically. Until the task has published
 * anything the adapter is empty.
 */
package de.ixsatro.ttf;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CurrencyAdapter extends BaseAdapter {

	private final ArrayList<String[]> mEntries = new ArrayList<>();
	private final String []mInitialCodeAndSymbol;
	
	/**
	 * Codes that sort ahead of all others, in this order.
	 */
	private static final List<String> FIRST_CCODES = Arrays.asList("AUD", "BRL", "CAD", "CHF", "EUR", "GBP", "IDR", "INR", "JPY", "MXN", "RUB", "USD");
	
	/**
	 * Orders entries by code. Any code in the preferred list sorts before every code not in it,
	 * preferred codes follow their list order, and the rest compare as strings. For example, with
	 * the list [SEK, AUD, ...], SEK comes before AUD, and AUD comes before ZAR.
	 */
	private static final class CurrencyComparator implements Comparator<String[]> {

		private final ArrayList<String> mFirstCodes;
		
		CurrencyComparator(ArrayList<String> firstCodes) {
			mFirstCodes = firstCodes;
		}
		
		@Override
		public int compare(String[] o1, String[] o2) {
			final String c1 = o1[0];
			final String c2 = o2[0];
			final boolean t1 = mFirstCodes.contains(c1);
			final boolean t2 = mFirstCodes.contains(c2);
			if (t1 || t2) {
				if (t1 && !t2) {
					return -1;
				}
				if (!t1 && t2) {
					return 1;
				}
				return mFirstCodes.indexOf(c1) - mFirstCodes.indexOf(c2);
			}
			return c1.compareTo(c2);
		}
	}
	
	/**
	 * Starts loading at once, so entries arrive on the UI thread after construction and each
	 * arrival refreshes the spinner.
	 */
	private CurrencyAdapter(String [] initialCodeAndSymbol) {
		mInitialCodeAndSymbol = initialCodeAndSymbol;
		
		new CurrencyTask().execute((Object)null);
	}
	
	public CurrencyAdapter(String currencyCode, String currencySymbol) {
		this(new String[] { currencyCode, currencySymbol });
	}
	
	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null while nothing has loaded yet.
		return mEntries.isEmpty() ? null : mEntries.get(position);
	}

	@Nullable
	public String [] getEntry(int position) {
		// An out-of-range position falls back to the first entry instead of failing; the result is
		// null only when the list is empty.
		position = ((position >= 0) && (position < mEntries.size())) ? position : 0;
		return mEntries.isEmpty() ? null : mEntries.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		fillView(position, (TextView)convertView);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		fillView(position, (TextView)convertView);
		return convertView;
	}
	
	private void fillView(int position, TextView tv) {
		final String [] entry = (String [])getItem(position);
		// For example, {"EUR", "€"} is displayed as "€  (EUR)"; a missing entry shows an empty
		// label.
		final String text = (entry != null) ? (entry[1] + "  (" + entry[0] + ")") : "";
		tv.setText(text);
	}
	
	final class CurrencyTask extends AsyncTask<Object, String, Object> {
		
		@Override
		protected void onProgressUpdate(String ...codeAndSymbol) {
			mEntries.add(codeAndSymbol);
			notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			final int size = mEntries.size();
			final String initCode = mInitialCodeAndSymbol[0];
			final String initSymbol = mInitialCodeAndSymbol[1];
			String [] initEntry = null;
			for (int i = 0; i < size && initEntry == null; i++) {
				final String [] entry = mEntries.get(i);
				if ((initCode != null && initCode.equals(entry[0])) || (initCode == null && initSymbol != null && initSymbol.equals(entry[1]))) {
					initEntry = entry;
				}
			}
			
			final ArrayList<String> firstCodes = new ArrayList<>(FIRST_CCODES);
			if (initEntry != null) {
				final String c = initEntry[0];
				firstCodes.remove(c);
				firstCodes.add(0, c);
			}
			Collections.sort(mEntries, new CurrencyComparator(firstCodes));
			notifyDataSetChanged();
		}
	
		@Override
		protected ArrayList<String> doInBackground(Object ...p) {
			final Locale [] locs = Locale.getAvailableLocales();
			final Set<String> set = new HashSet<>();
			for (Locale loc : locs) {
				try {
					final Currency curr = Currency.getInstance(loc);
					if (curr != null) {
						final String symbol = curr.getSymbol();
						final String code = curr.getCurrencyCode();
						if (symbol != null && code != null && symbol.length() > 0 && !set.contains(code)) {
							publishProgress(code, symbol);
							set.add(code);
						}
					}
				} catch (Throwable ignored) {
				}
			}
			return null;
		}
		
	}
}

/*
 * Loads color palettes from the database by id and keeps them in a static cache. Each palette
 * holds one or more color sets parsed from text, where sets are separated by '\r' and colors
 * within a set by '\t'. The first color of each set also gets a dimmed night version. Lookups wrap
 * the line index over the sets and clamp the phase index within a set. A separate static register
 * holds palettes added through registerPalette().
 */
package de.ixsatro.ttf.gantt.colors;

import android.content.Context;
import android.graphics.Color;

import androidx.core.math.MathUtils;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Array of color sets.
 * <p>
 * The first color of every set is considered the base color and is used for night mode coloring.
 * <p>
 * You can pass a night mode factor to calcNightColors() to change the
 * night mode brightness, which is retrieved later with getColorOrNightColor().
 */
public final class Palette {
  public static Palette get(final long id) {
    return get(id, DB.get());
  }
  /**
   * A cache miss queries the database. A null query result returns null. A palette that fails to
   * parse also returns null and is not cached, so the next call queries again.
   */
  public static Palette get(final long id, final DB db) {
    final HashMap<Long, Palette> cache = sCache;
    Palette palette = cache.get(id);
    if (palette == null) {
      final String[] strings = db.queryColorPalette(id);
      if (strings != null) {
        // Ids 1 and 2 take their display name from resources instead of the stored name, matching
        // getOtherName().
        if (id == 1) {
          strings[0] = MyApp.getInstance().getString(R.string.color_palette_default_grey);
        }
        else if (id == 2) {
          strings[0] = MyApp.getInstance().getString(R.string.color_palette_default_colors);
        }
        try {
          palette = new Palette(id, strings[0], strings[1]);
          cache.put(id, palette);
        }
        catch (final IllegalStateException ignored) {
          return null;
        }
      }
    }
    return palette;
  }
  /**
   * After removal, the next get() re-reads this id from the database.
   */
  public static void clear(final long id) {
    sCache.remove(id);
  }
  static boolean hasOtherName(final long id) {
    return id == 1 || id == 2;
  }
  static String getOtherName(final Context context, final long id) {
    if (id == 1) {
      return context.getString(R.string.color_palette_default_grey);
    }
    else if (id == 2) {
      return context.getString(R.string.color_palette_default_colors);
    }
    return null;
  }
  private static final char delimColors = '\t';
  private static final String regExpColors = Character.toString(delimColors);
  private static final char delimPhase = '\r';
  private static final String regExpPhase = Character.toString(delimPhase);
  /**
   * Example: "#ff0000\t#00ff00\r#0000ff" gives two sets, {red, green} and {blue}. The text format
   * is the same one toString() writes.
   */
  public Palette(final long id, final String name, final String text) {
    mId = id;
    mName = name;
    final String[] phases = text.split(regExpPhase);
    final ArrayList<int[]> tempColors = new ArrayList<>(phases.length);
    {
      for (final String phaseString : phases) {
        final String[] colorStrings = phaseString.split(regExpColors);
        final ArrayList<Integer> tempPhase = new ArrayList<>(colorStrings.length);
        {
          for (final String colorString : colorStrings) {
            // Empty tokens, for example from two tabs in a row, are skipped.
            if (colorString != null && colorString.length() > 0) {
              try {
                final int color = Color.parseColor(colorString);
                tempPhase.add(color);
              }
              catch (final IllegalArgumentException ignored) {
              }
            }
          }
        }
        // A set with no valid color is dropped, so the sets after it move down one index.
        if (!tempPhase.isEmpty()) {
          final int[] phaseColor = new int[tempPhase.size()];
          for (int i = 0; i < phaseColor.length; ++i) {
            phaseColor[i] = tempPhase.get(i);
          }
          tempColors.add(phaseColor);
        }
      }
    }
    // At least one set is required, because the modulo lookups divide by the number of sets.
    if (tempColors.isEmpty()) {
      throw new IllegalStateException();
    }
    mColors = new int[tempColors.size()][];
    for (int i = 0; i < mColors.length; ++i) {
      mColors[i] = tempColors.get(i);
    }
    // There is one night color per set. At factor 1 the V channel is unchanged, so each night
    // color matches its base color up to HSV rounding.
    mNightColors = new int[tempColors.size()];
    calcNightColors(1);
  }
  /**
   * The array is stored as given. It must have at least one set, and each set needs at least one
   * color, because calcNightColors reads index 0 of each set.
   */
  public Palette(final long id, final String name, final int[][] colors) {
    mId = id;
    mName = name;
    mColors = colors;
    mNightColors = new int[mColors.length];
    calcNightColors(1);
  }
  /**
   * The factor is clamped to 0..1 and scales only the brightness (V), so 0.5 halves it and 0 gives
   * black. HSVToColor returns an opaque color, so any alpha is lost.
   */
  public void calcNightColors(final float factor) {
    final float[] hsv = new float[]{0, 0, 0};
    final float clamped = MathUtils.clamp(factor, 0.f, 1.f);
    for (int i = 0; i < mNightColors.length; ++i) {
      Color.colorToHSV(mColors[i][0], hsv);
      hsv[2] *= clamped;
      mNightColors[i] = Color.HSVToColor(hsv);
    }
  }
  public int getSets() {
    return mColors.length;
  }
  public long getId() {
    return mId;
  }
  public String getName() {
    return mName;
  }
  public int getColorOrNightColor(final int line) {
    return Colors.isNightMode() ? mNightColors[line % mNightColors.length] : mColors[line % mColors.length][0];
  }
  public int getColor(final int line, final int phase) {
    final int[] colors = mColors[line % mColors.length];
    // Phase is clamped into the set: with 9 colors, phase 12 gives index 8 and phase -1 gives
    // index 0.
    return colors[MathUtils.clamp(phase, 0, colors.length - 1)];
  }
  @Override
  public String toString() {
    // colors of a set are separated by delimColors, sets by delimPhase
    final StringBuilder string = new StringBuilder();
    for (final int[] colors : mColors) {
      if (colors.length > 0) {
        for (final int color : colors) {
          string.append('#');
          string.append(String.format("%02x", Color.red(color)));
          string.append(String.format("%02x", Color.green(color)));
          string.append(String.format("%02x", Color.blue(color)));
          string.append(delimColors);
        }
        // Drops the trailing tab after the last color of the set.
        string.setLength(Math.max(0, string.length() - 1));
      }
      string.append(delimPhase);
    }
    // Drops the final '\r'. The Math.max keeps the length from going negative when there are no
    // sets.
    string.setLength(Math.max(0, string.length() - 1));
    return string.toString();
  }
  /**
   * The register is separate from the cache, so clear() does not touch it. A null palette is
   * ignored.
   */
  public static void registerPalette(final Long id, final Palette palette) {
    if (palette != null) {
      sRegister.put(id, palette);
    }
  }
  public static Palette getRegistered(final Long id) {
    return sRegister.get(id);
  }
  /**
   * Returns five sets of nine shades each, built fresh on every call. The first shade of each set
   * is the base color used for night mode.
   */
  public static int[][] getDefaultColors() {
    return new int[][]{
        {Color.rgb( 80, 192, 233), Color.rgb( 51, 181, 229), Color.rgb( 44, 177, 225), Color.rgb( 36, 173, 222), Color.rgb( 29, 169, 218), Color.rgb( 22, 165, 215), Color.rgb( 15, 161, 211), Color.rgb(  7, 157, 208), Color.rgb(  0, 153, 204)},
        {Color.rgb(203, 151, 229), Color.rgb(197, 139, 226), Color.rgb(193, 130, 224), Color.rgb(186, 117, 220), Color.rgb(179, 104, 217), Color.rgb(172,  89, 214), Color.rgb(167,  80, 211), Color.rgb(160,  65, 208), Color.rgb(153,  51, 204)},
        {Color.rgb(168, 211,  36), Color.rgb(153, 204,   0), Color.rgb(146, 197,   0), Color.rgb(138, 189,   0), Color.rgb(131, 182,   0), Color.rgb(124, 175,   0), Color.rgb(117, 168,   0), Color.rgb(109, 160,   0), Color.rgb(102, 153,   0)},
        {Color.rgb(255, 198,  65), Color.rgb(255, 189,  33), Color.rgb(255, 182,  28), Color.rgb(255, 174,  24), Color.rgb(255, 167,  19), Color.rgb(255, 160,  14), Color.rgb(255, 153,   9), Color.rgb(255, 145,   5), Color.rgb(255, 138,   0)},
        {Color.rgb(255,  95,  95), Color.rgb(255,  68,  68), Color.rgb(248,  58,  58), Color.rgb(240,  49,  49), Color.rgb(233,  39,  39), Color.rgb(226,  29,  29), Color.rgb(219,  19,  19), Color.rgb(211,  10,  10), Color.rgb(204,   0,   0)},
    };
  }
  private final long mId;
  private final String mName;
  private final int[][] mColors;
  private final int[] mNightColors;
  private static final HashMap<Long, Palette> sCache = new HashMap<>();
  private static final HashMap<Long, Palette> sRegister = new HashMap<>();
}

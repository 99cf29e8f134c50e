/*
 * Immutable holder for a single int color that can serve as a map key or be sorted. Comparison,
 * hashing and equality all use only the raw int.
 */
package de.ixsatro.ttf.gantt.colors;

/**
 * Immutable wrapper for a color int.
 * Allows comparison, usable for Map.put().
 */
public final class ComparableColor implements Comparable<ComparableColor> {
  public final int color;
  public ComparableColor(final int color) {
    this.color = color;
  }
  @Override
  public int compareTo(final ComparableColor another) {
    // Comparison is by the signed int value, so an opaque color such as 0xFF000000 is negative and
    // sorts before 0x00FFFFFF.
    if (this.color < another.color)
      return -1;
    else if (this.color > another.color)
      return 1;
    return 0;
  }
  @Override
  public int hashCode() {
    return color;
  }
  @Override
  public boolean equals(final Object object) {
    if (object == null)
      return false;
    if (this.getClass() != object.getClass())
      return false;
    final ComparableColor that = (ComparableColor)object;
    if (this.color != that.color)
      return false;
    return true;
  }
}

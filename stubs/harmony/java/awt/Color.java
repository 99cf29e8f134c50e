// Stand-in for harmony.java.awt.Color, the colour type of DroidText (an Android port of iText), which no
// registry reachable here serves. The PDF writer uses OpenPDF (com.lowagie.text), which takes java.awt.Color,
// so this is a java.awt.Color made from an Android colour int (its alpha is left out, as PDF colours have none).
package harmony.java.awt;

public class Color extends java.awt.Color {
    public Color(int rgb) {
        super(rgb);
    }
}

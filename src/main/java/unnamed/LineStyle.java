/*
 * One immutable road style built from parsed style values. All fields are final, and the
 * constructor derives padding once from the width and arrow fields.
 */
package unnamed;

/**
 * How a road is drawn at one zoom: line colour and width, and the arrows along it. padding widens
 * the visibility test by the full line width or the arrow height, whichever is larger.
 */
public class LineStyle
{
    final float speedFrom;
    final float speedTo;
    final int lineColor;
    final float lineWidth;
    final float streetWidthModifier;
    final boolean hasArrows;
    final int arrowColor;
    final float dash;
    final float space;
    final float thickness;
    final float arrowHeight;
    final float arrowLength;
    /**
     * Extra pixels around a road for the visibility test, never less than the line width rounded
     * up.
     */
    final int padding;

    LineStyle(float speedFrom, float speedTo, int lineColor, float lineWidth, float streetWidthModifier, boolean hasArrows,
              int arrowColor, float dash, float space, float thickness, float arrowHeight, float arrowLength)
    {
        this.speedFrom = speedFrom;
        this.speedTo = speedTo;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.streetWidthModifier = streetWidthModifier;
        this.hasArrows = hasArrows;
        this.arrowColor = arrowColor;
        this.dash = dash;
        this.space = space;
        this.thickness = thickness;
        this.arrowHeight = arrowHeight;
        this.arrowLength = arrowLength;
        // Rounded up to whole pixels: width 2.3 without arrows gives 3, and width 3.2 with arrow
        // height 5 gives 5.
        padding = (int)Math.ceil(Math.max(lineWidth, hasArrows ? arrowHeight : 0F));
    }
}

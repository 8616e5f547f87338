/*
 * Builds road line styles from a style XML document fed through SaxHandlerBase callbacks, then
 * serves them to the renderer by style id or by speed. startElement records the current style id,
 * speed range and zoom range and marks which value tag is open; characters parses that tag's text
 * into a pending field; endElement of a zoom writes a LineStyle from the pending fields into each
 * zoom slot of the range. Ids below 20 live in zoomStyles, larger ids in extraStyles, each mapping
 * to a 24-slot array indexed by zoom.
 */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

import ru.yandex.yandexmapkit.utils.Utils;

public final class StyleParser extends SaxHandlerBase
{

    public StyleParser()
    {
        zoomStyles = new LineStyle[20][];
        extraStyles = new TreeMap();
    }

    @Override
    public final void endElement(String name)
    {
        // Leaving arrows returns to section 2, so later tags inside the zoom are read as line
        // settings again.
        if(name.equals("arrows"))
        {
            section = 2;
            return;
        }
        if(name.equals("zoom"))
        {
            section = 0;
            LineStyle styles[];
            // style ids that do not fit into the array are kept in the map
            if(styleId >= zoomStyles.length)
            {
                styles = (LineStyle[])extraStyles.get(Integer.valueOf(styleId));
                if(styles == null)
                {
                    styles = new LineStyle[24];
                    extraStyles.put(Integer.valueOf(styleId), styles);
                }
            } else
            {
                if(zoomStyles[styleId] == null)
                {
                    zoomStyles[styleId] = new LineStyle[24];
                }
                styles = zoomStyles[styleId];
            }
            // Colors, widths and dash settings are not reset when a zoom starts, so a zoom element
            // that omits them reuses the previous zoom's values; only arrows and
            // streetWidthModifier are reset.
            for(int zoom = zoomFrom; zoom <= zoomTo; zoom++)
            {
                styles[zoom] = new LineStyle(speedFrom, speedTo, lineColor, lineWidth, streetWidthModifier, arrows, arrowColor, dash, space, thickness, arrowHeight, arrowLength);
            }
        }
    }

    @Override
    public final void startElement(String name, Attributes attributes)
    {
        // element names the value tag whose text characters will parse, with 0 meaning ignore;
        // section 2 means inside a zoom and 5 inside its arrows, and value tags are matched only
        // for the current section.
        element = 0;
        if(name.equals("style"))
        {
            element = 1;
            try
            {
                // A missing or unparsable id leaves the previous styleId in place.
                styleId = Integer.parseInt(attributes.getValue("id"));
            }
            catch(Exception e) { }
            try
            {
                // An absent, empty or unparsable speed bound becomes -2; with both at -2 no
                // positive speed satisfies speedFrom <= speed < speedTo, so such styles are
                // reachable only by id.
                name = attributes.getValue("speed_from");
                if(name != null && !name.equals(""))
                {
                    speedFrom = Float.parseFloat(name);
                } else
                {
                    speedFrom = -2.0F;
                }
            }
            catch(NumberFormatException e)
            {
                speedFrom = -2.0F;
            }
            try
            {
                name = attributes.getValue("speed_to");
                if(name != null && !name.equals(""))
                {
                    speedTo = Float.parseFloat(name);
                    return;
                } else
                {
                    speedTo = -2.0F;
                    return;
                }
            }
            catch(NumberFormatException e)
            {
                speedTo = -2.0F;
            }
            return;
        }
        if(name.equals("zoom"))
        {
            arrows = false;
            streetWidthModifier = 0.0F;
            section = 2;
            element = 2;
            // Defaults cover all 24 zoom slots; clamping runs only if both attributes parse, and a
            // failure on to leaves zoomTo at 23.
            zoomFrom = 0;
            zoomTo = 23;
            try
            {
                zoomFrom = Integer.parseInt(attributes.getValue("from"));
                zoomTo = Integer.parseInt(attributes.getValue("to"));
                if(zoomFrom < 0)
                {
                    zoomFrom = 0;
                }
                if(zoomTo > 23)
                {
                    zoomTo = 23;
                }
            }
            catch(Exception e) { }
            return;
        }
        if(section == 2)
        {
            if(name.equals("line_color"))
            {
                element = 3;
                return;
            }
            if(name.equals("line_width"))
            {
                element = 4;
                return;
            }
            if(name.equals("line_width_street_modifier"))
            {
                element = 12;
                return;
            }
            if(name.equals("arrows"))
            {
                section = 5;
                element = 5;
                arrows = true;
                return;
            }
        } else
        if(section == 5)
        {
            if(name.equals("color"))
            {
                element = 6;
                return;
            }
            if(name.equals("dash"))
            {
                element = 7;
                return;
            }
            if(name.equals("space"))
            {
                element = 8;
                return;
            }
            if(name.equals("thickness"))
            {
                element = 9;
                return;
            }
            if(name.equals("arrow_height"))
            {
                element = 10;
                return;
            }
            if(name.equals("arrow_length"))
            {
                element = 11;
                return;
            }
        }
    }

    @Override
    public final void characters(char chars[], int length)
    {
        switch(element)
        {
        case 3:
            // Colors are hex parsed as long then cut to int, so eight digits such as FF336699 give
            // an ARGB int with its top bit set, which Integer.parseInt would reject.
            lineColor = (int)Long.parseLong(new String(chars, 0, length), 16);
            break;

        case 4:
            lineWidth = Utils.a(chars, 0, length);
            break;

        case 6:
            arrowColor = (int)Long.parseLong(new String(chars, 0, length), 16);
            break;

        case 7:
            dash = Utils.a(chars, 0, length);
            break;

        case 8:
            space = Utils.a(chars, 0, length);
            break;

        case 9:
            thickness = Utils.a(chars, 0, length);
            break;

        case 10:
            arrowHeight = Utils.a(chars, 0, length);
            break;

        case 11:
            arrowLength = Utils.a(chars, 0, length);
            break;

        case 12:
            streetWidthModifier = Utils.a(chars, 0, length);
            break;

        default:
            break;
        }
        // Resetting element means only the first characters call after a start tag is used; text
        // split over several calls keeps only its first chunk.
        element = 0;
    }

    LineStyle[] selectStyles(int styleId, int zoomIndex, float speed)
    {
        // A positive speed overrides styleId: zoomStyles is scanned by ascending id, then
        // extraStyles in ascending key order, and the first array whose slot at zoomIndex has
        // speedFrom <= speed < speedTo wins. Speed 50 matches a style ranged 40 to 60 even when
        // styleId names another.
        if(speed > 0.0F)
        {
            LineStyle found[] = null;
            for(int index = 0; index < zoomStyles.length; index++)
            {
                LineStyle candidate[] = zoomStyles[index];
                if(candidate != null)
                {
                    LineStyle linestyle = candidate[zoomIndex];
                    if(linestyle != null && !(speed < linestyle.speedFrom) && !(speed >= linestyle.speedTo))
                    {
                        found = candidate;
                        break;
                    }
                }
            }

            if(found != null)
            {
                return found;
            }
            for(Object entry : extraStyles.entrySet())
            {
                LineStyle candidate[] = (LineStyle[])((Map.Entry)entry).getValue();
                if(candidate == null)
                {
                    continue;
                }
                LineStyle linestyle = candidate[zoomIndex];
                if(linestyle != null && !(speed < linestyle.speedFrom) && !(speed >= linestyle.speedTo))
                {
                    found = candidate;
                    break;
                }
            }

            if(found != null)
            {
                return found;
            }
        }
        // Without a speed match the id lookup decides, returning null for an id that has no style.
        if(styleId >= zoomStyles.length)
        {
            return (LineStyle[])extraStyles.get(Integer.valueOf(styleId));
        } else
        {
            return zoomStyles[styleId];
        }
    }

    private int section;
    private int element;
    private int styleId;
    private int zoomFrom;
    private int zoomTo;
    private float speedFrom;
    private float speedTo;
    private int lineColor;
    private int arrowColor;
    private float lineWidth;
    private float streetWidthModifier;
    private float dash;
    private float space;
    private float thickness;
    private float arrowHeight;
    private float arrowLength;
    private boolean arrows;
    /**
     * Indexed by style id below 20; each entry is a 24-slot array indexed by zoom.
     */
    public final LineStyle zoomStyles[][];
    public final TreeMap extraStyles;
}

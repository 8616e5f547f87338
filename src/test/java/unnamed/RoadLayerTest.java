/*
 * Parses a small inline style sheet and checks how StyleParser turns it into per-zoom LineStyles
 * and picks among them by id and speed. It then has RoadRenderer draw a 256-pixel tile of two
 * roads through a hand-built LayerHost. The drawing test also follows the renderer's bookkeeping:
 * needsUpdate right after a draw, after the roads' version changes, and when night mode is
 * switched on between tiles.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.NightModeController;
import ru.yandex.yandexmapkit.map.Tile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoadLayerTest {

    /**
     * Style 1's zoom bounds lie outside 0..23, to test clamping. Style 2 has a speed range and
     * arrows but covers only zooms 0 to 5. Id 30 lies past the zoomStyles array. 101 is style 1's
     * night style, under the day id plus 100.
     */
    static final String STYLE = "<styles>"
            + "<style id='1'><zoom from='-4' to='40'><line_color>FF0000FF</line_color><line_width>4</line_width></zoom></style>"
            + "<style id='2' speed_from='10' speed_to='60'><zoom from='0' to='5'>"
            + "<line_color>FFFF0000</line_color><line_width>6</line_width>"
            + "<line_width_street_modifier>1</line_width_street_modifier>"
            + "<arrows><color>FF00FF00</color><dash>20</dash><space>10</space><thickness>2</thickness>"
            + "<arrow_height>3</arrow_height><arrow_length>4</arrow_length></arrows></zoom></style>"
            + "<style id='30'><zoom from='2' to='3'><line_color>FF000000</line_color><line_width>1</line_width></zoom></style>"
            + "<style id='101'><zoom from='0' to='23'><line_color>FFFFFF00</line_color><line_width>4</line_width></zoom></style>"
            + "</styles>";

    /**
     * Each test gets its own parser, so tests share no parsed state.
     */
    static StyleParser parse() throws Exception {
        StyleParser parser = new StyleParser();
        parser.parse(new ByteArrayInputStream(STYLE.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    public void theStyleXmlBecomesPerZoomLineStyles() throws Exception {
        StyleParser p = parse();
        // Zoom bounds are clamped to 0..23.
        assertEquals(0xFF0000FF, p.zoomStyles[1][0].lineColor);
        // The colour at index 0 and the width at index 23 show that both ends were filled from the
        // bounds -4 and 40.
        assertEquals(4F, p.zoomStyles[1][23].lineWidth, 0);
        assertFalse(p.zoomStyles[1][10].hasArrows);
        LineStyle arrows = p.zoomStyles[2][3];
        assertTrue(arrows.hasArrows);
        assertEquals(0xFF00FF00, arrows.arrowColor);
        assertEquals(20F, arrows.dash, 0);
        assertEquals(1F, arrows.streetWidthModifier, 0);
        // Style 2 is defined only for 0..5, so index 6 is empty.
        assertNull(p.zoomStyles[2][6]);
        // Ids past the array live in the map.
        assertNotNull(((LineStyle[]) p.extraStyles.get(30))[2]);
        // A speed inside a style's range picks that style whatever the id; otherwise the id decides.
        assertSame(p.zoomStyles[2], p.selectStyles(1, 3, 30F));
        assertSame(p.zoomStyles[1], p.selectStyles(1, 3, 70F));
        // Id 30 at speed 0 is answered with the very array kept in extraStyles.
        assertSame(p.extraStyles.get(30), p.selectStyles(30, 3, 0F));
    }

    @Test
    public void aTilesRoadsAreDrawnWithTheirStylesArrowsIncluded() throws Exception {
        StyleParser styles = parse();
        TileRoads roads = new TileRoads();
        // The first draw records version 2; raising it to 3 below makes needsUpdate true again.
        roads.version = 2;
        roads.zoom = 20;
        roads.segmentCount = 2;
        roads.segments = new RoadSegment[] {segment(1, 0, 1), segment(2, 30, 6)};
        // Another tile object at the same place, with roads of its own.
        Tile tile = new Tile(0, 0, 20), other = new Tile(0, 0, 20);
        TileRoads otherRoads = new TileRoads();
        otherRoads.segmentCount = 1;
        otherRoads.segments = new RoadSegment[] {segment(1, 0, 1)};
        NightModeController controller = new NightModeController(RuntimeEnvironment.getApplication());
        LayerHost host = new LayerHost() {
            // Roads are chosen by object identity, so other gets its own roads even though it has
            // the same coordinates as tile.
            public TileRoads getRoads(Tile t) { return t == other ? otherRoads : roads; }
            public StyleParser getStyleParser() { return styles; }
            public MapController getMapController() { return controller; }
            public boolean isVisible() { return true; }
        };
        RoadRenderer renderer = new RoadRenderer(host);
        // Zoom 20 scales a tile of 256 pixels to 8 units: y 1 is pixel 32, y 6 pixel 192.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        assertTrue(renderer.needsUpdate(tile));
        assertTrue(renderer.draw(tile, new Canvas(bitmap)));
        // Style 1's blue line at y 1, which is pixel row 32.
        assertEquals(Color.BLUE, bitmap.getPixel(128, 32));
        // Eight pixels lower the bitmap is still transparent, so the width-4 line does not spread
        // that far.
        assertEquals(0, Color.alpha(bitmap.getPixel(128, 40)));
        int green = 0, red = 0;
        for (int x = 0; x < 256; x++) {
            int c = bitmap.getPixel(x, 192);
            if (c == Color.GREEN) green++;
            if (c == Color.RED) red++;
        }
        // Along row 192 the road at speed 30 takes style 2. Its red line and its green arrows,
        // with dash 20 and space 10, each cover many pixels.
        assertTrue(green > 50 && red > 20);
        // Nothing has changed since the draw, so no redraw is needed.
        assertFalse(renderer.needsUpdate(tile));
        roads.version = 3;
        assertTrue(renderer.needsUpdate(tile));

        // Night mode, under the day id + 100, reaches every tile, not only the first drawn after it.
        Bitmap night = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // other is drawn once in day mode first, so its later redraw can only be caused by the
        // switch to night.
        renderer.draw(other, new Canvas(night));
        controller.night = true;
        renderer.draw(tile, new Canvas(bitmap));
        // other is redrawn even though only tile was drawn after the switch. Its road at row 32 is
        // now yellow, the colour of style 101.
        assertTrue(renderer.draw(other, new Canvas(night)));
        assertEquals(Color.YELLOW, night.getPixel(128, 32));
    }

    /** A line across the tile at height y. */
    static RoadSegment segment(int styleId, float speed, int y) {
        RoadSegment s = new RoadSegment();
        s.styleId = styleId;
        s.speed = speed;
        s.widthClass = 1;
        s.points = new int[] {0, y, 8, y};
        s.coordinateCount = 4;
        s.minX = 0;
        s.maxX = 8;
        s.minY = y;
        s.maxY = y;
        return s;
    }
}

/*
 * The test class is itself the LayerHost that RoadRenderer asks for roads, styles and the map
 * controller, and it returns the same TileRoads for every tile. The style file must be parsed
 * before draw, because the renderer reads the parser's tables while drawing. Drawing also fills
 * each segment's styles, which the print loop reads back afterwards.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;

/**
 * Does the map's part for the road layer: reads the style file roads.xml, parses it, hands
 * RoadRenderer three roads of one zoom-20 tile, draws the tile, prints the style chosen for each
 * road and writes the tile to target/roads.png. Run with: mvn -q test -Dtest=RoadLayerExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoadLayerExample implements LayerHost {

    final StyleParser styles = new StyleParser();
    final TileRoads roads = new TileRoads();
    /**
     * The controller comes from a plain MapView, whose night mode is always off, so day styles are
     * used.
     */
    final MapController controller = new MapView(RuntimeEnvironment.getApplication(), null).getMapController();

    public TileRoads getRoads(Tile tile) { return roads; }
    public StyleParser getStyleParser() { return styles; }
    public MapController getMapController() { return controller; }
    public boolean isVisible() { return true; }

    @Test
    public void draw() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/roads.xml")) {
            styles.parse(in);
        }
        // A street of style 1, a road of style 2 at 60 km/h, and a style 1 street driven at
        // 50 km/h, which the speed range of style 2 takes over.
        roads.zoom = 20;
        roads.segmentCount = 3;
        // RoadLayerTest.segment gives horizontal lines across the tile at y 2, 4 and 6.
        roads.segments = new RoadSegment[] {RoadLayerTest.segment(1, 0, 2), RoadLayerTest.segment(2, 60, 4), RoadLayerTest.segment(1, 50, 6)};
        Tile tile = new Tile(0, 0, 20);
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        new RoadRenderer(this).draw(tile, new Canvas(bitmap));
        for (RoadSegment s : roads.segments) {
            // Style arrays are indexed by 23 minus the zoom, so zoom 20 gives index 3.
            LineStyle style = s.styles[23 - tile.zoom];
            // indexOf compares arrays by identity, so this finds which row of zoomStyles was
            // chosen, or -1 for a row kept in extraStyles.
            int id = java.util.Arrays.asList(styles.zoomStyles).indexOf(s.styles);
            // %08X prints the ARGB colour as eight hex digits, such as FF0000FF.
            System.out.printf("road of style %d at %.0f km/h: style %d, colour %08X, width %.0f, arrows %s%n",
                    s.styleId, s.speed, id, style.lineColor, style.lineWidth, style.hasArrows ? "yes" : "no");
        }
        File out = new File("target/roads.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("tile: " + out.getPath());
    }
}

/*
 * Draws each tile's road segments onto its canvas as stroked polylines, with optional dashed arrow
 * overlays, using styles chosen per segment from the host's StyleParser. draw hands off to
 * drawTile, which fetches the tile's TileRoads from the LayerHost, projects segment coordinates
 * into tile pixels, strokes the road path and then the arrows, and records the roads' version and
 * zoom in the tile's TileState. needsUpdate compares that recorded state with the host's current
 * roads to decide when a redraw is due. The Paint and Path objects are static, so all instances
 * share them.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

public final class RoadRenderer
    implements TileLayer
{

    /**
     * Keeps the host that supplies roads, the style parser, the map controller and visibility;
     * lastNightMode starts false until the first draw.
     */
    public RoadRenderer(LayerHost layerhost)
    {
        lastNightMode = false;
        provider = layerhost;
    }

    /**
     * Returns true once at least one segment got a style for this zoom and passed its bounding-box
     * test. Returns false when hidden, when there are no roads, or when anything throws, since the
     * outer catch swallows every Throwable. Styles are cached on each segment and reused until the
     * night mode stored on TileRoads differs from the controller's.
     */
    private boolean drawTile(Tile tile, Canvas canvas)
    {
        if(!isVisible())
        {
            return false;
        }
        try
        {
            TileRoads tileroads = provider.getRoads(tile);
            if(tileroads == null)
            {
                return false;
            }
            // zoomIndex counts levels below 23 and also indexes each LineStyle array; for
            // tile.zoom 20 it is 3, scale is 8, and tile i = 5 puts originX at 5 * 8 * 128 = 5120
            // in road coordinates.
            int zoomIndex = 23 - tile.zoom;
            float scale = (float)Math.pow(2D, zoomIndex);
            float tileSize = Tile.m();
            int originX = (int)(tile.i * scale * 128F);
            int originY = (int)(tile.j * scale * 128F);
            StyleParser styleparser = provider.getStyleParser();
            int segmentCount = tileroads.segmentCount;
            // Compared with the mode these roads' styles were chosen in, so a flip forces every
            // segment's cached styles of each tile to be chosen again.
            boolean nightModeChanged = tileroads.nightMode != provider.getMapController().isNightMode();
            lastNightMode = provider.getMapController().isNightMode();
            // Storing the mode on the TileRoads lets later draws of the same roads skip
            // re-selection.
            tileroads.nightMode = lastNightMode;
            boolean drawn = false;
            for(int index = 0; index < segmentCount; index++)
            {
                RoadSegment segment = tileroads.segments[index];
                LineStyle styles[] = segment.styles;
                if(styles == null || nightModeChanged)
                {
                    int styleId;
                    // night-mode styles are stored under the day id + 100
                    if(lastNightMode)
                    {
                        styleId = segment.styleId + 100;
                    } else
                    {
                        styleId = segment.styleId;
                    }
                    // selectStyles may ignore styleId: a positive segment speed first looks for
                    // any style whose speed range covers it.
                    styles = styleparser.selectStyles(styleId, zoomIndex, segment.speed);
                    // A night id with no style falls back to the day id; a segment left with null
                    // styles is looked up again on every draw because the null check above stays
                    // true.
                    if(styles == null && lastNightMode)
                    {
                        styles = styleparser.selectStyles(segment.styleId, zoomIndex, segment.speed);
                    }
                    segment.styles = styles;
                }
                if(styles == null)
                {
                    continue;
                }
                // Each styles array has one slot per zoom level; an empty slot skips the segment
                // at this zoom.
                LineStyle style = styles[zoomIndex];
                if(style == null)
                {
                    continue;
                }
                // The segment's bounding box is shifted by the tile origin, scaled to pixels and
                // widened by padding on each side before going to Utils.a; padding 3 and a box
                // from pixel 10 to 50 give x 7 and width 46. A false result skips the segment.
                int padding = style.padding;
                int doublePadding = padding << 1;
                float pixelScale = tileSize / scale;
                if(!Utils.a((int)((segment.minX - originX) * pixelScale) - padding, (int)((segment.minY - originY) * pixelScale) - padding, (int)((segment.maxX - segment.minX) * pixelScale) + doublePadding, (int)((segment.maxY - segment.minY) * pixelScale) + doublePadding))
                {
                    continue;
                }
                // lineScale is pixelScale times Tile.o(), the same product used for arrowScale, so
                // road line and arrows share one projection.
                float lineScale = Tile.o() * pixelScale;
                float width = style.lineWidth;
                if(Tile.p())
                {
                    width = (float)(width * 1.5D);
                }
                // Each width class above 1 thins the stroke by streetWidthModifier: lineWidth 6,
                // modifier 1 and widthClass 3 give 6 - 1 * 2 = 4, or 9 - 2 = 7 when Tile.p()
                // widens the base by 1.5.
                float strokeWidth = width - style.streetWidthModifier * (segment.widthClass - 1);
                // halfWidth comes from Utils.a(strokeWidth) and, doubled as fullWidth, grows each
                // step's box before that step's Utils.a test.
                int halfWidth = Utils.a(strokeWidth);
                int fullWidth = halfWidth << 1;
                // points holds interleaved x, y pairs and coordinateCount counts ints, not points,
                // so the loop below steps by 2 starting at the second pair.
                int points[] = segment.points;
                int coordinateCount = segment.coordinateCount;
                int prevX = (int)((points[0] - originX) * lineScale);
                int prevY = (int)((points[1] - originY) * lineScale);
                strokePaint.setColor(style.lineColor);
                strokePaint.setStrokeWidth(strokeWidth);
                linePaint.setColor(style.lineColor);
                linePaint.setStrokeWidth(strokeWidth);
                linePath.rewind();
                linePath.moveTo(prevX, prevY);
                float lastY = 0.0F;
                boolean lastVisible = false;
                float lastX = 0.0F;
                float lastDirX = 0.0F;
                float lastDirY = 0.0F;
                float endX = 0.0F;
                float endY = 0.0F;
                boolean started = false;
                for(int point = 2; point < coordinateCount; point += 2)
                {
                    int x = (int)((points[point] - originX) * lineScale);
                    int y = (int)((points[point + 1] - originY) * lineScale);
                    // Repeated points are skipped, which also keeps length above zero for the
                    // divisions below.
                    if(prevX != x || prevY != y)
                    {
                        int dx = x - prevX;
                        int dy = y - prevY;
                        float length = (float)Math.sqrt(dx * dx + dy * dy);
                        float dirX = dx / length;
                        float dirY = dy / length;
                        // A step whose padded box fails Utils.a is not stroked: the path only
                        // moves to its end, opening a gap, and lastVisible records that the latest
                        // step was hidden.
                        if(Utils.a((x > prevX ? prevX : x) - halfWidth, (y > prevY ? prevY : y) - halfWidth, Utils.a(dx) + fullWidth, Utils.a(dy) + fullWidth))
                        {
                            // the line is extended by 4 pixels at both ends
                            if(!started)
                            {
                                // started is never cleared, so only the first visible step of the
                                // segment gets the backward extension; later visible runs continue
                                // from the moveTo left by the hidden step before them.
                                linePath.moveTo(prevX - dirX * 4F, prevY - dirY * 4F);
                            }
                            lastX = x;
                            lastY = y;
                            linePath.lineTo(lastX, lastY);
                            lastDirY = dirY;
                            lastDirX = dirX;
                            lastVisible = true;
                            started = true;
                        } else
                        {
                            linePath.moveTo(x, y);
                            lastVisible = false;
                        }
                        // endX and endY track the latest step's end pushed 4 pixels onward,
                        // whether or not that step was visible.
                        endX = x + dirX * 4F;
                        prevY = y;
                        endY = y + dirY * 4F;
                        prevX = x;
                    }
                }

                // When the final step was hidden, the forward extension is rebuilt from the last
                // visible step's end and direction; if no step was visible those stay 0, giving
                // moveTo(0, 0) then lineTo(0, 0).
                if(!lastVisible)
                {
                    linePath.moveTo(lastX, lastY);
                    endX = lastX + lastDirX * 4F;
                    endY = lastY + lastDirY * 4F;
                }
                linePath.lineTo(endX, endY);
                // Only linePaint draws the road line; its round caps and corner rounding shape
                // the ends and joins.
                canvas.drawPath(linePath, linePaint);
                // Arrows follow the same points as a repeating pattern of dash then space, each
                // dash ending in a two-stroke arrowhead. carry is how far into the next step the
                // current period still reaches, so the pattern runs on across steps of this
                // segment and restarts at 0 for each segment.
                if(style.hasArrows)
                {
                    float arrowScale = pixelScale * Tile.o();
                    int halfThickness = Utils.a(style.thickness) >> 1;
                    int fullThickness = halfThickness << 1;
                    int arrowPoints[] = segment.points;
                    int arrowCoordinateCount = segment.coordinateCount;
                    strokePaint.setColor(style.arrowColor);
                    arrowPaint.setColor(style.arrowColor);
                    arrowPath.rewind();
                    int fromX = (int)((arrowPoints[0] - originX) * arrowScale);
                    int fromY = (int)((arrowPoints[1] - originY) * arrowScale);
                    float carry = 0.0F;
                    for(int point = 2; point < arrowCoordinateCount; point += 2)
                    {
                        int toX = (int)((arrowPoints[point] - originX) * arrowScale);
                        int toY = (int)((arrowPoints[point + 1] - originY) * arrowScale);
                        // Only steps that move advance fromX and fromY; a step whose box fails
                        // Utils.a still advances them but leaves carry unchanged, so the pattern
                        // does not progress along hidden steps.
                        if(fromX != toX || fromY != toY)
                        {
                            int dx = toX - fromX;
                            int absDx = Utils.a(dx);
                            int dy = toY - fromY;
                            int absDy = Utils.a(dy);
                            int left = toX > fromX ? fromX : toX;
                            int top;
                            if(toY > fromY)
                            {
                                top = fromY;
                            } else
                            {
                                top = toY;
                            }
                            if(Utils.a(left - halfThickness, top - halfThickness, absDx + fullThickness, absDy + fullThickness))
                            {
                                Path path = arrowPath;
                                if(dx != 0 || dy != 0)
                                {
                                    float startX = fromX;
                                    float startY = fromY;
                                    float targetX = toX;
                                    float spanX = targetX - startX;
                                    float targetY = toY;
                                    float spanY = targetY - startY;
                                    float segmentLength = (float)Math.sqrt(dx * dx + dy * dy);
                                    float dirX = spanX / segmentLength;
                                    float dirY = spanY / segmentLength;
                                    float gap = style.space;
                                    float dashLength = style.dash;
                                    float period = dashLength + gap;
                                    float headHeight = style.arrowHeight;
                                    float headLength = style.arrowLength;
                                    float lineThickness = style.thickness;
                                    // The normal is the direction turned a quarter turn and sized
                                    // to headHeight; each head stroke runs from the tip back
                                    // headLength along the line and out to one side by that
                                    // normal.
                                    float normalX = -dirY * headHeight;
                                    float normalY = dirX * headHeight;
                                    strokePaint.setStrokeWidth(lineThickness);
                                    arrowPaint.setStrokeWidth(lineThickness);
                                    // finish the dash carried over from the previous segment
                                    if(carry > gap)
                                    {
                                        // carry above gap means the previous step ended inside a
                                        // dash, and carry minus gap is its unfinished length. If
                                        // this step is long enough, the pending arrowPath piece is
                                        // extended to the dash tip and the head drawn; otherwise
                                        // it runs to the step end and the dash continues into the
                                        // next step.
                                        float rest = carry - gap;
                                        if(segmentLength >= rest)
                                        {
                                            float offsetX = dirX * rest;
                                            float tipX = startX + offsetX;
                                            float offsetY = rest * dirY;
                                            float tipY = startY + offsetY;
                                            float baseX = tipX - dirX * headLength;
                                            float baseY = tipY - dirY * headLength;
                                            path.lineTo(tipX, tipY);
                                            canvas.drawLine(tipX, tipY, baseX + normalX, baseY + normalY, strokePaint);
                                            canvas.drawLine(tipX, tipY, baseX - normalX, baseY - normalY, strokePaint);
                                        } else
                                        {
                                            path.lineTo(targetX, targetY);
                                        }
                                    }
                                    // A step no longer than carry lies wholly inside the
                                    // continuing dash or gap, so it only uses up carry.
                                    if(segmentLength <= carry)
                                    {
                                        carry -= segmentLength;
                                    } else
                                    {
                                        float remaining = segmentLength - carry;
                                        float dashStartX = startX + dirX * carry;
                                        float dashStartY = startY + dirY * carry;
                                        // With dash 10 and space 5 (period 15) and carry 0, a
                                        // 40-unit step gives 2 whole periods and tail 10; the tail
                                        // holds a full dash, so 3 dashes end at 10, 25 and 40 and
                                        // carry becomes 15 - 10 = 5, exactly the gap. A 35-unit
                                        // step gives tail 5, carry 10 and a partial dash from 30
                                        // to 35 left in arrowPath, finished 5 units into the next
                                        // step.
                                        int dashCount = (int)(remaining / period);
                                        float tail = remaining - dashCount * period;
                                        carry = period - tail;
                                        if(tail >= dashLength)
                                        {
                                            dashCount++;
                                        }
                                        float offset = 0.0F;
                                        // Whole dashes are drawn at once with strokePaint as
                                        // straight lines plus head strokes; only dashes spanning a
                                        // step end go through arrowPath with arrowPaint.
                                        for(int dashIndex = 0; dashIndex < dashCount; dashIndex++)
                                        {
                                            float tipOffset = offset + dashLength;
                                            float tipX = dashStartX + dirX * tipOffset;
                                            float tipY = dashStartY + dirY * tipOffset;
                                            float baseX = tipX - dirX * headLength;
                                            float baseY = tipY - dirY * headLength;
                                            canvas.drawLine(tipX, tipY, baseX + normalX, baseY + normalY, strokePaint);
                                            canvas.drawLine(tipX, tipY, baseX - normalX, baseY - normalY, strokePaint);
                                            canvas.drawLine(dashStartX + dirX * offset, dashStartY + dirY * offset, tipX, tipY, strokePaint);
                                            offset += period;
                                        }

                                        // Drawing and rewinding here flushes any finished
                                        // cross-step dash before a new partial dash is started on
                                        // the same path.
                                        canvas.drawPath(path, arrowPaint);
                                        path.rewind();
                                        if(tail < dashLength)
                                        {
                                            float tailOffset = period * dashCount;
                                            path.moveTo(dashStartX + dirX * tailOffset, dashStartY + dirY * tailOffset);
                                            path.lineTo(targetX, targetY);
                                        }
                                    }
                                }
                            }
                            fromY = toY;
                            fromX = toX;
                        }
                    }

                    // Flushes a partial dash still pending when the segment's points run out.
                    canvas.drawPath(arrowPath, arrowPaint);
                    arrowPath.rewind();
                }
                // drawn becomes true once a segment has passed the style and box tests, even when
                // none of its steps was visible.
                drawn = true;
            }

            try
            {
                // Records the drawn roads' version and zoom in the state that tile.b(this)
                // returns, for needsUpdate to compare later; a failure here is ignored and does
                // not change the return value.
                TileState tilestate = (TileState)tile.b(this);
                tilestate.setVersion(tileroads.version);
                tilestate.zoom = tileroads.zoom;
            }
            catch(Throwable throwable) { }
            return drawn;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    @Override
    public final LayerData createData()
    {
        // Each tile gets its own TileState bound to this renderer.
        return new TileState(this);
    }

    @Override
    public final boolean needsUpdate(Tile tile)
    {
        // True when the host is visible, has roads for the tile, and the tile has no recorded
        // state, holds an older version, or recorded a zoom farther from the tile's zoom than the
        // current roads' zoom. Tile zoom 15, recorded zoom 13 and roads at zoom 14 give 2 - 1 = 1,
        // so the tile is redrawn with the closer data.
        LayerHost layerhost = provider;
        TileState tilestate = (TileState)tile.b(this);
        if(layerhost.isVisible())
        {
            TileRoads tileroads = layerhost.getRoads(tile);
            if(tileroads != null)
            {
                return tilestate == null || tilestate.getVersion() < tileroads.version || Math.abs(tilestate.zoom - tile.zoom) - Math.abs(tileroads.zoom - tile.zoom) > 0;
            }
        }
        return false;
    }

    @Override
    public final boolean draw(Tile tile, Canvas canvas)
    {
        return drawTile(tile, canvas);
    }

    @Override
    public final boolean isVisible()
    {
        return provider.isVisible();
    }

    @Override
    public final byte getLevel()
    {
        // Level 0 sorts ahead of any positive level under LayerLevelComparator's ascending order.
        return 0;
    }

    /**
     * Supplies roads, styles, night mode and visibility for every draw.
     */
    private final LayerHost provider;
    /**
     * Static, so every RoadRenderer shares these paints and paths, and their color and width are
     * rewritten for each segment drawn.
     */
    static Paint strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static Paint linePaint;
    static Paint arrowPaint;
    /**
     * Mode used in the latest style selection; decides whether night ids are requested.
     */
    private boolean lastNightMode;
    static Path linePath;
    static Path arrowPath;

    static 
    {
        // linePaint and arrowPaint are copied from strokePaint after this setup, so they start
        // with anti-aliasing, dither and stroke style; later changes to strokePaint do not reach
        // them.
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        linePaint = new Paint(strokePaint);
        // linePaint rounds joins with radius 15 and uses round caps; arrowPaint rounds joins of
        // cross-step dashes with radius 5.
        linePaint.setPathEffect(new CornerPathEffect(15F));
        linePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        arrowPaint = new Paint(strokePaint);
        arrowPaint.setPathEffect(new CornerPathEffect(5F));
        linePath = new Path();
        arrowPath = new Path();
        new Path();
    }
}

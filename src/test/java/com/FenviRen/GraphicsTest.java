/*
 * Tests RFCommon's window, bitmap, drawing and region calls by reading back positions, pixels and
 * region bounds. Windows are RFWindow views, each backed by its own bitmap. Drawing calls take a
 * canvas or bitmap, a clip region or null, and a mirror flag that flips x across the target's
 * width. Regions are combined by numeric operation codes, and 0 gives null.
 */
package com.FenviRen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.view.View;
import org.junit.Test;

/** Windows, drawing, bitmaps and regions, as the engine calls them. */
public class GraphicsTest extends AppTestBase
{
    @Test
    public void windowsNestMoveAndDraw()
    {
        RFWindow loParent = app.createWindow(null, 0, 0, 200, 100);
        RFWindow loChild = app.createWindow(loParent, 10, 20, 50, 40);
        assertSame(loParent, loChild.getParent());
        assertArrayEquals(new int[] {10, 20, 50, 40}, new int[] {loChild.getLeft(), loChild.getTop(), loChild.getWidth(), loChild.getHeight()});
        // New windows start out invisible.
        assertEquals(View.INVISIBLE, app.isWindowVisible(loChild));
        app.showWindow(loChild, View.VISIBLE);
        assertEquals(View.VISIBLE, app.isWindowVisible(loChild));
        // A child's index is one more than its parent's.
        assertEquals(app.getIndex(loParent) + 1, app.getIndex(loChild));

        Bitmap loBitmap = loChild.mBitmap;
        assertEquals(50, loBitmap.getWidth());
        app.getCanvas(loChild).drawColor(Color.RED);
        // Moving with setWindowPos keeps the same bitmap, so the red fill survives the move.
        app.setWindowPos(loChild, 5, 6, 0, 0, 1);
        assertEquals(5, loChild.getLeft());
        assertSame(loBitmap, loChild.mBitmap);
        assertEquals(Color.RED, app.getWindowBitmap(loChild, 0, 0, 10, 10).getPixel(5, 5));

        Bitmap loScreen = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // onDraw copies the window's bitmap onto the canvas; with mbOverride set, it paints black
        // instead.
        loChild.onDraw(new Canvas(loScreen));
        assertEquals(Color.RED, loScreen.getPixel(1, 1));
        loChild.mbOverride = true;
        loChild.onDraw(new Canvas(loScreen));
        assertEquals(Color.BLACK, loScreen.getPixel(1, 1));

        // A compatible bitmap gets the requested size, not the window's size.
        assertEquals(30, app.createCompatibleBitmap(loChild, 60, 30).getHeight());
        RFWindow loOther = app.createWindow(loParent, 0, 0, 5, 5);
        // loChild moves behind loOther, so it is at index 1 among the parent's two children.
        app.bringWindowToTop(loChild, loParent);
        assertSame(loChild, loParent.getChildAt(1));
        // A null new parent puts the window under RFClient.mViews.
        app.setParent(loOther, loParent, null);
        assertSame(RFClient.mViews, loOther.getParent());
        app.updateIndex(loOther);
        assertEquals(loChild.miIndex, loOther.miIndex);
        // destroyWindow returns the destroyed window's index and detaches it from its parent.
        assertEquals(loChild.miIndex, app.destroyWindow(loChild, loParent));
        assertNull(loChild.getParent());
    }

    @Test
    public void drawingLandsWhereAskedMirroredAndClipped()
    {
        Bitmap loBmp = app.createBitmap(100, 50);
        Canvas loCanvas = app.createCanvas(loBmp);
        // Clips to the left half, x 0 to 50 of the 100-pixel width.
        Region loLeftHalf = app.createRegion(0, 0, 50, 50);

        // A red fill over the whole bitmap, clipped to the left half, leaves the right half
        // transparent (0).
        app.drawGradient(loCanvas, 0, 0, 100, 50, Color.RED, Color.RED, 0, false, loLeftHalf);
        assertEquals(Color.RED, loBmp.getPixel(25, 25));
        assertEquals(0, loBmp.getPixel(75, 25));

        // Mirrored, the line from x 0 to 40 at y 10 lands on x 60 to 100, so (80, 10) turns blue,
        // while (80, 20), 10 pixels away and beyond the 4-pixel width, stays empty.
        app.drawLine(loCanvas, 0, 10, 40, 10, Color.BLUE, 4, true, null, 255);
        assertEquals(Color.BLUE, loBmp.getPixel(80, 10));
        assertEquals(0, loBmp.getPixel(80, 20));

        Bitmap loGreen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        loGreen.eraseColor(Color.GREEN);
        // Mirrored, the box x 0 to 10 lands on 90 to 100, and the 4 by 4 source is stretched to
        // fill it.
        app.drawImage(loCanvas, loGreen, 0, 30, 10, 40, true, null, 255, false);
        assertEquals(Color.GREEN, loBmp.getPixel(95, 35));
        // This destination, x 60 to 70, lies outside the left-half clip, so nothing is drawn.
        app.drawImage(loBmp, loGreen, 60, 40, 70, 50, 0, 0, 4, 4, false, loLeftHalf, 255);
        assertEquals(0, loBmp.getPixel(65, 45));
        // A mask of all-zero alpha leaves the red underneath unchanged.
        app.drawImageWithAlpha(loCanvas, loGreen, 10, 40, 20, 50, false, null, new byte[16]);
        assertEquals(Color.RED, loBmp.getPixel(15, 45));

        int[] loSize = new int[2];
        // Text drawn into the right half reports its size in loSize, which matches getTextMetrics
        // for the same height and style; counting black pixels in the top half confirms it was
        // drawn.
        app.drawText(loCanvas, "WWW", 50, 0, 100, 50, null, 0, 0, Color.BLACK, 20, 0, 0, false, true, false, false, loSize);
        assertArrayEquals(app.getTextMetrics(20, 0, "WWW"), loSize);
        int liBlack = 0;
        for(int x = 50; x < 100; x++)
            for(int y = 0; y < 25; y++)
                if(loBmp.getPixel(x, y) == Color.BLACK)
                    liBlack++;
        assertTrue(liBlack > 10);
    }

    @Test
    public void bitmapsRoundTrip()
    {
        // Six pixels form a 3 by 2 image, listed row by row.
        int[] liPixels = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};
        Bitmap loBmp = app.createPixelBitmap(liPixels, 3, 2);
        // Copying, encoding to BMP bytes and decoding again must give back the same pixels and
        // size.
        Bitmap loBack = app.extractBMP(app.getBMPData(app.copyBitmap(loBmp)));
        assertArrayEquals(liPixels, app.getBitmapPixels(loBack));
        assertEquals(3, app.getBitmapWidth(loBack));
        assertEquals(2, app.getBitmapHeight(loBack));
        Bitmap loResized = app.resizeBitmap(loBmp, 30, 20);
        assertEquals(30, loResized.getWidth());
        // Clipping takes a width and a height: 12 by 8 starting at (10, 5).
        Bitmap loClipped = app.getClippedBitmap(loResized, 10, 5, 12, 8);
        assertEquals(12, loClipped.getWidth());
        assertEquals(8, loClipped.getHeight());
    }

    @Test
    public void regionsCombine()
    {
        Region loA = app.createRegion(0, 0, 10, 10);
        Region loB = app.createRegion(5, 5, 15, 15);
        // Code 2 gives the union's bounds and 1 the intersection; 3 acts as exclusive-or and 4 as
        // A minus B, since (7, 7) lies in both squares.
        assertArrayEquals(new int[] {0, 0, 15, 15}, app.getRect(app.combineRegion(loA, loB, 2)));
        assertArrayEquals(new int[] {5, 5, 10, 10}, app.getRect(app.combineRegion(loA, loB, 1)));
        Region loXor = app.combineRegion(loA, loB, 3);
        assertTrue(loXor.contains(2, 2) && !loXor.contains(7, 7));
        Region loDiff = app.combineRegion(loA, loB, 4);
        assertTrue(loDiff.contains(2, 2) && !loDiff.contains(7, 7));
        assertNull(app.combineRegion(loA, loB, 0));

        // The copy is separate: growing and shifting it leaves loA's bounds unchanged.
        Region loCopy = app.copyRegion(loA);
        app.combineRegion(loCopy, 20, 0, 30, 10, 2);
        app.translateRegion(loCopy, 1, 2);
        // The union with 20..30 spans 0..30 by 0..10, and the shift by (1, 2) gives 1, 2, 31, 12.
        assertArrayEquals(new int[] {1, 2, 31, 12}, app.getRect(loCopy));
        assertArrayEquals(new int[] {0, 0, 10, 10}, app.getRect(loA));
    }

    @Test
    public void bevelAndShadowRegions()
    {
        // With a bevel of 2, points near the corners such as (0,0), (0,19) and (1,0) fall outside,
        // while (1,1), (1,18) and the centre stay inside.
        Region loBevel = app.createBevelRegion(0, 0, 20, 20, 2, new short[] {1, 0});
        assertTrue(loBevel.contains(1, 1) && loBevel.contains(1, 18) && loBevel.contains(10, 10));
        assertFalse(loBevel.contains(0, 0) || loBevel.contains(0, 19) || loBevel.contains(1, 0));

        Region loShadow = app.createShadowRegion(0, 0, 10, 10);
        // Its bounds reach 13 and 14, and it holds (11,5) and (9,9) but not the centre (5,5), so
        // it is a band along the edges rather than a filled rectangle.
        assertArrayEquals(new int[] {0, 0, 13, 14}, app.getRect(loShadow));
        assertTrue(loShadow.contains(11, 5) && loShadow.contains(9, 9) && !loShadow.contains(5, 5));

        Region loRound = app.createShadowRegion(0, 0, 10, 10, 2, new short[] {0, 0});
        // The rounded form keeps edge points such as (12,6) and (6,13) but drops corner points
        // (12,12), (12,4) and (4,13).
        assertTrue(loRound.contains(12, 6) && loRound.contains(6, 13));
        assertFalse(loRound.contains(12, 12) || loRound.contains(12, 4) || loRound.contains(4, 13));
    }
}

/*
 * Checks the overlays laid over the photo: image stickers and snaps from the strip, captions, and
 * text built in the text panel. It also checks how taps and drags focus, move, turn, resize,
 * delete and recolour them. overlays() lists the StickerView children of the photo layout in child
 * order, so index 0 is the bottom overlay and the last is drawn on top. Touch coordinates are
 * compared directly with getContentRect(). pixel() renders a view off screen to check what it
 * draws, such as handles that appear only once an overlay is focused.
 */
package com.pelvotia.application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvotia.application.b.ColorPickerAdapter;
import com.pelvotia.application.d.StickerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverlaysTest extends EditorTestBase {

    private List<StickerView> overlays() {
        ViewGroup photoLayout = view(R.id.rlphoto);
        List<StickerView> overlays = new ArrayList<>();
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            if (photoLayout.getChildAt(i) instanceof StickerView) {
                overlays.add((StickerView) photoLayout.getChildAt(i));
            }
        }
        return overlays;
    }

    private static int pixel(View view, int x, int y) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private RecyclerView strip() {
        return view(R.id.rvselect);
    }

    private TextView preview() {
        return view(R.id.afltext);
    }

    private void done() {
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
    }

    /**
     * Sends only one move, so the overlay sees a single jump from the start point to the end
     * point, where the finger also lifts.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void doubleTap(StickerView overlay) {
        Rect rect = overlay.getContentRect();
        // Two taps at the content centre count as a double tap, which reopens the text panel for a
        // text overlay.
        tap(rect.centerX(), rect.centerY());
        tap(rect.centerX(), rect.centerY());
    }

    private void addText(String text) {
        click(R.id.ictext);
        ((EditText) view(R.id.edtext)).setText(text);
        done();
        settle();
    }

    @Test
    public void stickerAndSnapAddCentredImageOverlaysThatShowHandlesOnceFocused() throws Exception {
        start();
        click(R.id.icsnap);
        tapItem(strip(), 0);
        tapItem(strip(), 1);

        assertEquals(2, overlays().size());
        StickerView sticker = overlays().get(1);
        assertEquals("stickers/sticker_00001.png", sticker.getTag());
        // 128 x 128 scaled to half the 360 px screen, centred in the 360 px square
        assertEquals(new Rect(90, 90, 270, 270), sticker.getContentRect());
        // Before any tap the corner is transparent, because no handle is drawn on an unfocused
        // overlay.
        assertEquals(Color.TRANSPARENT, pixel(sticker, 90, 90));

        // The centre tap hits the sticker added last, and focusing it makes its corner handle
        // paint.
        tap(180, 180);
        assertTrue(sticker.isFocusable());
        assertEquals(Color.rgb(229, 57, 53), pixel(sticker, 90, 90));
    }

    @Test
    public void captionColourHandleOpensPickerAndPickedColourTintsIt() throws Exception {
        start();
        click(R.id.icabc);
        tapItem(strip(), 0);
        StickerView caption = overlays().get(0);
        assertTrue(caption.isEditable());
        Rect rect = caption.getContentRect();

        tap(rect.centerX(), rect.centerY());
        // The top-right corner of a focused caption is its colour handle, which swaps the strip's
        // adapter for a colour picker.
        tap(rect.right, rect.top);
        assertTrue(strip().getAdapter() instanceof ColorPickerAdapter);
        tapItem(strip(), 2);

        // Item 2 of the picker is the same colour the text panel's item 2 gives, and the caption's
        // centre is drawn in it.
        assertEquals(Color.parseColor("#e60012"), pixel(caption, rect.centerX(), rect.centerY()));
    }

    @Test
    public void textPanelStylesPreviewAndDoneAddsOverlayHoldingTheStyle() throws Exception {
        start();
        click(R.id.ictext);
        assertEquals(View.VISIBLE, view(R.id.rltext).getVisibility());
        ((EditText) view(R.id.edtext)).setText("Hello");
        assertEquals("Hello", preview().getText().toString());

        click(R.id.ivchangefont);
        tapItem((RecyclerView) view(R.id.rvtext), 1);
        click(R.id.ivchangecolor);
        tapItem((RecyclerView) view(R.id.rvtext), 2);
        assertEquals(Color.parseColor("#e60012"), preview().getCurrentTextColor());
        // One click moves alignment off centre, and the overlay below records that state as 2.
        click(R.id.ivalign);
        click(R.id.ivcircle);
        assertEquals(1.6f, preview().getShadowRadius(), 1e-5f);
        done();

        assertEquals(View.GONE, view(R.id.rltext).getVisibility());
        StickerView overlay = overlays().get(0);
        assertEquals("Hello", overlay.getText());
        assertEquals("#e60012", overlay.getColor());
        assertEquals("fonts/Roboto-Light.ttf", overlay.getFont());
        assertEquals(2, overlay.getAlign());
        assertEquals(1, overlay.getCircle());
    }

    @Test
    public void doneWithEmptyTextAddsNothing() throws Exception {
        start();
        addText("");

        assertEquals(0, overlays().size());
    }

    @Test
    public void alignmentCyclesCentreLeftRight() throws Exception {
        start();
        click(R.id.ictext);
        click(R.id.ivalign);
        // Only the horizontal bits of gravity are compared, since the preview may also carry a
        // vertical gravity.
        assertEquals(Gravity.LEFT, preview().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        click(R.id.ivalign);
        assertEquals(Gravity.RIGHT, preview().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        click(R.id.ivalign);
        assertEquals(Gravity.CENTER_HORIZONTAL, preview().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void doubleTapReopensPanelWithTheOverlayAndDoneUpdatesItInPlace() throws Exception {
        start();
        addText("Hello");
        StickerView overlay = overlays().get(0);

        doubleTap(overlay);
        assertEquals(View.VISIBLE, view(R.id.rltext).getVisibility());
        assertEquals("Hello", ((EditText) view(R.id.edtext)).getText().toString());
        ((EditText) view(R.id.edtext)).setText("Bye");
        done();

        // There is still one overlay: Done updates the overlay that was double tapped rather than
        // adding another, and ends its editing state.
        assertEquals(1, overlays().size());
        assertEquals("Bye", overlay.getText());
        assertFalse(overlay.isEditing());
    }

    @Test
    public void doneWithEmptyTextOnAnEditedOverlayKeepsItAndNextTextAddsAnother() throws Exception {
        start();
        addText("Hello");
        StickerView overlay = overlays().get(0);

        doubleTap(overlay);
        ((EditText) view(R.id.edtext)).setText("");
        done();
        // Empty text leaves the edited overlay unchanged but must still end the edit; otherwise
        // this Done would overwrite that overlay instead of adding a second one.
        addText("Bye");

        assertEquals(2, overlays().size());
        assertEquals("Hello", overlay.getText());
    }

    @Test
    public void textColourHandleReopensPanelAndBackLeavesOverlayAsItWas() throws Exception {
        start();
        addText("Hello");
        StickerView overlay = overlays().get(0);
        Rect rect = overlay.getContentRect();

        tap(rect.centerX(), rect.centerY());
        // On a text overlay the top-right handle reopens the text panel with its text, not the
        // colour picker a caption gets.
        tap(rect.right, rect.top);
        assertEquals(View.VISIBLE, view(R.id.rltext).getVisibility());
        assertEquals("Hello", preview().getText().toString());
        back();

        assertEquals(View.GONE, view(R.id.rltext).getVisibility());
        assertFalse(overlay.isEditing());
        // Back is taken by the open panel: the panel closes, the overlay leaves editing, and the
        // activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapFocusesTopmostOverlayAndTapElsewhereClearsFocus() throws Exception {
        start();
        click(R.id.icsnap);
        tapItem(strip(), 1);
        tapItem(strip(), 0);
        StickerView bottom = overlays().get(0);
        StickerView top = overlays().get(1);

        tap(180, 180);
        assertTrue(top.isFocusable());
        assertFalse(bottom.isFocusable());
        tap(100, 100);
        assertTrue(bottom.isFocusable());
        // A tap at (100, 100) must miss the top overlay and land on the bottom one, which then
        // becomes last among the overlays and so is drawn on top.
        assertSame(bottom, overlays().get(1));

        tap(10, 10);
        assertFalse(bottom.isFocusable());
    }

    @Test
    public void imageStickerHasNoColourHandle() throws Exception {
        start();
        click(R.id.icsnap);
        tapItem(strip(), 1);

        tap(180, 180);
        // (270, 90) is the top-right corner of the 90 to 270 content square, where a caption's
        // colour handle sits; an image sticker shows no picker there.
        tap(270, 90);
        assertFalse(strip().getAdapter() instanceof ColorPickerAdapter);
    }

    @Test
    public void dragMovesRotateHandleTurnsEditHandleResizesDeleteHandleRemoves() throws Exception {
        start();
        click(R.id.icsnap);
        tapItem(strip(), 1);
        StickerView sticker = overlays().get(0);
        tap(180, 180);

        // Dragging from the centre moves the overlay by the same (30, 20): left and top go to 90 +
        // 30 = 120 and 90 + 20 = 110.
        drag(180, 180, 210, 200);
        assertEquals(new Rect(120, 110, 300, 290), sticker.getContentRect());
        drag(210, 200, 180, 180);

        // the bottom-left corner, 135 degrees about the centre, dragged to 180 degrees
        drag(90, 270, 180 - 127.28f, 180);
        // The corner sits 90√2 ≈ 127.28 px from the centre and is dropped at that same distance,
        // so the square turns 45° without scaling. Its axis-aligned content rect widens to 180√2 ≈
        // 254.6, within 1 of 255.
        assertEquals(255, sticker.getContentRect().width(), 1);

        // The bottom-right corner is the resize handle; dragging it to the screen corner widens
        // the content rect to about 360.
        drag(sticker.getContentRect().right, sticker.getContentRect().bottom, 360, 360);
        assertEquals(360, sticker.getContentRect().width(), 2);

        Rect rect = sticker.getContentRect();
        // The top-left corner is the delete handle, and one tap removes the overlay from the
        // layout.
        tap(rect.left, rect.top);
        assertEquals(0, overlays().size());
    }

    @Test
    public void touchesMissingAnOverlayReachTheViewsBelow() throws Exception {
        start();
        click(R.id.icsnap);
        tapItem(strip(), 1);
        tap(180, 180);
        final int[] below = new int[1];
        view(R.id.image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                below[0]++;
                return true;
            }
        });

        touch(MotionEvent.ACTION_DOWN, 180, 180);
        // The down event over the focused sticker is consumed by the sticker and never reaches the
        // image view.
        assertEquals(0, below[0]);
        touch(MotionEvent.ACTION_UP, 180, 180);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A touch at (20, 20) misses the sticker's 90 to 270 square and is delivered to the image
        // view.
        assertNotEquals(0, below[0]);
    }
}

/*
 * Keeps one transform state (center, scale, angle) that getBitmapMatrix turns into a matrix, and
 * uses it in drawing, in getContentRect and, through that rect, in every handle hit test.
 * onTouchEvent picks a mode on ACTION_DOWN, changes that state on each ACTION_MOVE and ends the
 * mode on any other action. getContentRect, the handle checks and applyColor all dereference the
 * bitmap, so setBitmap must have been called first.
 */
package com.pelvotia.application.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One overlay on the photo. It fills photoLayout, so its own coordinates are photoLayout's, and
 * draws one bitmap turned by angle and scaled by scale about its center. While it is focusable it
 * draws a frame and handles at the corners of getContentRect(): delete top left, color top right
 * (editable overlays only), rotate bottom left, edit (resize) bottom right; then its own touches
 * move, turn and resize it. Touches that miss the bitmap and the handles pass on to the views
 * below. Text overlays also store their text, color, font, alignment and circle for a later edit.
 */
public class StickerView extends View {

    /**
     * NONE makes move events do nothing; it is set when a gesture ends and when a gesture starts
     * on the color handle.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int ROTATE = 2;
    private static final int RESIZE = 3;

    /**
     * Controls both whether the color handle is drawn and whether it can be hit, so the two always
     * agree.
     */
    private final boolean editable;
    /**
     * Used both as the drawn circle's radius and as the hit radius, e.g. 24 px at density 2.
     */
    private final int handleRadius;
    /**
     * Shared by the bitmap draw and the frame and handles; onDraw sets style and color again
     * before each use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    /**
     * Set when setBitmap asks for centering before the view has a size, and cleared once
     * onSizeChanged centers it.
     */
    private boolean centerPending;
    private float centerX;
    private float centerY;
    private float scale = 1f;
    private float angle;
    private int touchMode = NONE;
    /**
     * The previous event's position; MOVE adds the difference, so the sticker follows the finger
     * from where it was pressed.
     */
    private float lastX;
    private float lastY;
    /**
     * The gap between the touch angle and the sticker angle at the start of a rotate gesture, in
     * degrees.
     */
    private float startAngle;
    /**
     * The touch distance from center divided by the scale at the start of a resize, i.e. the
     * distance that would mean scale 1.
     */
    private float startDistance;

    /**
     * These fields are stored here for the editor; this class never draws or reads them itself.
     */
    private String text = "";
    private String color;
    private String font;
    private int align;
    private int circle;
    private boolean editing;

    public StickerView(Context context, boolean editable) {
        super(context);
        this.editable = editable;
        handleRadius = DisplayUtils.dpToPx(context, 12);
    }

    /**
     * center true places the bitmap unturned at its own size in the middle of the view; false
     * swaps the bitmap and keeps place, angle and scale.
     */
    public void setBitmap(Bitmap bitmap, boolean center) {
        this.bitmap = bitmap;
        if (center) {
            scale = 1f;
            angle = 0;
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
            // Before the first layout the size is 0, so onSizeChanged centers it instead.
            centerPending = getWidth() == 0;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Centers only once, while the flag is still set; later size changes keep the current
        // position.
        if (centerPending) {
            centerX = w / 2f;
            centerY = h / 2f;
            centerPending = false;
        }
    }

    private Matrix getBitmapMatrix() {
        Matrix matrix = new Matrix();
        // First moves the bitmap's center to the origin, so scaling and rotating happen about the
        // center; e.g. a 200x100 bitmap at scale 2, angle 90 and center (300, 400) maps its corner
        // (0, 0) through (-100, -50) and (-200, -100) to (100, -200), then to (400, 200).
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        matrix.postTranslate(centerX, centerY);
        return matrix;
    }

    /** The bounds of the bitmap as drawn. */
    public Rect getContentRect() {
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mapRect gives the axis-aligned box of the turned bitmap, so when turned the frame and
        // handles sit on the box's corners; the example above gives left 200, top 200, right 400,
        // bottom 600.
        getBitmapMatrix().mapRect(bounds);
        Rect rect = new Rect();
        bounds.round(rect);
        return rect;
    }

    private boolean isNear(int x, int y, int handleX, int handleY) {
        // Inclusive, so a point exactly handleRadius away still counts as a hit.
        return Math.hypot(x - handleX, y - handleY) <= handleRadius;
    }

    public boolean isOnDeleteHandle(int x, int y) {
        // Each handle check recomputes the rect from the current state, so it holds after any
        // move, turn or resize.
        Rect rect = getContentRect();
        return isNear(x, y, rect.left, rect.top);
    }

    public boolean isOnColorHandle(int x, int y) {
        Rect rect = getContentRect();
        return editable && isNear(x, y, rect.right, rect.top);
    }

    public boolean isOnRotateHandle(int x, int y) {
        Rect rect = getContentRect();
        return isNear(x, y, rect.left, rect.bottom);
    }

    public boolean isOnEditHandle(int x, int y) {
        Rect rect = getContentRect();
        return isNear(x, y, rect.right, rect.bottom);
    }

    /** Tints the bitmap: every pixel takes the color and keeps its alpha. */
    public void applyColor(int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint tint = new Paint();
        // SRC_IN keeps only each pixel's alpha and fills it with the color, so tinting again with
        // a new color replaces the old one instead of mixing with it.
        tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, tint);
        // The untinted bitmap is dropped here, so a later tint always starts from the tinted
        // pixels.
        bitmap = tinted;
        invalidate();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Redraws at once so the frame and handles appear or vanish with the focus change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the frame, until setBitmap has been called.
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, getBitmapMatrix(), paint);
        // The frame and handles are drawn after the bitmap, so they stay on top of it.
        if (isFocusable()) {
            Rect rect = getContentRect();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL);
            drawHandle(canvas, rect.left, rect.top, Color.rgb(229, 57, 53));
            if (editable) {
                drawHandle(canvas, rect.right, rect.top, Color.rgb(255, 179, 0));
            }
            drawHandle(canvas, rect.left, rect.bottom, Color.rgb(30, 136, 229));
            drawHandle(canvas, rect.right, rect.bottom, Color.rgb(67, 160, 71));
        }
    }

    private void drawHandle(Canvas canvas, int x, int y, int handleColor) {
        paint.setColor(handleColor);
        canvas.drawCircle(x, y, handleRadius, paint);
    }

    private float getTouchAngle(float x, float y) {
        // atan2 gives -180..180 degrees from the center; since y grows downward, a rise in degrees
        // is clockwise, the same way postRotate turns.
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    private float getTouchDistance(float x, float y) {
        return (float) Math.hypot(x - centerX, y - centerY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Returning false on ACTION_DOWN means no further events of this gesture come here, which
        // lets a touch outside the sticker reach the views below.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (bitmap == null || !isFocusable()) {
                return false;
            }
            // The delete handle is checked first, so it wins where handles overlap on a small
            // sticker; then rotate, edit and color follow.
            if (isOnDeleteHandle((int) x, (int) y)) {
                ((ViewGroup) getParent()).removeView(this);
                // The gesture is consumed even though the view has left its parent.
                return true;
            }
            if (isOnRotateHandle((int) x, (int) y)) {
                touchMode = ROTATE;
                // E.g. angle 30 and a touch at 120 degrees give startAngle 90; moving the finger
                // to 150 degrees sets angle 60, so the sticker turns without jumping.
                startAngle = getTouchAngle(x, y) - angle;
            } else if (isOnEditHandle((int) x, (int) y)) {
                touchMode = RESIZE;
                // E.g. scale 2 and a touch 100 px from the center give 50; moving the finger to
                // 150 px sets scale 3, so the size follows the finger's distance.
                startDistance = getTouchDistance(x, y) / scale;
            } else if (isOnColorHandle((int) x, (int) y)) {
                // The gesture is claimed so it does not reach the views below, but later moves
                // change nothing.
                touchMode = NONE;
            } else if (getContentRect().contains((int) x, (int) y)) {
                touchMode = MOVE;
            } else {
                return false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (touchMode == MOVE) {
                // Moves by the offset since the last event; the first MOVE is measured from the
                // DOWN point, stored below.
                centerX += x - lastX;
                centerY += y - lastY;
            } else if (touchMode == ROTATE) {
                angle = getTouchAngle(x, y) - startAngle;
            } else if (touchMode == RESIZE) {
                scale = getTouchDistance(x, y) / startDistance;
            }
            invalidate();
        } else {
            // UP, CANCEL and any other action end the gesture, so a later MOVE without a new DOWN
            // does nothing.
            touchMode = NONE;
        }
        // Updated for every handled event, including DOWN, so the next MOVE delta starts from
        // here.
        lastX = x;
        lastY = y;
        return true;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return align;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    public int getCircle() {
        return circle;
    }

    /**
     * Only stored; it is separate from editable, which is fixed in the constructor.
     */
    public void setEdit(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isEditable() {
        return editable;
    }
}

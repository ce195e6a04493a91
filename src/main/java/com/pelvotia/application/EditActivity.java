/*
 * Runs a single-photo editor screen. It loads the image named by the launching intent and shows it
 * in a GPU filter view inside a square layout. The user can add colour adjustments, a lookup
 * effect, a frame, sticker and text overlays and a touch-placed blur, and the result is flattened
 * to a JPEG. The int mode says which panel owns the toolbar's save/done item (0 none, 1 text, 2
 * blur, 3 adjust); onOptionsItemSelected and onKeyDown both branch on it to commit or cancel, then
 * return it to 0. Seven int fields hold the adjustments: the slider writes them, applyFilters
 * rebuilds one filter group from them plus selectedEffect, and the saved* copies let cancel roll
 * back. Overlays are StickerView children of photoLayout, hit-tested in dispatchTouchEvent, and
 * SaveTask captures photoLayout and hands the file path to SaveActivity.
 */
package com.pelvotia.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvotia.application.b.ColorGridAdapter;
import com.pelvotia.application.b.ColorPickerAdapter;
import com.pelvotia.application.b.FontAdapter;
import com.pelvotia.application.b.ThumbnailAdapter;
import com.pelvotia.application.c.BitmapLoader;
import com.pelvotia.application.c.BitmapTransformer;
import com.pelvotia.application.d.DisplayUtils;
import com.pelvotia.application.d.NoOpFilter;
import com.pelvotia.application.d.StickerView;
import com.pelvotia.application.d.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import me.grantland.widget.AutofitTextView;

/**
 * Everything the screen needs is set up in onCreate in one pass: the toolbar from intent extras,
 * then the source bitmap, views, listeners and slider, and finally the effects strip. Listeners
 * may read fields assigned later in onCreate because they only run after it returns.
 */
public class EditActivity extends BaseActivity {

    /**
     * Empty except while saveImage runs. It then holds the filtered bitmap so that photoLayout's
     * drawing cache includes the filtered photo, and it is cleared again in that method's finally
     * block.
     */
    private ImageView previewView;
    private ImageView frameButton;
    private ImageView adjustButton;
    private ImageView effectButton;
    private ImageView stickerButton;
    private ImageView captionButton;
    private ImageView textButton;
    private ImageView blurButton;
    private ImageView circleButton;
    private ImageView alignButton;
    /**
     * Laid exactly over photoLayout while blur mode is open. It shows the source at first and then
     * each BlurTask result, and its touch listener picks the point the blur is built around.
     */
    private ImageView blurView;
    /**
     * Holds the current frame over the photo; showFrame fills it at up to 1440 px, or clears it
     * for the frame_00001 entry.
     */
    private ImageView frameView;
    private ImageView exposureButton;
    private ImageView contrastButton;
    private ImageView temperatureButton;
    private ImageView sharpenButton;
    private ImageView highlightButton;
    private ImageView shadowButton;
    private ImageView vignetteButton;

    /**
     * Horizontal strip under the photo, shared by effects, frames, stickers, captions and the
     * sticker color picker; whichever was opened last owns its adapter.
     */
    private RecyclerView selectList;
    /**
     * Strip inside the text panel that shows either fonts or the colour grid, with a new adapter
     * each time one is opened.
     */
    private RecyclerView textList;

    /**
     * Live preview of the text being edited. The text watcher copies input into it, and on Done
     * its drawing cache becomes the overlay bitmap, so its colour, font, gravity and shadow are
     * what the overlay shows.
     */
    private AutofitTextView overlayText;

    private EditText textInput;

    /**
     * Adapter last put on selectList by an overlay's color handle; ACTION_UP in dispatchTouchEvent
     * compares selectList's adapter against it to keep overlay focus while a colour is picked.
     */
    private ColorPickerAdapter colorAdapter;

    private ThumbnailAdapter thumbnailAdapter;

    private RelativeLayout textPanel;
    private RelativeLayout blurPanel;
    private RelativeLayout photoLayout;
    private RelativeLayout sliderLayout;

    private LinearLayout adjustPanel;
    private LinearLayout controlPanel;

    private SeekBar seekBar;
    private TextView sliderLabel;
    private TextView titleView;

    private GPUImageView gpuImageView;
    private Drawable doneIcon;
    private Drawable saveIcon;
    /**
     * Reused by all four thumbnail loaders, each of which replaces it with its own folder's
     * prefixed paths; for example, a sticker file becomes stickers/ followed by its name.
     */
    private String[] assetNames;
    private String[] fontNames;
    private String savedPath;
    private int screenWidth;
    /**
     * True until setupToolbar runs, and again from a SaveTask's onPreExecute to its onPostExecute.
     * While it is true, onPrepareOptionsMenu shows the loader item instead of the save item.
     */
    private boolean loading = true;
    private int toolbarColor;
    private int toolbarWidgetColor;
    /**
     * Toolbar action that saves in mode 0 and confirms the open panel in modes 1 to 3. Its icon is
     * swapped between saveIcon and doneIcon to match.
     */
    private MenuItem saveMenuItem;
    private String toolbarTitle;
    /**
     * Last finished BlurTask result, reset to null each time blur mode opens. Done in mode 2 hands
     * it to the GPU view only when it is not null.
     */
    private Bitmap blurredBitmap;
    /**
     * Mask that BlurTask places around the touch point. onCreate scales it to a square two fifths
     * of the screen width, for example 432 px on a 1080 px screen.
     */
    private Bitmap maskBitmap;
    /**
     * Loaded photo, at most screen width wide after onCreate. Every blur starts from it, so a new
     * blur replaces the previous one instead of adding to it.
     */
    private Bitmap sourceBitmap;
    /**
     * Set during ACTION_DOWN when the touch hit an overlay or one of its handles; if it stays
     * false, ACTION_UP clears focus from all overlays.
     */
    private boolean touched;
    /**
     * Gate for updateBlurRegion: false while a BlurTask runs, so touches arriving then start no
     * new task.
     */
    private boolean ready;
    /**
     * Double-tap state. A first tap inside an overlay sets tapPending and lastTapTime, and a
     * second tap inside an overlay within 300 ms opens the text editor.
     */
    private boolean tapPending;

    private long lastTapTime;
    /**
     * Touch point on blurView; updateBlurRegion rewrites it to the mask's top-left corner before
     * starting BlurTask.
     */
    private int touchX;
    private int touchY;
    /**
     * Which panel is open: 0 none, 1 text, 2 blur, 3 adjust. The Back key and the toolbar items
     * both branch on it and set it back to 0.
     */
    private int mode;
    /**
     * Slider geometry set by setupSlider: thumbSize is the 30 dp thumb in px, centerX is half the
     * screen width, and sliderStepWidth is the spacing of the 13 markers. updateSliderValue uses
     * all three to place the value label.
     */
    private int thumbSize;
    private int centerX;
    private int sliderStepWidth;
    private int contrast = 0;
    /**
     * Adjustments held as slider progress. exposure and temperatureValue are neutral at 6 and
     * labelled as value minus 6; contrast, sharpen, highlight, shadow and vignette are neutral at
     * 0. applyFilters adds a filter only for values away from neutral.
     */
    private int exposure = 6;
    private int highlight = 0;
    private int sharpenValue = 0;
    private int temperatureValue = 6;
    /**
     * Colour, font path and text last applied through applyTextStyle; Done copies them into the
     * overlay being edited or into a new one.
     */
    private String textColor;
    /**
     * Hex colours offered by both the sticker color picker and the text colour grid; each entry is
     * read with Color.parseColor.
     */
    private String[] colorPalette = new String[]{"#ffffff", "#000000", "#e60012", "#499157", "#f44444", "#d38f23", "#0099cc", "#f9d1fa",
            "#c3e2cc", "#50e3c2", "#f24c4c", "#ffa0f5", "#3ebde0", "#f8d9f7", "#e3ac55", "#00cc9e", "#cc5200",
            "#8b00cc", "#cc008b", "#a3cc00"};
    /**
     * Which adjustment the slider controls: 1 exposure, 2 contrast, 3 sharpen, 4 highlight, 5
     * shadow, 6 temperature, 7 vignette, and 0 outside adjust mode. The title, the label text and
     * the field written on release all follow it.
     */
    private int adjustIndex;
    private String textContent;
    private String fontPath;
    /**
     * Path of the chosen effect thumbnail; the thumb_effect_00000 entry means no lookup filter is
     * added.
     */
    private String selectedEffect = "thumb_effect_00000";

    /**
     * Values as of the last Done in adjust mode. Cancelling by Back or by another toolbar item
     * copies them back and reruns applyFilters.
     */
    private int savedExposure = 6;
    private int savedContrast = 0;
    private int savedHighlight = 0;
    private int savedShadow = 0;
    private int savedSharpen = 0;
    private int savedTemperature = 6;
    private int savedVignette = 0;

    private int shadowValue = 0;
    private int vignetteValue = 0;

    /**
     * Shows the adjustment name for adjustIndex 1 to 7 in the toolbar title; any other index
     * leaves the title unchanged.
     */
    private void updateTitle() {
        try {
            if (adjustIndex == 1) {
                titleView.setText(getResources().getString(R.string.editexposure));
            } else if (adjustIndex == 2) {
                titleView.setText(getResources().getString(R.string.editcontrast));
            } else if (adjustIndex == 3) {
                titleView.setText(getResources().getString(R.string.editsharpen));
            } else if (adjustIndex == 4) {
                titleView.setText(getResources().getString(R.string.edithightlightsave));
            } else if (adjustIndex == 5) {
                titleView.setText(getResources().getString(R.string.editshadowsave));
            } else if (adjustIndex == 6) {
                titleView.setText(getResources().getString(R.string.edittemperature));
            } else if (adjustIndex == 7) {
                titleView.setText(getResources().getString(R.string.editvignette));
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /**
     * Flips the circle tag between 0 and 1 and adds or removes a white shadow on the preview text
     * to match. The tag is later stored on the overlay through setCircle and read back when it is
     * edited.
     */
    private void toggleCircle() {
        if (circleButton.getTag().equals(0)) {
            circleButton.setImageResource(R.drawable.iccirclepressed);
            circleButton.setTag(1);
            overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
        } else if (circleButton.getTag().equals(1)) {
            circleButton.setTag(0);
            circleButton.setImageResource(R.drawable.iccircle);
            overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }

    /**
     * Must be called after each new ThumbnailAdapter, because the listener is set on that
     * instance; every loader calls it right after creating the adapter.
     */
    private void bindThumbnailClicks() {
        thumbnailAdapter.setOnThumbnailClickListener(new ThumbnailAdapter.ThumbnailClickListener() {

            @Override
            public void onThumbnailClick(View v, String filePath) {
                // Thumbnail taps are ignored while the text, blur or adjust panel is visible.
                if (textPanel.getVisibility() == View.GONE && blurPanel.getVisibility() == View.GONE && adjustPanel.getVisibility() == View.GONE) {

                    // The marker in the path picks the action, and the first match wins, so a path
                    // holding two markers follows the earlier branch. An effect tap only stores
                    // the path and rebuilds the filter group.
                    if (filePath.contains("thumb_frame_")) {
                        showFrame(filePath);
                    } else if (filePath.contains("sticker_")) {
                        addSticker(filePath);
                    } else if (filePath.contains("text_")) {
                        addTextAsset(filePath);
                    } else if (filePath.contains("snap_")) {
                        addSnap(filePath);
                    } else if (filePath.contains("thumb_effect_")) {
                        selectedEffect = filePath;
                        applyFilters();
                    }
                }
            }
        });
    }

    /**
     * Colours the toolbar, its title view and the close icon with the values read by
     * readIntentExtras, so it must run after them. The title view stored here is used by every
     * later title change.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarWidgetColor);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setTextColor(toolbarWidgetColor);
        titleView.setText(toolbarTitle);
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), ViewUtils.TITLE_FONT_PATH));
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        backArrow.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backArrow);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Clearing loading here lets onPrepareOptionsMenu show the save item rather than the
        // loader.
        loading = false;
    }

    /**
     * Adds a text overlay from the snapshot bitmap and records the current text, colour, font,
     * align and circle tags on it, so a later edit can reload them. The view fills the layout and
     * is aligned to the image's top and bottom.
     */
    private void addOverlay(Bitmap bmp) {
        final StickerView overlay = new StickerView(this, true);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(overlay, params);
        overlay.setBitmap(bmp, true);
        overlay.setTag("text");
        overlay.setColor(textColor);
        overlay.setFont(fontPath);
        overlay.setText(textContent);
        overlay.setAlign((int) alignButton.getTag());
        overlay.setCircle((int) circleButton.getTag());
    }

    /**
     * Places a caption asset as an overlay. The thumbnail path without thumb_ names the full
     * image, which is loaded at up to 720 px and then fitted to half the screen width.
     */
    private void addTextAsset(String filePath) {
        final StickerView overlay = new StickerView(this, true);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(overlay, params);
        Bitmap bmp = BitmapLoader.loadSizedBitmap(this, new int[]{720, 720}, filePath.replace("thumb_", ""));

        int w;
        int h;
        // The longer side becomes half the screen width and the other side keeps the ratio. With a
        // 1080 px screen, a 400 by 200 image becomes 540 by 270, and a 300 by 600 image becomes
        // 270 by 540.
        if (bmp.getWidth() >= bmp.getHeight()) {
            w = screenWidth / 2;
            h = w * bmp.getHeight() / bmp.getWidth();
        } else {
            h = screenWidth / 2;
            w = h * bmp.getWidth() / bmp.getHeight();
        }
        overlay.setBitmap(BitmapTransformer.scale(bmp, w, h), true);
        overlay.setTag(filePath);
    }

    /**
     * An empty string for any argument leaves that setting unchanged, so the font and colour
     * pickers pass only their own value. A non-empty text is written to both the preview and the
     * input box.
     */
    private void applyTextStyle(String color, String font, String text) {
        if (!text.equals("")) {
            overlayText.setText(text);
            textInput.setText(text);
            textContent = text;
        }
        if (!color.equals("")) {
            overlayText.setTextColor(Color.parseColor(color));
            textColor = color;
        }
        if (!font.equals("")) {
            overlayText.setTypeface(Typeface.createFromAsset(getAssets(), font));
            fontPath = font;
        }
    }

    /**
     * Turns the tool buttons and the photo layout on or off together; each panel calls it with
     * false when it opens and with true when it closes.
     */
    private void setControlsClickable(boolean clickable) {

        frameButton.setClickable(clickable);
        effectButton.setClickable(clickable);
        stickerButton.setClickable(clickable);
        textButton.setClickable(clickable);
        captionButton.setClickable(clickable);
        blurButton.setClickable(clickable);
        adjustButton.setClickable(clickable);
        photoLayout.setClickable(clickable);
    }

    /**
     * frame_00001 removes the frame; any other thumbnail path, without thumb_, is loaded at up to
     * 1440 px into frameView.
     */
    private void showFrame(String filePath) {
        if (filePath.contains("frame_00001")) {
            frameView.setImageBitmap(null);
        } else {
            frameView.setImageBitmap(BitmapLoader.loadSizedBitmap(this, new int[]{1440, 1440}, filePath.replace("thumb_", "")));
        }
    }

    /**
     * Reads the toolbar colours and title from the intent, with app resources as defaults, and
     * then builds the toolbar.
     */
    @SuppressLint("PrivateResource")
    private void readIntentExtras(Intent intent) {
        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor", ContextCompat.getColor(this, R.color.appcolor));
        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor", ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        toolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        // An empty or missing title falls back to the edit-photo string.
        toolbarTitle = !TextUtils.isEmpty(toolbarTitle) ? toolbarTitle : getResources().getString(R.string.editphoto);

        setupToolbar();
    }

    /**
     * Registers the written JPEG in the media store's external images table, giving its file path
     * and the image/jpeg type.
     */
    private void insertMediaStore(String path) {
        ContentValues values = new ContentValues();
        values.put(android.provider.MediaStore.Images.ImageColumns.DATA, path);
        values.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Moves the slider and its label to value; exposure and temperature are labelled as value
     * minus 6, the other adjustments with the raw value. Any exception is swallowed.
     */
    private void updateSliderValue(int value) {
        try {
            seekBar.setProgress(value);
            if (adjustIndex == 1) {
                sliderLabel.setText(String.valueOf(value - 6));
            } else if (adjustIndex == 2) {
                sliderLabel.setText(String.valueOf(value));
            } else if (adjustIndex == 3) {
                sliderLabel.setText(String.valueOf(value));
            } else if (adjustIndex == 4) {
                sliderLabel.setText(String.valueOf(value));
            } else if (adjustIndex == 5) {
                sliderLabel.setText(String.valueOf(value));
            } else if (adjustIndex == 6) {
                sliderLabel.setText(String.valueOf(value - 6));
            } else if (adjustIndex == 7) {
                sliderLabel.setText(String.valueOf(value));
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderLabel.getLayoutParams();
            // The label's left margin follows the thumb: centerX minus thumbSize, plus (value
            // minus 6) steps. With a 1080 px screen, a 90 px thumb and 75 px steps, value 6 puts
            // it at 450, value 0 at 0 and value 12 at 900.
            params.setMargins(centerX - thumbSize + (value - 6) * sliderStepWidth, DisplayUtils.dpToPx(this, 5), 0, 0);
            sliderLabel.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds an image overlay sized the same way as addSticker. The path is loaded as given at up to
     * 512 px and kept as the view tag.
     */
    private void addSnap(String filePath) {
        final StickerView overlay = new StickerView(this, false);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(overlay, params);
        Bitmap bmp = BitmapLoader.loadSizedBitmap(this, new int[]{512, 512}, filePath);

        int w;
        int h;
        if (bmp.getWidth() >= bmp.getHeight()) {
            w = screenWidth / 2;
            h = w * bmp.getHeight() / bmp.getWidth();
        } else {
            h = screenWidth / 2;
            w = h * bmp.getWidth() / bmp.getHeight();
        }
        overlay.setBitmap(BitmapTransformer.scale(bmp, w, h), true);
        overlay.setTag(filePath);

    }

    /**
     * Adds a sticker overlay: loads the path at up to 512 px, fits its longer side to half the
     * screen width and tags the view with the path. Like addSnap it builds the StickerView with
     * false, while the text overlays pass true.
     */
    private void addSticker(String filePath) {
        final StickerView overlay = new StickerView(this, false);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(overlay, params);
        Bitmap bmp = BitmapLoader.loadSizedBitmap(this, new int[]{512, 512}, filePath);

        int w;
        int h;
        if (bmp.getWidth() >= bmp.getHeight()) {
            w = screenWidth / 2;
            h = w * bmp.getHeight() / bmp.getWidth();
        } else {
            h = screenWidth / 2;
            w = h * bmp.getWidth() / bmp.getHeight();
        }
        overlay.setBitmap(BitmapTransformer.scale(bmp, w, h), true);
        overlay.setTag(filePath);
    }

    /**
     * Saving needs write access to external storage. Without it, a request with code 102 is made,
     * and onRequestPermissionsResult calls this method again once access is granted.
     */
    private void requestSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale), 102);
        } else {
            new SaveTask().execute();
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; when no view has focus, nothing
     * happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a new filter group from all seven adjustments and the chosen effect, in a fixed
     * order: gamma, contrast, sharpen, highlight and shadow, white balance, vignette, then lookup.
     * Any exception leaves the previous filter in place.
     */
    private void applyFilters() {
        try {
            boolean hasEffect = false;
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            if (exposure != 6) {
                hasEffect = true;
                // Exposure maps to a gamma of 2 minus (1 + 0.1 per step away from 6). Progress 9
                // gives gamma 0.7, and progress 0 gives 1.6.
                float exposureLevel = exposure - 6;
                float v = 1 + (exposureLevel * 0.1f);
                GPUImageGammaFilter filter = new GPUImageGammaFilter();
                filter.setGamma(2 - v);
                group.addFilter(filter);
            }

            if (contrast != 0) {
                hasEffect = true;
                // Contrast is 1 plus a tenth per step, so 5 gives 1.5; at 0 no filter is added.
                float v = 1 + contrast * 0.1f;
                GPUImageContrastFilter filter = new GPUImageContrastFilter();
                filter.setContrast(v);
                group.addFilter(filter);
            }

            if (sharpenValue != 0) {
                hasEffect = true;
                // Sharpness is a tenth of the slider value, so 5 gives 0.5.
                float v = sharpenValue * 0.1f;
                GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter();
                sharpenFilter.setSharpness(v);
                group.addFilter(sharpenFilter);
            }

            // One filter serves both values. Highlights are 1 minus 0.08 per step, so 5 gives 0.6,
            // and shadows are 0.08 per step, so 5 gives 0.4.
            if (highlight != 0 || shadowValue != 0) {
                hasEffect = true;
                float v = 1 + highlight * -0.08f;
                float s = shadowValue * 0.08f;
                GPUImageHighlightShadowFilter highlightShadow = new GPUImageHighlightShadowFilter();
                highlightShadow.setHighlights(v);
                highlightShadow.setShadows(s);
                group.addFilter(highlightShadow);
            }

            if (temperatureValue != 6) {
                hasEffect = true;
                float tv;
                // Temperature moves from 5000 by 200 per step below 6 and by 400 per step above 6,
                // so 3 gives 4400 and 9 gives 6200.
                if (temperatureValue < 6) {
                    tv = 5000 + (temperatureValue - 6) * 200.0f;
                } else {
                    tv = 5000 + (temperatureValue - 6) * 400.0f;
                }
                GPUImageWhiteBalanceFilter temperatureFilter = new GPUImageWhiteBalanceFilter();
                temperatureFilter.setTemperature(tv);
                group.addFilter(temperatureFilter);
            }

            if (vignetteValue != 0) {
                hasEffect = true;

                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                float vignetteStart = 0.3f;
                // The vignette is centred, black and starts at 0.3; each step pulls its end value
                // 0.01 lower, so 20 gives 0.8.
                float vignetteRange = 1.0f - (vignetteValue * 0.01f);

                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(
                        centerPoint, new float[]{
                        0.0f,
                        0.0f,
                        0.0f},
                        vignetteStart,
                        vignetteRange);
                group.addFilter(vignetteFilter);
            }

            // The lookup image is the effect thumbnail path without thumb_, loaded at up to 512
            // px.
            if (!selectedEffect.contains("thumb_effect_00000")) {
                hasEffect = true;
                GPUImageTwoInputFilter glFilter = new GPUImageLookupFilter();
                glFilter.setBitmap(BitmapLoader.loadSizedBitmap(this, new int[]{512, 512}, selectedEffect.replace("thumb_", "")));
                group.addFilter(glFilter);
            }

            // With every value at neutral and no effect chosen, NoOpFilter replaces any earlier
            // group, so resetting every slider returns the plain image.
            if (hasEffect) {
                gpuImageView.setFilter(group);
                gpuImageView.requestRender();
            } else {
                gpuImageView.setFilter(new NoOpFilter());
                gpuImageView.requestRender();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the texts asset folder and turns each name into a texts/ path for the strip; every
     * file is shown, whether or not its name holds thumb_.
     */
    private void loadCaptions() {
        try {
            assetNames = getAssets().list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetNames != null) {
            for (int i = 0; i < assetNames.length; i++) {
                assetNames[i] = "texts/" + assetNames[i];
            }
            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectList.setAdapter(thumbnailAdapter);
            bindThumbnailClicks();
        }
    }

    /**
     * Lists the effects assets but keeps only names holding thumb_. The strip therefore shows only
     * thumbnails, and applyFilters reaches each full lookup image by dropping thumb_.
     */
    private void loadEffects() {
        try {
            assetNames = getAssets().list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetNames != null) {
            List<String> tmp = new ArrayList<>();
            for (int i = 0; i < assetNames.length; i++) {
                if (assetNames[i].contains("thumb_")) {
                    tmp.add("effects/" + assetNames[i]);
                }
            }
            assetNames = tmp.toArray(new String[tmp.size()]);

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectList.setAdapter(thumbnailAdapter);
            bindThumbnailClicks();
        }
    }

    /**
     * Lists the fonts folder as fonts/ paths for the text panel strip; a tap sets only the font,
     * through applyTextStyle.
     */
    private void loadFonts() {
        try {
            fontNames = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fontNames != null) {
            for (int i = 0; i < fontNames.length; i++) {
                fontNames[i] = "fonts/" + fontNames[i];
            }
            final FontAdapter fontAdapter = new FontAdapter(fontNames, this);
            textList.setAdapter(fontAdapter);
            fontAdapter.setOnFontSelectListener(new FontAdapter.FontSelectListener() {
                @Override
                public void onFontSelected(View view, String font) {
                    applyTextStyle("", font, "");
                }
            });
        }
    }

    /**
     * Works like loadEffects for frames: only thumbnail names are shown, and showFrame loads the
     * full frame by removing thumb_.
     */
    private void loadFrames() {
        try {
            assetNames = getAssets().list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetNames != null) {
            List<String> tmp = new ArrayList<>();
            for (int i = 0; i < assetNames.length; i++) {
                if (assetNames[i].contains("thumb_")) {
                    tmp.add("frames/" + assetNames[i]);
                }
            }
            assetNames = tmp.toArray(new String[tmp.size()]);

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectList.setAdapter(thumbnailAdapter);
            bindThumbnailClicks();
        }
    }

    /**
     * Builds the slider. It scales the thumb image to 30 dp and lays 13 marker images evenly
     * across the screen, less one thumb width at each end, with the middle marker matching value 6
     * in updateSliderValue. It also wires release to store the value and rebuild the filters.
     */
    private void setupSlider() {
        try {
            Bitmap sliderThumb = BitmapFactory.decodeResource(getResources(), R.drawable.slidersmall);
            thumbSize = DisplayUtils.dpToPx(this, 30);
            int stepSize = thumbSize / 3;
            Drawable d = new BitmapDrawable(getResources(), BitmapTransformer.scale(sliderThumb, thumbSize, thumbSize));
            seekBar.setThumb(d);
            int yPosition = thumbSize + stepSize;
            centerX = screenWidth / 2;
            // Markers are spaced by a twelfth of the screen width minus two thumbs. With 1080 px
            // and a 90 px thumb, the step is 75 px, and the 30 px markers run from 75 to 975.
            int screenSpace = screenWidth - (2 * thumbSize);
            sliderStepWidth = screenSpace / 12;
            int xStepPosition = thumbSize - (stepSize / 2);
            for (int step = 0; step < 13; step++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(stepSize, stepSize);
                params.setMargins(xStepPosition, yPosition, 0, 0);
                final ImageView sliderStep = new ImageView(this);
                sliderStep.setLayoutParams(params);
                sliderStep.setImageBitmap(sliderThumb);
                sliderLayout.addView(sliderStep);
                xStepPosition += sliderStepWidth;
            }
            // Brought to the front so the markers, which are added after it, do not cover it.
            seekBar.bringToFront();

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While the user drags, only the label moves; the value is stored and the
                    // image refiltered on release.
                    if (fromUser) {
                        updateSliderValue(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // On release, the progress goes into the field chosen by adjustIndex, then the
                // label is set and applyFilters rebuilds the image. The saved values stay
                // untouched until Done.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (adjustIndex == 1) {
                        exposure = seekBar.getProgress();
                    } else if (adjustIndex == 2) {
                        contrast = seekBar.getProgress();
                    } else if (adjustIndex == 3) {
                        sharpenValue = seekBar.getProgress();
                    } else if (adjustIndex == 4) {
                        highlight = seekBar.getProgress();
                    } else if (adjustIndex == 5) {
                        shadowValue = seekBar.getProgress();
                    } else if (adjustIndex == 6) {
                        temperatureValue = seekBar.getProgress();
                    } else if (adjustIndex == 7) {
                        vignetteValue = seekBar.getProgress();
                    }
                    updateSliderValue(seekBar.getProgress());
                    applyFilters();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists stickers as stickers/ paths; every file is shown, and a tap hands that same path to
     * addSticker.
     */
    private void loadStickers() {
        try {
            assetNames = getAssets().list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetNames != null) {
            for (int i = 0; i < assetNames.length; i++) {
                assetNames[i] = "stickers/" + assetNames[i];
            }
            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectList.setAdapter(thumbnailAdapter);
            bindThumbnailClicks();
        }
    }

    /**
     * With external storage mounted, the folder is Pictures/SAVE_FOLDER_NAME under external
     * storage; otherwise it is SAVE_FOLDER_NAME in the app's files directory.
     */
    private String getSaveDirectory() {
        String saveDirectory;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                saveDirectory = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + ViewUtils.SAVE_FOLDER_NAME;
            } catch (Exception e) {
                saveDirectory = Environment.getExternalStorageDirectory() + File.separator + ViewUtils.SAVE_FOLDER_NAME;
            }
        } else {
            saveDirectory = getFilesDir() + File.separator + ViewUtils.SAVE_FOLDER_NAME;
        }
        return saveDirectory;
    }


    /**
     * Starts a BlurTask only when a touch point is set and no task is running. The touch point is
     * moved to the mask's top-left so that the mask is centred on the touch.
     */
    private void updateBlurRegion() {
        if (touchX != -1 && touchY != -1 && ready) {
            // With a 432 px mask, a touch at 500,400 gives 284,184; a touch at 100,50 gives
            // negative values, which the next checks set to 0.
            touchX = touchX - (maskBitmap.getWidth() / 2);
            touchY = touchY - (maskBitmap.getHeight() / 2);

            if (touchX < 0) {
                touchX = 0;
            }

            if (touchY < 0) {
                touchY = 0;
            }

            if (touchX > sourceBitmap.getWidth()) {
                touchX = sourceBitmap.getWidth() - 10;
            }

            if (touchY > sourceBitmap.getHeight()) {
                touchY = sourceBitmap.getHeight() - 10;
            }
            new BlurTask(touchX, touchY).execute();
        }
    }

    /**
     * Takes every overlay out of edit state; it is used when text editing ends without applying
     * new text.
     */
    private void disableOverlayEditing() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    ((StickerView) (photoLayout.getChildAt(i))).setEdit(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());

            }
        }
    }

    /**
     * Removes focus from all overlays. dispatchTouchEvent calls it before focusing the touched
     * overlay, so only that one is focused afterwards.
     */
    private void clearOverlayFocus() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    photoLayout.getChildAt(i).setFocusable(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());

            }
        }
    }

    /**
     * Flattens the photo to a JPEG. photoLayout's drawing cache holds the preview, frame and
     * overlays and is written at quality 100 to a new file in getSaveDirectory. Returns the path,
     * or an empty string on any failure.
     */
    private String saveImage() {
        try {

            // The GPU view draws to a GL surface, whose content a view's drawing cache does not
            // capture, so the filtered bitmap is put into previewView for the capture.
            previewView.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
            photoLayout.setDrawingCacheEnabled(true);
            photoLayout.setDrawingCacheQuality(RelativeLayout.DRAWING_CACHE_QUALITY_HIGH);

            Bitmap bitmap = photoLayout.getDrawingCache();

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            // File names are the date as yyyyMMdd, then the current milliseconds, then .jpg.
            String newname = dateFormat.format(date) + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File file;
            String saveDirectory = getSaveDirectory();
            file = new File(saveDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }

            String fileImagePath = "";

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File f = new File(file.getAbsolutePath() + File.separator + newname);
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(bytes.toByteArray());
                    fo.flush();
                } finally {
                    fo.close();
                }
                // The path is set only after the write completes, so a failure earlier in this
                // block still returns an empty string.
                fileImagePath = file.getAbsolutePath() + File.separator + newname;
                insertMediaStore(fileImagePath);
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            return fileImagePath;
        } catch (Exception e) {
            return "";

        } finally {
            // Runs on success and failure alike, releasing the drawing cache and emptying
            // previewView again.
            photoLayout.setDrawingCacheEnabled(false);
            previewView.setImageBitmap(null);
        }
    }

    /**
     * Cycles the align tag through 1 centre, 2 left and 3 right, and sets the preview gravity and
     * the icon for the new value: tag 1 becomes left, 2 becomes right, 3 becomes centre.
     */
    private void cycleAlignment() {
        if (alignButton.getTag().equals(1)) {
            overlayText.setGravity(Gravity.LEFT);
            alignButton.setImageResource(R.drawable.icalignleft);
            alignButton.setTag(2);
        } else if (alignButton.getTag().equals(2)) {
            overlayText.setGravity(Gravity.RIGHT);
            alignButton.setImageResource(R.drawable.icalignright);
            alignButton.setTag(3);
        } else if (alignButton.getTag().equals(3)) {
            overlayText.setGravity(Gravity.CENTER);
            alignButton.setImageResource(R.drawable.iccentertextalignment);
            alignButton.setTag(1);
        }
    }

    /**
     * Highlights one tool icon: 1 effects, 2 adjust, 3 frames, 4 stickers, 5 captions, 6 blur. The
     * chosen button gets its h drawable and the others their plain ones; any other value changes
     * nothing.
     */
    void setTabIcons(int i) {
        if (i == 1) {
            effectButton.setImageResource(R.drawable.iceffecth);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icsticky);
            captionButton.setImageResource(R.drawable.icabc);
            blurButton.setImageResource(R.drawable.icblur);
        } else if (i == 2) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjusth);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icsticky);
            captionButton.setImageResource(R.drawable.icabc);
            blurButton.setImageResource(R.drawable.icblur);
        } else if (i == 3) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframeh);
            stickerButton.setImageResource(R.drawable.icsticky);
            captionButton.setImageResource(R.drawable.icabc);
            blurButton.setImageResource(R.drawable.icblur);
        } else if (i == 4) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icstickyh);
            captionButton.setImageResource(R.drawable.icabc);
            blurButton.setImageResource(R.drawable.icblur);
        } else if (i == 5) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icsticky);
            captionButton.setImageResource(R.drawable.icabch);
            blurButton.setImageResource(R.drawable.icblur);
        } else if (i == 6) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icsticky);
            captionButton.setImageResource(R.drawable.icabc);
            blurButton.setImageResource(R.drawable.icblurh);
        }
    }

    /**
     * Handles overlay hits before normal dispatch whenever no panel is open. On ACTION_DOWN it
     * checks overlays from the top one down; on ACTION_UP it clears focus if nothing was hit. The
     * event then always goes to the superclass, and an exception there is swallowed so the method
     * returns false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;

        if (textPanel.getVisibility() == View.GONE && blurPanel.getVisibility() == View.GONE && adjustPanel.getVisibility() == View.GONE) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touched = false;
                // Coordinates are shifted into photoLayout's space, which is the space the overlay
                // hit tests take.
                int x = ((int) event.getX()) - ViewUtils.getLeftOffset(photoLayout);
                int y = ((int) event.getY()) - ViewUtils.getTopOffset(photoLayout);

                // Later children are drawn on top, so walking from the last child first lets the
                // topmost overlay win.
                for (int i = photoLayout.getChildCount() - 1; i >= 0; i--) {  //iterate over children
                    try {
                        if (photoLayout.getChildAt(i) instanceof StickerView) {
                            StickerView childView = (StickerView) photoLayout.getChildAt(i);
                            // Delete and rotate handles count only on the focused overlay. The
                            // touch is just marked as hit and left for the normal dispatch below.
                            if (childView.isOnDeleteHandle(x, y) && childView.isFocusable() || childView.isOnRotateHandle(x, y) && childView.isFocusable()) {
                                touched = true;
                                break;
                            }
                            // The color handle on a focused overlay: an overlay without text gets
                            // the colour picker in selectList, while a text overlay opens the text
                            // panel loaded with its settings.
                            if (childView.isOnColorHandle(x, y) && childView.isFocusable()) {
                                touched = true;
                                if (childView.getText().equals("")) {
                                    colorAdapter = new ColorPickerAdapter(colorPalette, this, selectList.getHeight());
                                    selectList.setAdapter(colorAdapter);

                                    // A picked colour goes to the first overlay that is both
                                    // focused and editable.
                                    colorAdapter.setOnColorPickerListener(new ColorPickerAdapter.ColorPickerListener() {
                                        @Override
                                        public void onColorPicked(View view, String color) {
                                            for (int i2 = 0; i2 < photoLayout.getChildCount(); i2++) {
                                                try {
                                                    if (photoLayout.getChildAt(i2) instanceof StickerView && ((StickerView) (photoLayout.getChildAt(i2))).isFocusable() && ((StickerView) (photoLayout.getChildAt(i2))).isEditable()) {
                                                        ((StickerView) (photoLayout.getChildAt(i2))).applyColor(Color.parseColor(color));
                                                        break;
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Opens text editing on this overlay: mode 1, and edit state
                                    // set so that Done in onOptionsItemSelected finds it. The
                                    // panel then takes its align, circle, colour, font and text.
                                    titleView.setText(getResources().getString(R.string.edittext));

                                    mode = 1;
                                    childView.setEdit(true);
                                    saveMenuItem.setIcon(doneIcon);

                                    textPanel.setVisibility(View.VISIBLE);
                                    textList.setVisibility(View.GONE);
                                    textInput.setVisibility(View.VISIBLE);

                                    // The align and circle tags are taken from the overlay and
                                    // drive the preview gravity, shadow and icons in the same way
                                    // cycleAlignment and toggleCircle do.
                                    alignButton.setTag(childView.getAlign());

                                    textInput.requestFocus();
                                    if (alignButton.getTag().equals(1)) {
                                        overlayText.setGravity(Gravity.CENTER);
                                        alignButton.setImageResource(R.drawable.iccentertextalignment);
                                    } else if (alignButton.getTag().equals(2)) {
                                        overlayText.setGravity(Gravity.LEFT);
                                        alignButton.setImageResource(R.drawable.icalignleft);
                                    } else if (alignButton.getTag().equals(3)) {
                                        overlayText.setGravity(Gravity.RIGHT);
                                        alignButton.setImageResource(R.drawable.icalignright);
                                    }

                                    circleButton.setTag(childView.getCircle());
                                    if (circleButton.getTag().equals(0)) {
                                        circleButton.setImageResource(R.drawable.iccircle);
                                        overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
                                    } else if (circleButton.getTag().equals(1)) {
                                        circleButton.setImageResource(R.drawable.iccirclepressed);
                                        overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                    }
                                    applyTextStyle(childView.getColor(), childView.getFont(), childView.getText());
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                                continue;
                            }
                            // The edit handle on a focused overlay is only marked as hit.
                            if (childView.isOnEditHandle(x, y) && childView.isFocusable()) {
                                touched = true;
                                break;
                            }
                            // A hit inside an overlay's content focuses that overlay alone and
                            // brings it to the top, then counts as a tap for the double-tap check.
                            if (childView.getContentRect().contains(x, y)) {
                                touched = true;
                                if (!childView.isFocusable()) {
                                    clearOverlayFocus();
                                    childView.setFocusable(true);
                                    childView.bringToFront();
                                }
                                // a second tap within 300 ms opens the text editor
                                if (tapPending && System.currentTimeMillis() - lastTapTime <= 300L) {
                                    // Consumes the pending tap, so a third tap starts a new pair.
                                    // Overlays without text ignore the double tap.
                                    tapPending = false;
                                    if (!childView.getText().equals("")) {
                                        titleView.setText(getResources().getString(R.string.edittext));

                                        mode = 1;
                                        childView.setEdit(true);
                                        saveMenuItem.setIcon(doneIcon);
                                        textPanel.setVisibility(View.VISIBLE);
                                        textList.setVisibility(View.GONE);
                                        textInput.setVisibility(View.VISIBLE);
                                        alignButton.setTag(childView.getAlign());
                                        textInput.requestFocus();
                                        if (alignButton.getTag().equals(1)) {
                                            overlayText.setGravity(Gravity.CENTER);
                                            alignButton.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (alignButton.getTag().equals(2)) {
                                            overlayText.setGravity(Gravity.LEFT);
                                            alignButton.setImageResource(R.drawable.icalignleft);
                                        } else if (alignButton.getTag().equals(3)) {
                                            overlayText.setGravity(Gravity.RIGHT);
                                            alignButton.setImageResource(R.drawable.icalignright);
                                        }
                                        circleButton.setTag(childView.getCircle());
                                        if (circleButton.getTag().equals(0)) {
                                            circleButton.setImageResource(R.drawable.iccircle);
                                            overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
                                        } else if (circleButton.getTag().equals(1)) {
                                            circleButton.setImageResource(R.drawable.iccirclepressed);
                                            overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                        }
                                        applyTextStyle(childView.getColor(), childView.getFont(), childView.getText());
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                } else {
                                    // A first tap, or a second one more than 300 ms later, starts
                                    // a new pair.
                                    tapPending = true;
                                    lastTapTime = System.currentTimeMillis();
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.i("Photos to Collage", e.getMessage());
                    }
                }
            }
            // A release that hit no overlay clears focus, unless the sticker colour picker is
            // showing and the release is inside the strip; that way a picked colour still finds a
            // focused overlay.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect bounds = new Rect(0, selectList.getTop(), screenWidth, selectList.getTop() + selectList.getHeight());
                if (!touched && (selectList.getAdapter() != colorAdapter || !bounds.contains((int) event.getX(), (int) event.getY()))) {
                    clearOverlayFocus();
                }
            }
        }
        // Every event still reaches the normal dispatch, including those marked as hits above.
        try {
            ret = super.dispatchTouchEvent(event);
        } catch (Exception ignored) {
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Intent intent = getIntent();
        readIntentExtras(intent);
        // Screen width drives the photo square, the overlay and mask sizes and the slider layout,
        // so it is read before any of them.
        screenWidth = DisplayUtils.getScreenWidth(this);
        // Loads the picked file at up to 1440 px. null means it could not be loaded, and the
        // screen then shows a message and closes.
        sourceBitmap = BitmapLoader.loadBitmap(this, new int[]{1440, 1440}, new File(intent.getData().getPath()).getAbsolutePath());
        if (sourceBitmap == null) {
            try {
                Toast.makeText(this, "Couldn't handle this image, It has large size!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // Wider images are scaled to screen width, keeping the ratio: 1440 by 960 on a 1080 px
        // screen becomes 1080 by 720.
        if (sourceBitmap.getWidth() > screenWidth) {
            sourceBitmap = BitmapTransformer.scale(sourceBitmap, screenWidth, screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
        }
        // Both icons are tinted to the toolbar widget colour; mutate keeps the tint off other
        // users of the same resource.
        doneIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done).mutate();
        doneIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

        saveIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_save).mutate();
        saveIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

        photoLayout = (RelativeLayout) findViewById(R.id.rlphoto);
        // The photo area is a centred square, one screen width on each side.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        photoLayout.setLayoutParams(relativeParams);
        gpuImageView = (GPUImageView) findViewById(R.id.gpuview);
        gpuImageView.setImage(sourceBitmap);
        previewView = (ImageView) findViewById(R.id.ivphoto);
        // The mask is decoded at up to 300 px and then scaled to two fifths of the screen width;
        // ready then allows blur touches.
        maskBitmap = BitmapLoader.loadResourceBitmap(this, new int[]{300, 300}, R.drawable.mask);
        maskBitmap = BitmapTransformer.scale(maskBitmap, screenWidth * 2 / 5, screenWidth * 2 / 5);
        ready = true;

        selectList = (RecyclerView) findViewById(R.id.rvselect);
        frameView = (ImageView) findViewById(R.id.ivframe);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectList.setLayoutManager(layoutManager);

        frameButton = (ImageView) findViewById(R.id.icframe);
        frameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIcons(3);
                titleView.setText(getResources().getString(R.string.frames));
                loadFrames();
            }
        });
        adjustButton = (ImageView) findViewById(R.id.icadjust);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIcons(2);
                // Adjust mode opens on exposure, with the slider and title set from the current
                // value; commit and cancel are handled under mode 3.
                mode = 3;
                adjustIndex = 1;
                updateSliderValue(exposure);
                updateTitle();
                adjustPanel.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.VISIBLE);
                saveMenuItem.setIcon(doneIcon);
                setControlsClickable(false);
            }
        });
        effectButton = (ImageView) findViewById(R.id.iceffect);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIcons(1);
                // With adjustIndex at 0, the slider handlers change no field and updateTitle
                // leaves the title alone.
                adjustIndex = 0;
                titleView.setText(getResources().getString(R.string.effects));
                loadEffects();
            }
        });
        stickerButton = (ImageView) findViewById(R.id.icsnap);
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIcons(4);
                titleView.setText(getResources().getString(R.string.stickers));
                loadStickers();
            }
        });
        captionButton = (ImageView) findViewById(R.id.icabc);
        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIcons(5);
                titleView.setText(getResources().getString(R.string.captions));
                loadCaptions();
            }
        });
        textButton = (ImageView) findViewById(R.id.ictext);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new text in mode 1 with defaults: empty text, centred, no shadow, white
                // and Comfortaa. Done adds a new overlay unless one is still in edit state.
                mode = 1;
                titleView.setText(getResources().getString(R.string.addtext));
                textPanel.setVisibility(View.VISIBLE);
                textList.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();
                overlayText.setText("");
                textInput.setText("");
                alignButton.setTag(1);
                alignButton.setImageResource(R.drawable.iccentertextalignment);
                circleButton.setTag(0);
                circleButton.setImageResource(R.drawable.iccircle);
                overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
                setControlsClickable(false);
                // The empty text argument leaves the text as cleared above; only the white colour
                // and the font are applied.
                applyTextStyle("#ffffff", "fonts/Comfortaa-Regular.ttf", "");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                saveMenuItem.setIcon(doneIcon);
            }
        });
        blurButton = (ImageView) findViewById(R.id.icblur);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blur mode lays blurView over the photo at the layout's size and offset, shows
                // the source there, and forgets any earlier blur result.
                mode = 2;
                titleView.setText(getResources().getString(R.string.blurphoto));
                final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(photoLayout.getWidth(), photoLayout.getHeight());
                relativeParams.setMargins(ViewUtils.getLeftOffset(photoLayout), ViewUtils.getTopOffset(photoLayout), 0, 0);
                blurView.setLayoutParams(relativeParams);
                blurPanel.setVisibility(View.VISIBLE);
                blurView.setVisibility(View.VISIBLE);
                blurView.setImageBitmap(sourceBitmap);
                blurredBitmap = null;
                setControlsClickable(false);
                saveMenuItem.setIcon(doneIcon);
            }
        });
        textPanel = (RelativeLayout) findViewById(R.id.rltext);
        textList = (RecyclerView) findViewById(R.id.rvtext);
        overlayText = (AutofitTextView) findViewById(R.id.afltext);

        textInput = (EditText) findViewById(R.id.edtext);

        final ImageView changeText = (ImageView) findViewById(R.id.ivchangetext);
        changeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textList.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        textInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
        // Each change copies the input into the preview, so the snapshot taken on Done matches
        // what was typed.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                overlayText.setText(chars.toString());
            }

            @Override
            public void afterTextChanged(Editable edit) {

            }
        });

        final ImageView changeFont = (ImageView) findViewById(R.id.ivchangefont);
        changeFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textList.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);
                hideKeyboard();
                // The font and colour buttons hide the keyboard and the input box, then put a
                // fresh adapter in the same strip.
                textList.setLayoutManager(new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                loadFonts();
            }
        });
        ImageView changeColor = (ImageView) findViewById(R.id.ivchangecolor);
        changeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textList.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);
                hideKeyboard();
                textList.setLayoutManager(new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                final ColorGridAdapter colorGridAdapter = new ColorGridAdapter(colorPalette, EditActivity.this);
                textList.setAdapter(colorGridAdapter);
                colorGridAdapter.setOnColorGridListener(new ColorGridAdapter.ColorGridListener() {
                    @Override
                    public void onColorSelected(View view, String color) {
                        applyTextStyle(color, "", "");
                    }
                });
            }
        });
        alignButton = (ImageView) findViewById(R.id.ivalign);
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleAlignment();
            }
        });
        circleButton = (ImageView) findViewById(R.id.ivcircle);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCircle();
            }
        });
        blurPanel = (RelativeLayout) findViewById(R.id.rlblur);
        blurView = (ImageView) findViewById(R.id.ivblur);

        // Every touch event on blurView, moves included, updates the point and may start a blur;
        // returning true keeps the rest of the gesture coming here.
        blurView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setTabIcons(6);

                touchX = (int) event.getX();
                touchY = (int) event.getY();
                updateBlurRegion();
                return true;
            }
        });

        exposureButton = (ImageView) findViewById(R.id.ivchangeexposure);
        contrastButton = (ImageView) findViewById(R.id.ivchangecontrast);
        sharpenButton = (ImageView) findViewById(R.id.ivchangesharpen);
        temperatureButton = (ImageView) findViewById(R.id.ivchangetemperature);
        highlightButton = (ImageView) findViewById(R.id.ivchangehighlight);
        shadowButton = (ImageView) findViewById(R.id.ivchangeshadow);
        vignetteButton = (ImageView) findViewById(R.id.ivchangevignette);

        controlPanel = (LinearLayout) findViewById(R.id.llcontrol);
        adjustPanel = (LinearLayout) findViewById(R.id.llchange);

        sliderLayout = (RelativeLayout) findViewById(R.id.rlslider);
        seekBar = (SeekBar) findViewById(R.id.sbslider);
        sliderLabel = (TextView) findViewById(R.id.tvslider);
        // setupSlider needs screenWidth, seekBar, sliderLabel and sliderLayout, all of which are
        // assigned above.
        setupSlider();

        // These buttons switch which value the slider edits and reload the slider and title from
        // it; values stay uncommitted until Done.
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 1;
                updateSliderValue(exposure);
                updateTitle();
            }
        });

        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 2;
                updateSliderValue(contrast);
                updateTitle();
            }
        });
        sharpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 3;
                updateSliderValue(sharpenValue);
                updateTitle();
            }
        });
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 4;
                updateSliderValue(highlight);
                updateTitle();
            }
        });
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 5;
                updateSliderValue(shadowValue);
                updateTitle();
            }
        });
        temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 6;
                updateSliderValue(temperatureValue);
                updateTitle();
            }
        });
        vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustIndex = 7;
                updateSliderValue(vignetteValue);
                updateTitle();
            }
        });
        // The effects strip is the starting content of selectList.
        loadEffects();
    }

    /**
     * Inflates the toolbar menu, tints the loader icon and starts its animation when it has one,
     * and stores the save item with its plain icon.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        final MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        final Drawable menuItemLoaderIcon = menuItemLoader.getIcon();
        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());

            }
            ((Animatable) menuItemLoader.getIcon()).start();
        }
        // saveMenuItem is the save/done action. Its icon is doneIcon while a panel is open and
        // saveIcon otherwise.
        saveMenuItem = menu.findItem(R.id.menu_crop);

        saveMenuItem.setIcon(saveIcon);
        return true;
    }

    /**
     * Back closes the open panel and returns false, so the activity stays open. Text mode drops
     * edit state, blur mode discards the unapplied result, and adjust mode restores the saved
     * values. With no panel open, the activity finishes and the key also goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode != 0) {
                if (mode == 1) {
                    disableOverlayEditing();
                    mode = 0;
                    textPanel.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.editphoto));
                    setControlsClickable(true);
                    saveMenuItem.setIcon(saveIcon);
                    return false;
                } else if (mode == 2) {
                    mode = 0;
                    blurPanel.setVisibility(View.GONE);
                    blurView.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.editphoto));
                    setControlsClickable(true);
                    saveMenuItem.setIcon(saveIcon);
                    return false;
                } else if (mode == 3) {
                    exposure = savedExposure;
                    contrast = savedContrast;
                    highlight = savedHighlight;
                    shadowValue = savedShadow;
                    sharpenValue = savedSharpen;
                    temperatureValue = savedTemperature;
                    vignetteValue = savedVignette;
                    applyFilters();
                    mode = 0;
                    adjustIndex = 0;
                    controlPanel.setVisibility(View.VISIBLE);
                    selectList.setVisibility(View.VISIBLE);
                    adjustPanel.setVisibility(View.GONE);
                    sliderLayout.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.editphoto));
                    setControlsClickable(true);
                    saveMenuItem.setIcon(saveIcon);
                    return false;
                }
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // In mode 0 the save item saves and home closes the screen. In modes 1 to 3 the save item
        // confirms the panel, other items cancel it, and the mode returns to 0; the save icon is
        // restored on every path.
        if (mode == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                requestSave();
            } else if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } else if (mode == 1) {
            if (item.getItemId() == R.id.menu_crop) {

                textContent = overlayText.getText().toString();
                // Empty text adds nothing and leaves an overlay being edited unchanged, out of
                // edit state.
                if (!textContent.equals("")) {
                    // The preview is snapshotted through its drawing cache, which is disabled
                    // again right after.
                    overlayText.setDrawingCacheEnabled(true);
                    overlayText.setDrawingCacheQuality(RelativeLayout.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bmp = Bitmap.createBitmap(overlayText.getDrawingCache());
                    overlayText.setDrawingCacheEnabled(false);
                    boolean done = false;
                    // The overlay in edit state, if any, gets the new text settings and bitmap;
                    // otherwise a new overlay is added.
                    for (int i = 0; i < photoLayout.getChildCount(); i++) {
                        try {
                            if (photoLayout.getChildAt(i) instanceof StickerView) {
                                if (((StickerView) (photoLayout.getChildAt(i))).isEditing()) {
                                    done = true;
                                    ((StickerView) (photoLayout.getChildAt(i))).setEdit(false);
                                    ((StickerView) (photoLayout.getChildAt(i))).setText(textContent);
                                    ((StickerView) (photoLayout.getChildAt(i))).setColor(textColor);
                                    ((StickerView) (photoLayout.getChildAt(i))).setFont(fontPath);
                                    ((StickerView) (photoLayout.getChildAt(i))).setAlign((int) alignButton.getTag());
                                    ((StickerView) (photoLayout.getChildAt(i))).setCircle((int) circleButton.getTag());
                                    ((StickerView) (photoLayout.getChildAt(i))).setBitmap(bmp, false);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                        }
                    }
                    if (!done) {
                        addOverlay(bmp);
                    }
                } else {
                    disableOverlayEditing();
                }
            } else if (item.getItemId() == android.R.id.home) {
                disableOverlayEditing();
            }
            // Text mode closes whichever item was chosen.
            textPanel.setVisibility(View.GONE);
            mode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setControlsClickable(true);
            hideKeyboard();

        } else if (mode == 2) {
            if (item.getItemId() == R.id.menu_crop) {
                // Done keeps the last blur result as the new image in the GPU view. With no
                // result yet the image stays as it is.
                if (blurredBitmap != null) {
                    gpuImageView.setImage(blurredBitmap);
                }
            }

            // Blur mode closes whichever item was chosen; only the save item keeps the result.
            blurPanel.setVisibility(View.GONE);
            blurView.setVisibility(View.GONE);
            mode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setControlsClickable(true);

        } else if (mode == 3) {
            // Done commits the current values as the new saved set; any other item rolls back to
            // that set and refilters.
            if (item.getItemId() == R.id.menu_crop) {
                savedExposure = exposure;
                savedContrast = contrast;
                savedHighlight = highlight;
                savedShadow = shadowValue;
                savedSharpen = sharpenValue;
                savedTemperature = temperatureValue;
                savedVignette = vignetteValue;
            } else {
                exposure = savedExposure;
                contrast = savedContrast;
                highlight = savedHighlight;
                shadowValue = savedShadow;
                sharpenValue = savedSharpen;
                temperatureValue = savedTemperature;
                vignetteValue = savedVignette;
                applyFilters();
            }
            controlPanel.setVisibility(View.VISIBLE);
            selectList.setVisibility(View.VISIBLE);
            adjustPanel.setVisibility(View.GONE);
            sliderLayout.setVisibility(View.GONE);
            mode = 0;
            adjustIndex = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setControlsClickable(true);
        }
        saveMenuItem.setIcon(saveIcon);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of the save and loader items is visible, chosen by loading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_crop).setVisible(!loading);
        menu.findItem(R.id.menu_loader).setVisible(loading);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Code 102 is the one requestSave uses. A grant calls it again, which now passes the check
        // and starts SaveTask; a denial does nothing.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestSave();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * doInBackground returns at once, and onPostExecute then runs saveImage on the UI thread, the
     * thread that owns photoLayout. loading is set before and cleared after.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            savedPath = saveImage();
            loading = false;
            // An empty path means saveImage failed; otherwise SaveActivity is started with the
            // path as its data.
            if (savedPath.equals("")) {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                intent.setData(Uri.parse(savedPath));
                startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }
    }

    /**
     * Builds one blur result for the mask placed at offsetX, offsetY, always starting from
     * sourceBitmap. onPreExecute clears ready and onPostExecute sets it again, so only one task
     * runs at a time.
     */
    class BlurTask extends AsyncTask<Void, Void, Bitmap> {

        private int offsetX;
        private int offsetY;

        /**
         * Keeps the mask's top-left corner as computed by updateBlurRegion.
         */
        public BlurTask(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // BitmapTransformer.applyMask gives a section built from the source, the mask and
                // the offset; it is drawn onto the bitmap returned by b.a.a.Blur.blur at that same
                // offset.
                Bitmap maskedSection = BitmapTransformer.applyMask(sourceBitmap, maskBitmap, offsetX, offsetY);
                Bitmap blurred = b.a.a.Blur.blur(sourceBitmap, 8);
                Canvas canvas = new Canvas(blurred);
                Paint paint = new Paint();
                canvas.drawBitmap(maskedSection, offsetX, offsetY, paint);
                // The section is recycled once drawn, since its pixels are already in the target
                // bitmap.
                maskedSection.recycle();

                return blurred;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On an exception the result is null. onPostExecute then stores null, so Done leaves
            // the image unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap blurred) {
            // Set here on the UI thread, so Done only ever takes a finished result.
            blurredBitmap = blurred;
            blurView.setImageBitmap(blurred);

            // Re-enables updateBlurRegion for the next touch.
            ready = true;
        }

        @Override
        protected void onPreExecute() {
            ready = false;
        }
    }
}

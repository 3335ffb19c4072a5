/*
 * Runs a camera preview and decodes each preview frame until one holds a code. onCreate builds the
 * view tree in code and sets the reader's format hints. onResume opens the camera; the preview
 * starts in startPreview only once both camera and surface exist, so surfaceCreated and onResume
 * may each be the one that starts it. onPreviewFrame feeds frames to the one shared reader. The
 * first decoded frame stops further frames and answers with the text. onPause releases the camera
 * on every pause.
 */
package com.wellevel.mxp.module.barcode;

import static com.google.zxing.BarcodeFormat.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.wellevel.mxp.module.barcode.bridge.model.MessageProperty;
import com.wellevel.mxp.module.barcode.bridge.model.ScanProperty;
import com.solvador.log.LogUtil;
import com.solvador.util.ColorUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

/**
 * The app's own scanner for the intent com.google.zxing.client.android.SCAN: decodes the camera's
 * preview frames with zxing and answers the first code read as the extra SCAN_RESULT. SCAN_MODE
 * ONE_D_MODE or QR_CODE_MODE narrows the formats; the extra "scanProperty" adds a header, a footer,
 * a viewfinder frame and a copy of the text to the clipboard. Without a camera, or on back, it
 * answers RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class BarcodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final String tag = "BarcodeScannerActivity";
    /**
     * Hints are set once in onCreate. The reader is reset after every frame so no state carries
     * over.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ScanProperty scanProperty;
    private SurfaceHolder holder;
    private boolean hasSurface = false;
    /**
     * Read in onResume and used by onPreviewFrame to size the luminance source, so frames must
     * match this preview size.
     */
    private Camera.Size previewSize;
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mode = getIntent().getStringExtra("SCAN_MODE");
        // Without SCAN_MODE, or with any other value, no hints are set and the reader tries all
        // the formats it supports.
        if ("ONE_D_MODE".equals(mode))
            reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(CODABAR, CODE_39,
                    CODE_93, CODE_128, EAN_8, EAN_13, ITF, RSS_14, RSS_EXPANDED, UPC_A, UPC_E)));
        else if ("QR_CODE_MODE".equals(mode))
            reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(QR_CODE)));

        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        layout.addView(preview);
        // Kept so startPreview can attach the preview later, once surfaceCreated reports the
        // surface.
        holder = preview.getHolder();
        holder.addCallback(this);

        scanProperty = (ScanProperty) getIntent().getSerializableExtra("scanProperty");
        if (scanProperty != null) {
            addMessage(layout, scanProperty.getHeader(), Gravity.TOP);
            addMessage(layout, scanProperty.getFooter(), Gravity.BOTTOM);
            if (scanProperty.getContent() != null) {
                GradientDrawable frame = new GradientDrawable();
                frame.setStroke(dp(3), parseColor(scanProperty.getContent().getFrameColor()));
                View frameView = new View(this);
                frameView.setBackground(frame);
                // Integer math, multiplied before dividing: on a 1080 by 1920 screen, min is 1080
                // and the frame is a centered 648-pixel square.
                int side = Math.min(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels) * 3 / 5;
                layout.addView(frameView, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
            }
        }
        setContentView(layout);
    }

    private void addMessage(FrameLayout layout, MessageProperty message, int gravity) {
        if (message == null)
            return;

        TextView view = new TextView(this);
        view.setText(message.getText());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(parseColor(message.getColor()));
        // A size of 0 or less keeps the TextView's default text size.
        if (message.getSize() > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, message.getSize());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // Both top and bottom margins get the value, so it works for a header at the top and a
        // footer at the bottom.
        params.setMargins(0, dp(message.getMargin()), 0, dp(message.getMargin()));
        layout.addView(view, params);
    }

    /**
     * A blank or malformed color gives white.
     */
    private static int parseColor(String color) {
        try {
            // A null color fails in trim and a blank or malformed one fails in Color.parseColor;
            // both are RuntimeExceptions and give white.
            return ColorUtil.parseColor(color);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }

    private int dp(int value) {
        // Truncates: 3 dp at density 2.75 is 8.25, giving 8 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when listed; otherwise the camera keeps its default
            // focus mode.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            previewSize = parameters.getPreviewSize();
            // Frames reach onPreviewFrame on the thread that opened the camera, here the main
            // thread from onResume.
            camera.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            // No back camera (open gives null), no permission or a busy camera: answered as a cancel.
            LogUtil.log(tag, e);
            camera = null;
            // No result was set, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches the decoder after
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /**
     * The preview starts once both the camera and the surface are there, whichever comes last.
     */
    private void startPreview() {
        if (camera == null || !hasSurface)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.log(tag, e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is not touched here; onPause releases it, and the next preview waits for
        // surfaceCreated again.
        hasSurface = false;
    }

    /**
     * Decodes the luminance (the Y plane that opens an NV21 frame); a frame without a code waits
     * for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Result result;
        try {
            // The crop covers the whole frame, unmirrored. For 1280 by 720, the first 921600 bytes
            // are read as luminance.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false))));
        } catch (NotFoundException e) {
            return;
        } finally {
            // Runs on both paths, including a success.
            reader.reset();
        }

        // Stops further frames, so only one result is set before finish.
        cam.setPreviewCallback(null);
        if (scanProperty != null && scanProperty.isUseClipboard())
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("barcode", result.getText()));
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
        finish();
    }
}

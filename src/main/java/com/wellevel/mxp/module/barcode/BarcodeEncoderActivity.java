package com.wellevel.mxp.module.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvador.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The app's own encoder for the intent com.google.zxing.client.android.ENCODE: draws ENCODE_DATA
 * with zxing in ENCODE_FORMAT (a QR code when absent), saves it as
 * &lt;external files&gt;/barcode/&lt;FILE_NAME&gt;.png, the folder of remoteEncode, and answers that
 * path as the extra ENCODE_RESULT. It shows nothing; a failure answers RESULT_CANCELED.
 */
public class BarcodeEncoderActivity extends Activity {

    private final String tag = "BarcodeEncoderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            String format = intent.getStringExtra("ENCODE_FORMAT");
            // The name must match a BarcodeFormat constant exactly, such as "CODE_128". An unknown
            // one throws and answers RESULT_CANCELED.
            BarcodeFormat barcodeFormat = format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format);
            boolean qrCode = barcodeFormat == BarcodeFormat.QR_CODE;
            // A QR code is drawn square at 400x400, other formats wide at 600x200. Null or empty
            // ENCODE_DATA makes encode throw.
            BitMatrix matrix = new MultiFormatWriter().encode(intent.getStringExtra("ENCODE_DATA"), barcodeFormat,
                    qrCode ? 400 : 600, qrCode ? 400 : 200, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));

            // The size is taken from the matrix rather than the requested one, since the writer
            // may return another.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major, as createBitmap expects. For example, 400x400 gives 160000 pixels and
            // y=2, x=5 sits at index 805.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

            File dir = new File(getExternalFilesDir(null), "barcode");
            // The result of mkdirs is ignored. An existing folder is fine, and a failure shows up
            // at the write below.
            dir.mkdirs();
            // Only the last part of the name is kept, so the file stays in the barcode folder.
            File file = new File(dir, new File(intent.getStringExtra("FILE_NAME")).getName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A file already saved under this name is overwritten.
            setResult(RESULT_OK, new Intent().putExtra("ENCODE_RESULT", file.getAbsolutePath()));
        } catch (Exception e) {
            // Contents the format cannot hold, a missing extra or a failed write.
            LogUtil.log(tag, e);
            setResult(RESULT_CANCELED);
        }
        // Finished in every case, because the activity has nothing to show.
        finish();
    }
}

package com.solvador;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for the host and the tests: Robolectric's, pointed at a picture file (see).
 * Each frame() hands the open camera's preview callback one preview frame of it, once the file
 * holds a picture: the picture centred on white, shrunk to fit, in the camera's NV21 preview format. (Robolectric never creates a
 * SurfaceView's surface, so frames go to the callback whether or not a preview was started.)
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

	/**
	 * Static because frame() is static and is handed no camera; it holds the camera last opened
	 * through open(int), and reset() clears it between tests.
	 */
	private static Camera opened;
	private static File seen;
	private static BufferedImage picture;

	/** Points the camera at the picture file (PNG, JPEG...). */
	public static void see(File file) {
		seen = file;
		// Dropping the cached picture makes the next frame() read the new file.
		picture = null;
	}

	/** One preview frame to the open camera, if there is one and it sees a picture. */
	public static void frame() throws IOException {
		ShadowPictureCamera camera = opened == null ? null : Shadow.extract(opened);
		// The file is read only while no picture is held. If it does not exist yet, or ImageIO
		// cannot read it (null), the camera sees nothing, and a later frame() tries again.
		if (picture == null && seen != null && seen.exists()) {
			picture = ImageIO.read(seen);
		}
		if (camera == null || camera.isReleased() || picture == null) {
			return;
		}
		Camera.Size size = opened.getParameters().getPreviewSize();
		// NV21 is a full-size Y plane followed by interleaved V/U at quarter size: 640x480 gives
		// 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Luma 0xFF with neutral chroma 128 makes the background white. The picture writes only
		// luma, so the frame is grey.
		Arrays.fill(nv21, (byte) 0xFF);
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		// Capped at 1, so pictures are only shrunk, never enlarged: 1280x960 into 640x480 gives
		// 0.5.
		double scale = Math.min(1, Math.min((double) size.width / picture.getWidth(), (double) size.height / picture.getHeight()));
		int width = (int) (picture.getWidth() * scale), height = (int) (picture.getHeight() * scale);
		int left = (size.width - width) / 2, top = (size.height - height) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Nearest-neighbour sampling. Since width = floor(picture width * scale), x /
				// scale stays below the picture width.
				int rgb = picture.getRGB((int) (x / scale), (int) (y / scale));
				// BT.601 luma weights; the sum of 255 in each channel gives 255 back.
				int luma = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
				nv21[(top + y) * size.width + left + x] = (byte) luma;
			}
		}
		camera.invokePreviewCallback(nv21);
	}

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		// Remembered for frame(); open() lands here with camera 0.
		return opened = ShadowCamera.open(cameraId);
	}

	@Resetter
	public static void reset() {
		opened = null;
		seen = null;
		picture = null;
	}
}

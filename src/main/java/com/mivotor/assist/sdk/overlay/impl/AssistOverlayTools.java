/*
 * Static helpers that place and size overlays against the display. getCentreCoords returns a
 * top-left point that centres an image. The two scaling helpers share one rule: content fits if it
 * is no wider than 88% of the screen width and no taller than 88% of the screen height minus the
 * status bar. Content that does not fit is scaled by a single factor, so the aspect ratio is kept.
 * One helper returns a scaled Bitmap. The other writes the scaled size into an array and reports
 * whether it did.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivotor.assist.sdk.core.ScreenHelper;

/**
 * Assist Overlay Tools
 *
 */
public final class AssistOverlayTools {
    @SuppressWarnings("unused")
    private static String TAG = AssistOverlayTools.class.getSimpleName();
    /**
     * Fraction of the usable screen that content may fill before it is scaled down.
     */
    private static final float DEVICE_SCREEN_SCALE = 0.88f;
    
    //Utility class so hide public constructor
    private AssistOverlayTools() {
    }

    /**
     * @param context Application context.
     * @param image Image.
     * @return Coordinates of centre.
     */
    public static Point getCentreCoords(final Context context, final Bitmap image) {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        
        // Integer halves, so the result can be negative when the image is larger than the display:
        // display width 1080 and image width 2000 give 540 - 1000 = -460.
        int xCoord = (displaySize.x / 2) - (image.getWidth() / 2);
        int yCoord = (displaySize.y / 2) - (image.getHeight() / 2);
        
        return new Point(xCoord, yCoord);
    }
    
    /**
     * @param context Application context.
     * @param image Image.
     * @return Bitmap that fits the screen size.
     */
    public static Bitmap scaleBitmapIfTooBigToDisplayOnDevice(final Context context, Bitmap image) {
    	/* Make sure that image will fit the device screen and scale image if necessary */
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int statusBarHeight = ScreenHelper.getStatusBarHeight(context);
		float deviceWidth = DEVICE_SCREEN_SCALE * displayMetrics.widthPixels;
		// Example: a 1080x1920 screen with a 60-pixel status bar gives a limit of 950.4 x 1636.8.
		float deviceHeight = DEVICE_SCREEN_SCALE * (displayMetrics.heightPixels - statusBarHeight);
		
		// When the image fits, the same Bitmap instance is returned unchanged.
		if (imageIsTooBigForDevice(imageWidth, imageHeight, deviceWidth, deviceHeight)) {
			image = scaleBitmapToScreenSize(image, imageWidth, imageHeight, deviceWidth, deviceHeight);
		}
		
		return image;
    }
    
    private static boolean imageIsTooBigForDevice(final int imageWidth, final int imageHeight, final float deviceWidth, final float deviceHeight) {
    	// The comparison is strict, so content exactly at the limit counts as fitting; exceeding
    	// either dimension alone is enough to trigger scaling.
    	return imageWidth > deviceWidth || imageHeight > deviceHeight;
    }
    
    private static Bitmap scaleBitmapToScreenSize(final Bitmap originalImage, final int imageWidth, final int imageHeight, final float deviceWidth, final float deviceHeight) {
    	Bitmap image = originalImage;
        Log.i(TAG, "Bitmap image is bigger than device screen - resizing image");
        Log.i(TAG, "Bitmap width=" + imageWidth + ", height=" + imageHeight);

        float scaleWidth = deviceWidth / imageWidth;
        float scaleHeight = deviceHeight / imageHeight;
        // The smaller factor makes both dimensions fit: a 2000x1000 image against 950.4 x 1636.8
        // gives factors 0.4752 and 1.6368, so the scale is 0.4752.
        float scale = Math.min(scaleWidth, scaleHeight);
        
        int width = (int) (imageWidth * scale);
        // The cast truncates, so 2000x1000 becomes 950x475.
        int height = (int) (imageHeight * scale);
        
        Log.i(TAG, "Bitmap image scaled width=" + width + ", height=" + height);
        
        // The filter flag is false, so scaling uses nearest-neighbour sampling rather than
        // bilinear filtering.
        image = Bitmap.createScaledBitmap(image, width, height, false);
        return image;
    }
    
    /**
     * @param width Width.
     * @param height Height.
     * @param context Application context.
     * @param scaledWidthHeight Returns scaled width and height.
     * @return true if over-sized and scaledWidthHeight has been populated, else false.
     */
    public static boolean overlayShouldBeScaledDown(final int width, final int height, final Context context, final int[] scaledWidthHeight) {
    	// scaledWidthHeight must hold at least two elements, and it is left untouched when the
    	// method returns false.
    	boolean overSized = false;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int statusBarHeight = ScreenHelper.getStatusBarHeight(context);
        float deviceWidth = DEVICE_SCREEN_SCALE * displayMetrics.widthPixels;
		float deviceHeight = DEVICE_SCREEN_SCALE * (displayMetrics.heightPixels - statusBarHeight);
		
		if(imageIsTooBigForDevice(width, height, deviceWidth, deviceHeight)) {
	        float scaleWidth = deviceWidth / width;
	        float scaleHeight = deviceHeight / height;
	        float scale = Math.min(scaleWidth, scaleHeight);
	        
	        // Same uniform factor and truncation as for bitmaps; for example, a 2000x1000 overlay
	        // on a 1080x1920 screen with a 60-pixel status bar yields 950 and 475.
	        scaledWidthHeight[0] = (int) (width * scale);
	        scaledWidthHeight[1] = (int) (height * scale);
	        overSized = true;
		}
		return overSized;
    }
    
}

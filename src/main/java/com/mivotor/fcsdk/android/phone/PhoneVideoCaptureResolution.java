package com.mivotor.fcsdk.android.phone;

/**
 * The capture resolutions the phone supports.
 */
public enum PhoneVideoCaptureResolution {
	RESOLUTION_352x288(352, 288),
	RESOLUTION_640x480(640, 480),
	RESOLUTION_1280x720(1280, 720);

	private final int width;
	private final int height;

	PhoneVideoCaptureResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The resolution with exactly these dimensions. */
	public static PhoneVideoCaptureResolution getFromDimensions(int width, int height)
			throws ResolutionNotFoundException {
		for (PhoneVideoCaptureResolution resolution : values()) {
			if (resolution.width == width && resolution.height == height) {
				return resolution;
			}
		}
		throw new ResolutionNotFoundException("No resolution " + width + "x" + height);
	}
}

/*
 * Probes the device's cameras through the android.hardware.Camera API and caches, per camera
 * index, the supported preview fps ranges and a list of capture settings. Filling the caches
 * requires opening a camera: setSupportedCamerasSettingsAndFramerates() does it for all cameras,
 * isCameraAvailable() for one camera whose entries are missing or empty, and both go through
 * setCameraResolutionsAndFramerates(). That method picks the frame rate nearest 30 fps from the
 * ranges, then pairs it with every preview size that maps to a known resolution, leaving out sizes
 * of 720 height and above on devices with fewer than two CPU cores. getDefaultCameraIdxToUse()
 * picks the first front-facing camera.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.hardware.Camera;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.ResolutionNotFoundException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CameraVideoAnalyser {

    /**
     * In frames per second; Camera fps ranges are in thousandths of a frame per second, hence the
     * multiplier, so 30 becomes 30000.
     */
    protected static final int SUGGESTED_FRAMERATE = 30;
    protected static final int ANDROID_FRAMERATE_MULTIPLIER = 1000;

    private static final String TAG = CameraVideoAnalyser.class.getSimpleName();

    private static final int SEVEN_TWENTY_RESOLUTION_HEIGHT = 720;
    private static final int MIN_CORES_FOR_720 = 2;

    /**
     * Keyed by camera index; the getters hand out these live maps, so callers see later updates.
     */
    private Map<Integer, List<int[]>> supportedCameraFramerates =
                    new HashMap<Integer, List<int[]>>();

    private Map<Integer, List<PhoneVideoCaptureSetting>> supportedCameraSettings =
                    new HashMap<Integer, List<PhoneVideoCaptureSetting>>();


    public Map<Integer, List<int[]>> getSupportedCameraFramerates() {
        return supportedCameraFramerates;
    }

    public Map<Integer, List<PhoneVideoCaptureSetting>> getSupportedCameraSettings() {
        return supportedCameraSettings;
    }

    public int getDefaultCameraIdxToUse() {
        int defaultIdx = 0;
        // With zero cameras the else branch runs, the loop does nothing, a warning is logged and 0
        // is returned.
        int numCameras = Camera.getNumberOfCameras();
        /*
         * If there is only 1 camera, then keeping idx as it's (0) is fine, we dont
         * need to comb the CameraInfo for FRONT/BACK orientation.
         */
        if (numCameras == 1) {
        	Log.d(TAG, "Only 1 camera on device, SDK defaulting to camera with idx 0");
        } else {

        	Log.d(TAG, "More than 1 camera on device, SDK defaulting to the first FRONT camera we can find...");
	        boolean foundFront = false;
	        // The first front camera wins: back at 0 and fronts at 1 and 2 gives 1.
	        for (int idx = 0; idx < numCameras; idx++) {
	            Camera.CameraInfo info = new Camera.CameraInfo();
	            Camera.getCameraInfo(idx, info);
	            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            	defaultIdx = idx;
	            	foundFront = true;
	            	Log.d(TAG, "Using FRONT facing camera at idx: " + idx);
	            	break;
	            }
	        }
	        if (foundFront == false) {
	        	Log.w(TAG, "SDK failed to find a FRONT facing camera - defaulting to camera at idx 0");
	        }
        }
        return defaultIdx;
    }

    /**
     * Call only if you are absolutely sure that the cameras & settings have changed, as it is a potentially
     * expensive call.
     *
     * This will open + close each camera to collect settings.
     */
    public void setSupportedCamerasSettingsAndFramerates() {
        int numCameras = Camera.getNumberOfCameras();
        Log.d(TAG, "Number of cameras on device: " + numCameras);
        Camera camera = null;
        for (int cameraIdx = 0; cameraIdx < numCameras; cameraIdx++) {
        	// Empty lists are stored first so a camera that fails to open still has entries, which
        	// cameraSettingsHaveBeenSet() treats as unset.
        	supportedCameraSettings.put(cameraIdx, new ArrayList<PhoneVideoCaptureSetting>());
        	supportedCameraFramerates.put(cameraIdx, new ArrayList<int[]>());
	        try {
	            camera = Camera.open(cameraIdx);
	            setCameraResolutionsAndFramerates(camera, cameraIdx);
	        } catch (Exception e) {
	            Log.e(TAG, "Failed to open camera idx ["+cameraIdx +"] and getParameters()", e);
	        } finally {
	            if (camera != null) {
	                // Released in finally so the camera is freed even when reading its parameters
	                // throws.
	                camera.release();
	            }
	        }
        }
    }

    /**
     * Checks whether the camera at the given index can actually be opened,
     * collecting its settings if they have not been set yet.
     *
     * @param cameraIdx the index of the camera
     * @return true if the camera could be opened, false otherwise
     */
    public boolean isCameraAvailable(int cameraIdx) {
    	Camera camera = null;
    	boolean available = true;
	    try {
	    	// The camera is opened even when its settings are cached, because the open itself is
	    	// the availability test; any exception, such as the camera being in use, yields false.
	    	camera = Camera.open(cameraIdx);
	    	if (!cameraSettingsHaveBeenSet(cameraIdx)){
	    		Log.d(TAG, "Setting camera settings");
	    		setCameraResolutionsAndFramerates(camera, cameraIdx);
	    	}else{
	    		Log.d(TAG, "camera settings already set");
	    	}
	    } catch (Exception e) {
	        Log.e(TAG, "Failed to open camera idx ["+cameraIdx +"] and getParameters()", e);
	        available = false;
	    } finally {
	        if (camera != null) {
	            camera.release();
	        }
	    }
	    return available;
    }

    private boolean cameraSettingsHaveBeenSet(int cameraIdx){
    	List<int[]> frameRates = supportedCameraFramerates.get(cameraIdx);
    	List<PhoneVideoCaptureSetting> settings = supportedCameraSettings.get(cameraIdx);
    	// Entries count as set only when both lists exist and are non-empty.
    	return frameRates != null && settings != null && frameRates.size() > 0 && settings.size() > 0;
    }

    private void setCameraResolutionsAndFramerates(Camera camera, int cameraIdx) {
	    // Each element is a [min, max] pair in thousandths of fps; the list replaces any
	    // placeholder stored earlier.
	    List<int[]> supportedRanges = camera.getParameters().getSupportedPreviewFpsRange();
	    supportedCameraFramerates.put(cameraIdx, supportedRanges);

	    // Get the 'recommended' framerate (30fps if available)
	    int suggestedFrameRate = getRecommendedFramerate(supportedRanges);

	    List<PhoneVideoCaptureSetting> captureSettings = getCameraDetails(camera, suggestedFrameRate);
	    supportedCameraSettings.put(cameraIdx, captureSettings);
    }

    private int getRecommendedFramerate(List<int[]> supportedRanges) {
    	return getClosestSupportedFramerate(SUGGESTED_FRAMERATE, supportedRanges);
    }

    /**
     * The first range containing the target returns the target itself; otherwise the nearest range
     * edge wins, earlier ranges keeping ties. For 30 and ranges [15000,30000] the result is 30;
     * for [7000,15000] and [60000,60000] the distances are 15000 and 30000, so 15; an empty list
     * gives -1.
     */
    public int getClosestSupportedFramerate(int suggestedFramerate, List<int[]> supportedRanges) {
        int suggestedMulti = suggestedFramerate * ANDROID_FRAMERATE_MULTIPLIER;

        int frameRate = -1;
        int currentDistanceFromSuggested = -1;
        for (int[] range : supportedRanges) {
            if (range[0] <= suggestedMulti &&
                range[1] >= suggestedMulti) {
                frameRate = suggestedFramerate;
                break;
            } else {
                if (range[0] > suggestedMulti) {
                    int thisDistance = range[0] - suggestedMulti;
                    if (currentDistanceFromSuggested == -1 ||
                        thisDistance < currentDistanceFromSuggested) {
                        currentDistanceFromSuggested = thisDistance;
                        frameRate = range[0] / ANDROID_FRAMERATE_MULTIPLIER; 
                    }
                } else { // Assuming range[1] < suggestedMulti
                    // This branch handles a range lying entirely below the target, measured from
                    // its upper end.
                    int thisDistance = suggestedMulti - range[1];
                    if (currentDistanceFromSuggested == -1 ||
                        thisDistance < currentDistanceFromSuggested) {
                        currentDistanceFromSuggested = thisDistance;
                        frameRate = range[1] / ANDROID_FRAMERATE_MULTIPLIER; 
                    }
                }
            }
        }
        return frameRate;
    }

    private List<PhoneVideoCaptureSetting> getCameraDetails(Camera camera, int frameRate) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        List<PhoneVideoCaptureSetting> captureSettings = new ArrayList<PhoneVideoCaptureSetting>();

        // A null size list leaves the camera with no capture settings.
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                try {
                	// Sizes that do not map to a known resolution throw
                	// ResolutionNotFoundException and are skipped.
                	PhoneVideoCaptureResolution captureResolution = PhoneVideoCaptureResolution.getFromDimensions(size.width,
                			                                                                                      size.height);
                	// Because of short-circuiting, the core count is read from the file system
                	// only for sizes of 720 height or more.
                	if (captureResolution.getHeight() >= SEVEN_TWENTY_RESOLUTION_HEIGHT &&
                		getNumCores() < MIN_CORES_FOR_720) {
                		continue;
                	}
                    captureSettings.add(new PhoneVideoCaptureSettingImpl(captureResolution, frameRate));
                } catch (ResolutionNotFoundException e) { }
            }
        }

        return captureSettings;
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     */
    private int getNumCores() {
        // Counts entries named cpu followed by digits, so cpu0 to cpu3 gives 4, while cpufreq and
        // cpuidle do not match.
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }      
        }
    
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null if the directory cannot be read; the resulting exception is
            // caught and 1 is returned, which excludes 720-height sizes.
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }
}

/*
 * Shows a live camera preview on a surface, records video through MediaRecorder, and keeps
 * per-camera settings that it pushes to the open camera. The surface callbacks drive the life
 * cycle: creation opens the camera, reads its supported modes and starts a preview with one reused
 * frame buffer; a size change restarts the preview with recomputed sizes; destruction stops any
 * recording and releases the camera. Preview frames, recording state and capability updates reach
 * the UI as numbered messages on the handler given to setHandler. Touches become focus requests,
 * touch shots and pinch zoom on the hosting CameraActivity.
 */
package dallerix.saycheese;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dallerix.saycheese_free.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("WrongCall")
public class CamPreview extends SurfaceView implements PreviewCallback, SurfaceHolder.Callback
{
	private Context context = null;
	
	private Camera camera;
	
	SurfaceHolder holder;

	private Handler handler;
	
	private MediaRecorder mediaRecorder = null;
	
	private CameraInfo cameraInfo = null;
	private int cameraIndex = 0;
	private int cameraCount = 0;
	/**
	 * Only the value 2 is treated as video by isVideoMode; setMode accepts any value up to 2.
	 */
	private int mode = 1; // 2 is video mode
	
	private boolean recording = false;
	private long recordStartTime = 0;
	
	/**
	 * init sets this to false and only setSilent changes it afterwards; nothing in this class
	 * reads it besides isSilent.
	 */
	private boolean silent = true;

	/**
	 * 0 means no finger is down, 1 means one finger is down, and 2 means a second pointer is down
	 * for a pinch; onTouchEvent reads it after the switch to decide whether to request focus.
	 */
	private int touchState = 0;
	private float currentSpacing = 0;
	private float lastSpacing = 0;

	/**
	 * Frames arriving before this time are returned to the camera without being forwarded, which
	 * limits the handler to one frame per previewUpdateInterval milliseconds.
	 */
	private long nextPreviewUpdateTime = 0;
	private long previewUpdateInterval = 500;
	
	private Size previewSize = null;
	private Size pictureSize = null;
	private Size videoSize = null;
	/**
	 * Bytes in one preview frame, computed in configureSizes and used to size the single callback
	 * buffer queued in startCameraPreview.
	 */
	private int previewBufferSize = 0;
	
	public boolean faceDetectionSupported = false;
	
	/**
	 * Static, so the name of the last recording is visible through getMovieFileName to code
	 * without a reference to this view.
	 */
	public static String movieFileName; // Output file for video

	public CamPreview(Context context) 
	{
		super(context);
		init(context);
	}
	
	public CamPreview(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public CamPreview(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Straight-line distance between the first two pointers, so the event must carry at least two;
	 * pointers 3 px apart in x and 4 px in y give 5.
	 */
	private float getPinchDistance(MotionEvent event)
	{
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    
	    return (float)Math.sqrt(x * x + y * y);
	}
	
    /**
     * Keeps only sizes whose width/height ratio is within 0.05 of width/height, then takes the one
     * whose height is nearest the target height. With a 2560x1440 target (ratio 1.778) and choices
     * 4000x3000 and 1920x1080, 4000x3000 (1.333) is skipped and 1920x1080 is kept with a height
     * gap of 360. Returns null only when choices is null.
     */
    private Size chooseOptimalSize(List<Size> choices, int width, int height, boolean isPictureSize) 
    {
        double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) width / height;  
        if (choices == null) 
        	return null;  
          
        Size optimalSize = null;  
          
        double minDiff = Double.MAX_VALUE;  
          
        int targetHeight = height;  
          
        for (Size size : choices) 
        {  
            double ratio = (double) size.width / size.height;  
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) 
            	continue;  
            if (isPictureSize)
            {
            	// The strict comparison keeps the first of several sizes with the same height gap.
            	if (Math.abs(size.height - targetHeight) < minDiff) 
            	{  
	               optimalSize = size;  
	               minDiff = Math.abs(size.height - targetHeight);  
        		}  
            }
            else
            {
            	if (Math.abs(size.height - targetHeight) > minDiff) 
            	{  
	               optimalSize = size;  
	               minDiff = Math.abs(size.height - targetHeight);  
        		} 
            }
        }  
          
        // Fallback when no size matches the aspect ratio. It ignores the ratio and keeps the size
        // closest in height, and among equal heights the one closest in width.
        if (optimalSize == null) 
        {  
            minDiff = Double.MAX_VALUE;  
            double minWidthDiff = Double.MAX_VALUE;  
              
            for (Size size : choices) 
            {  
                if (Math.abs(size.height - targetHeight) <= minDiff) 
                {  
                	if (Math.abs(size.height - targetHeight) < minDiff || Math.abs(size.width - width) < minWidthDiff)
                	{
                		minWidthDiff = Math.abs(size.width - width);
                		optimalSize = size;  
                	}
                	minDiff = Math.abs(size.height - targetHeight);  
                }  
                  
            }  
        }  
          
        return optimalSize;  
    }
	
	/**
	 * Runs from every constructor, so each instance registers for surface callbacks before the
	 * surface exists.
	 */
	private void init(Context context) 
	{
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		// Push buffers are what the camera preview needs on older platform versions; newer
		// versions ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// CameraInfo exists only from API 9, so below it cameraInfo stays null and isFrontFacing
		// always answers false.
		if(Build.VERSION.SDK_INT >= 9)
			cameraInfo = new CameraInfo();
	
		silent = false;
		
		// Get how many cameras exist (at least 1)
    	if(Build.VERSION.SDK_INT >= 9)
	    	cameraCount = Camera.getNumberOfCameras();
    	else
    		cameraCount = 1;
	
    	// Needs cameraCount first, because it builds one entry per camera in each settings list.
    	resetModeLists();
	}
	
	public static String getMovieFileName()
	{
		return movieFileName;
	}
	
	/**
	 * Tries the quality levels in a fixed order and returns the profile for the first one
	 * hasProfile reports; below API 9, or when none is reported, it returns null and
	 * prepareRecorder falls back to manual encoder settings.
	 */
	private CamcorderProfile getSupportedHighQuality()
	{
		int camId = isFrontFacing() ? 1 : 0;
		
		if(Build.VERSION.SDK_INT >= 9)
		{
			if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_HIGH);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_1080P);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))	
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_720P);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_480P);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_LOW);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF))	
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_QCIF);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_CIF);
			else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA))
				return CamcorderProfile.get(camId, CamcorderProfile.QUALITY_QVGA);
		}

		return null;
	}
	
	/**
	 * Fills the public supported-mode lists and maxZoom from the open camera; applyParameters
	 * reads these lists, so it can only run after a camera has been opened here. The handler is
	 * used without a null check, so setHandler must be called before the surface is created.
	 */
	private void readCameraCapabilities()
	{
		Camera.Parameters parameters = camera.getParameters();

		// Reading supported modes
		colorEffects = parameters.getSupportedColorEffects();
		sceneModes = parameters.getSupportedSceneModes();
		whiteBalances = parameters.getSupportedWhiteBalance();
		flashModes = parameters.getSupportedFlashModes();
		focusModes = parameters.getSupportedFocusModes();
		
		// Autodetect face detection
		if (Build.VERSION.SDK_INT > 14)
			faceDetectionSupported = parameters.getMaxNumDetectedFaces() > 0;
		
		// Initialize max zoom level
		maxZoom = parameters.getMaxZoom();
		
		// Notify that the camera lists were updated
		handler.obtainMessage(13).sendToTarget();
	}
	
	/**
	 * Opens the camera at cameraIndex (or the first camera below API 9), records its facing in
	 * cameraInfo and reads its capabilities; any exception leads to false.
	 */
	private boolean openCamera()
	{
		boolean success = false;
		
		try
		{
			// If you want to open a specific camera: 
			// Camera.open(n) where n is the index (0 to getNumberOfCameras() - 1)
			// Otherwise, Camera.open() returns first available
			if(Build.VERSION.SDK_INT > 8)
				camera = Camera.open(cameraIndex);
			else
				camera = Camera.open();
			
			if(camera != null)
			{
				if(Build.VERSION.SDK_INT >= 9)
					Camera.getCameraInfo(cameraIndex, cameraInfo);
				
				readCameraCapabilities();
				success = true;
			}
		}
		catch (Exception e)
		{
			
		}
		
		return success;
	}

	/**
	 * On any failure the camera is released and set to null, so callers must check the result
	 * before using camera again.
	 */
	private boolean startCameraPreview()
	{
		boolean success = true;
			
		try
		{
			// The preview is shown rotated by 90 degrees, which is why configureSizes swaps the
			// view's width and height.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallbackWithBuffer(this);
	
			configureSizes();
			applyParameters();
			
			// configureSizes must run before this line, because it computes previewBufferSize for
			// the current preview size and format.
			camera.addCallbackBuffer(new byte[previewBufferSize]);
			camera.startPreview();
		}
		catch (Exception e)
		{
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
			success = false;
		}
		
		return success;
	}

	/**
	 * Called on surface size changes; it does nothing when no camera is open or the holder has no
	 * surface. Sizes and parameters are changed only while the preview is stopped.
	 */
	private void restartPreview()
	{
		// If your preview can change or rotate, take care of those events here. 
	    // Make sure to stop the preview before resizing or reformatting it.
			
	    if (camera != null && holder.getSurface() != null) 
	    {
	        // Stop preview before making changes
	        try 
	        {
	            camera.stopPreview();
	        } 
	        catch (Exception e)
	        {

	        }  

	        // Set preview size and make any resize, rotate or reformatting changes here
	        configureSizes();
	        applyParameters();

	        // Start preview with new settings
	        try 
	        {
	            camera.setPreviewCallbackWithBuffer(this);
	            camera.setPreviewDisplay(holder);
	            camera.startPreview();
	        } 
	        catch (Exception e)
	        {

	        }
	    }
	}
	
	/**
	 * Steps follow the order MediaRecorder requires: camera and sources first, then format or
	 * profile, then encoders and size, output file, preview surface and finally prepare.
	 * Exceptions are passed on so startRecording can undo a partial setup.
	 */
	private void prepareRecorder() throws Exception
	{
		try
		{
			// Step 1: Unlock and set camera to MediaRecorder
			camera.setPreviewCallbackWithBuffer(null);
			// The camera has to be unlocked before MediaRecorder can take it; stopRecording locks
			// it again once the recorder is released.
			camera.unlock();
			
			if(mediaRecorder == null)
				mediaRecorder = new MediaRecorder();
			
			mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() 
			{
				@Override
				public void onError(MediaRecorder recorder, int what, int extra) 
				{
					
				}
			});
	
			mediaRecorder.setCamera(camera);
			
			// Step 2: Set sources
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
			// Step 3: Set a CamcorderProfile
			CamcorderProfile highQualityProfile = getSupportedHighQuality();
			
			// The hint tags the file with 270 degrees for a front camera and 90 for a back one,
			// matching the rotated preview.
			if(isFrontFacing())
			{
				if(Build.VERSION.SDK_INT >= 9)
					mediaRecorder.setOrientationHint(270);
			}
			else
			{
				if(Build.VERSION.SDK_INT >= 9)
					mediaRecorder.setOrientationHint(90);
			}
			
			// Without a profile, MPEG-4 output with AMR-NB audio and MPEG-4 SP video is set by
			// hand, at videoSize when configureSizes found one and 640x480 otherwise.
			if(highQualityProfile == null)
			{
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				
				if(videoSize != null)
					mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
				else
					mediaRecorder.setVideoSize(640, 480);
	
		    	// Step 4: Set output file
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
				movieFileName = StoragePaths.photoDirectory + "/" + df.format(new Date())+".mp4";
			}
			else
			{
				mediaRecorder.setProfile(highQualityProfile);
		    	
		    	// Step 4: Set output file
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
				movieFileName = StoragePaths.photoDirectory + "/" + df.format(new Date())+".mp4";
			}
			
			mediaRecorder.setOutputFile(movieFileName);
			
			// Step 5: Set the preview output
			mediaRecorder.setPreviewDisplay(this.holder.getSurface());
			
			// Step 6: Prepare configured MediaRecorder
			mediaRecorder.prepare();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	private boolean isVideoMode()
	{
		return mode == 2;
	}
	
	private ArrayList<String> whiteBalanceValues = new ArrayList<String>();
	private ArrayList<String> flashValues = new ArrayList<String>();
	private ArrayList<String> colorEffectValues = new ArrayList<String>();
	private ArrayList<String> sceneValues = new ArrayList<String>();
	private ArrayList<String> focusValues = new ArrayList<String>();
	
	/**
	 * Each list has one default entry per camera, so the getters and setters below can index them
	 * by cameraIndex; with two cameras each list holds two entries.
	 */
	private void resetModeLists()
	{
		whiteBalanceValues.clear();
		flashValues.clear();
		focusValues.clear();
		colorEffectValues.clear();
		sceneValues.clear();
		
		for(int i=0; i<cameraCount; i++)
		{
			whiteBalanceValues.add(Parameters.WHITE_BALANCE_AUTO);
			flashValues.add(Parameters.FLASH_MODE_OFF);
			if(Build.VERSION.SDK_INT >= 14)
				focusValues.add(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else
				focusValues.add(Parameters.FOCUS_MODE_AUTO);
			colorEffectValues.add(Parameters.EFFECT_NONE);
			sceneValues.add(Parameters.SCENE_MODE_AUTO);
		}
	}
	
	public boolean isFrontFacing()
	{
		return cameraInfo != null && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
	}
	
	/**
	 * Below API 9 this always returns false. An index equal to the current one, or not below
	 * cameraCount, returns true without touching the camera.
	 */
	public boolean switchCamera(int newCameraIndex)
	{
		boolean success = false;
		
		if(Build.VERSION.SDK_INT > 8)
		{
			success = true;
			
			if(newCameraIndex < cameraCount && cameraIndex != newCameraIndex)
			{
				cameraIndex = newCameraIndex;
				success = restartCamera();
			}
		}
		
		return success;
	}

	public synchronized boolean isRecording()
	{
		return this.recording;
	}
	
	/**
	 * Values above 2 are ignored and still report true; a real change restarts the camera so
	 * applyParameters can switch continuous focus between picture and video.
	 */
	public boolean setMode(int newMode)
	{
		boolean success = true;
		
		if(newMode <= 2)
		{
			if(mode != newMode)
			{
				mode = newMode;
				success = restartCamera();
			}
		}
		
		return success;
	}
	
	/**
	 * recordStartTime is 0 while not recording, so this is false then.
	 */
	public boolean isRecentRecordStart()
	{
		return System.currentTimeMillis() - recordStartTime < 1000;
	}
	
	public boolean isSilent()
	{
		return this.silent;
	}

	public void resetFrameTimer()
	{
		nextPreviewUpdateTime = 0;
	}
	
	/**
	 * Always releases first, so any recording is stopped and the old camera freed before
	 * reopening. On failure it shows a dialog whose button finishes the hosting CameraActivity, so
	 * context must be that activity.
	 */
	public boolean restartCamera()
	{
		releaseCamera();
		
		boolean success = false;

		if(openCamera() && startCameraPreview())
		{
			success = true;
		}
		else 
		{
			new AlertDialog.Builder(context)
			.setTitle(R.string.message_exit)
			.setMessage(R.string.messagebox_camera_init_fail)                	
			.setPositiveButton(R.string.message_exit, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					((CameraActivity)context).finish();
				}
			}).show();
		}
		
		return success;
	}
	
	/**
	 * The view's height goes in as the target width and its width as the target height, so the
	 * ratio is compared in the frame rotated by setDisplayOrientation(90).
	 */
	protected void configureSizes()
	{
		Camera.Parameters parameters = camera.getParameters();
		
		List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		
		previewSize = chooseOptimalSize(supportedPreviewSizes, 
										getHeight(),
										getWidth(),
										true);
	
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		
		Log.i("Optimal Preview Size", previewSize.width + " X " + previewSize.height);
		
		List<Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
		
		// Picture and video sizes aim at 2560x1440, so only 16:9 sizes within the tolerance are
		// preferred.
		pictureSize = chooseOptimalSize(supportedPictureSizes, 
										2560,
										1440,
										true);
		
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		
		Log.i("Optimal Picture Size", pictureSize.width + " X " + pictureSize.height);
		
		if(Build.VERSION.SDK_INT > 11)
		{
			List<Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
			
			videoSize = chooseOptimalSize(supportedVideoSizes, 
											2560,
											1440,
											true);
			
			if(videoSize != null)
				Log.i("Optimal Video Size", videoSize.width + " X " + videoSize.height);
		}
		else
		{
			videoSize = null;
		}
		
		// A 1280x720 preview in a 12-bit-per-pixel format gives 1280 * 720 * 12 / 8 = 1,382,400
		// bytes.
		previewBufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
		camera.setParameters(parameters);
	}
	
	public Camera getCamera() 
	{
		return this.camera;
	}
	
	public int getCameraIndex() 
	{
		return this.cameraIndex;
	}
	
	public String getColorEffect() 
	{
		return colorEffectValues.get(cameraIndex);
	}
	
	public String getFlashMode()
	{
		return flashValues.get(cameraIndex);
	}
	
	public String getFocusMode()
	{
		return focusValues.get(cameraIndex);
	}
	
	private int maxZoom = 0;
	public int getMaxZoom()
	{
		return maxZoom;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public String getSceneMode() 
	{
		return sceneValues.get(cameraIndex);
	}
	
	public String getWhiteBalance() 
	{
		return whiteBalanceValues.get(cameraIndex);
	}

	private int zoomLevel = 0;
	public int getZoom() 
	{
		return zoomLevel;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		if (this.camera != null) 
		{
			// Return the buffer to the camera before anything else. With the single queued buffer,
			// skipping this stops all further preview callbacks. The handler gets a copy, since
			// the camera fills the returned buffer again.
			this.camera.addCallbackBuffer(data);
			final long now = System.currentTimeMillis();
			// With nextPreviewUpdateTime at 0, a frame at time 1000 is sent and moves the next
			// time to 1500; a frame at 1200 is then dropped. resetFrameTimer sets it back to 0 so
			// the next frame is sent at once.
			if (now > nextPreviewUpdateTime)
			{
				// Pass the frame data on to the handler
				if(handler != null)
					handler.obtainMessage(8, data.clone()).sendToTarget();
				
				nextPreviewUpdateTime = now + previewUpdateInterval;
			}
		}
	}
	
	/**
	 * Recording is stopped before the camera is released, because the recorder holds the unlocked
	 * camera.
	 */
	public void releaseCamera()
	{	
		stopRecording();
		
		// Release lock on camera
		if(camera != null)
		{
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Also called from releaseCamera when nothing is recording; it then only sends the off
	 * message. The handler is used without a null check.
	 */
	public void stopRecording()
	{
		if(mediaRecorder != null)
		{
			// Stop if recording
			if (isRecording())
			{
				try
				{
					// Wait if recording has only just started
					if(isRecentRecordStart())
					{
						// A stop right after start can fail because no data was written yet, so
						// the call waits up to one second first.
						try{ Thread.sleep(1000); }catch (InterruptedException e) {}
					}
				    
					mediaRecorder.stop();
				}
				catch (IllegalStateException e)
				{
					
				}
				catch(RuntimeException e)		
				{
					// Nothing usable was recorded, so the file is not kept.
					new File(movieFileName).delete();
				}
	
				handler.obtainMessage(12).sendToTarget();
			}
			
			// Release MediaRecorder
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			
			// Lock camera for later use i.e taking it back from MediaRecorder
			if (camera != null)
			{
				// Locking and reconnecting take the camera back from the released recorder before
				// the preview and its frame callbacks are restarted.
				camera.lock();
			
				// Reconnect camera
				try
				{
					camera.reconnect();
				}
				catch (IOException e)
				{
					
				}
				
				// Restart preview
				startCameraPreview();
			}
		}
		
		setRecording(false);
		// Notify that video recording is off
		handler.obtainMessage(11, 0, -1).sendToTarget();
	}

	/**
	 * Message 11 with arg1 1 is sent before preparing; if preparing or starting throws,
	 * stopRecording sends message 11 with arg1 0, so listeners see on then off.
	 */
	public boolean startRecording()
	{
		// Check we are not recording already and that we are in video mode
		// before starting recording
		boolean success = false;
				
		if (!isRecording() && isVideoMode())
		{
			try
			{		
				// Notify that video recording is on
				handler.obtainMessage(11, 1, -1).sendToTarget();
				
				// prepareRecorder sets the real name, so getMovieFileName returns an empty string
				// if preparing fails before the name is built.
				movieFileName = "";
				
				// Prepare Mediarecorder
				prepareRecorder();
	
				// Start recording
				mediaRecorder.start();
				setRecording(true);
				success = true;
			}
			catch (Exception e)
			{	
				stopRecording();
			}
		}

		return success;
	}

	public void stopRecordingIfVideo()
	{
		if (isVideoMode())
			stopRecording();
	}
	
	/**
	 * For each mode the camera reports a current value and a non-empty supported list, a stored
	 * choice the camera does not support is replaced by its first supported value before being
	 * applied. For example a stored flash mode "off" with supported modes [auto, on] becomes
	 * "auto".
	 */
	public void applyParameters()
	{	
		Camera.Parameters parameters = this.camera.getParameters();
				
		if (parameters.isZoomSupported())
		{
			int currentZoom = parameters.getZoom();
			if (this.zoomLevel != currentZoom)
			{
				// Clamping happens only when the requested level differs from the camera's, so
				// zoomLevel stays within 0 to maxZoom once applied.
				if (this.zoomLevel > maxZoom)
					this.zoomLevel = maxZoom;
				else if (this.zoomLevel < 0)
					this.zoomLevel = 0;
				
				parameters.setZoom(this.zoomLevel);
			}
		}

		if ((parameters.getColorEffect() != null) ) 
		{
			if (colorEffects.size() > 0)
			{
				if(!colorEffects.contains(getColorEffect()))
				{
					//We have to set the last saved effect to a value found in the camera
					colorEffectValues.set(cameraIndex, colorEffects.get(0));
				}

				parameters.setColorEffect(getColorEffect());
			}
		}
		
		if ((parameters.getSceneMode() != null)) 
		{
			// scene mode
			if (sceneModes.size() > 0)
			{
				if(!sceneModes.contains(getSceneMode()))
				{
					//We have to set the last saved scene to a value found in the camera
					sceneValues.set(cameraIndex, sceneModes.get(0));
				}
				
				parameters.setSceneMode(getSceneMode());
			}
		}
		
		if ((parameters.getWhiteBalance() != null)) 
		{
			// White balance
			if (whiteBalances.size() > 0)
			{
				
				if(!whiteBalances.contains(getWhiteBalance()))
				{
					//We have to set the last saved white balance to a value found in the camera
					whiteBalanceValues.set(cameraIndex, whiteBalances.get(0));
				}
				
				parameters.setWhiteBalance(getWhiteBalance());
			}
		}
		
		if ((parameters.getFlashMode() != null)) 
		{

			// Flash mode
			if (flashModes.size() > 0)
			{
				if(!flashModes.contains(getFlashMode()))
				{
					//We have to set the last saved flash mode to a value found in the camera
					flashValues.set(cameraIndex, flashModes.get(0));
				}
				
				parameters.setFlashMode(getFlashMode());
			}
		}
		
		if ((parameters.getFocusMode() != null)) 
		{
			
			// Focus mode
			if (focusModes.size() > 0)
			{
				if(!focusModes.contains(getFocusMode()))
				{
					//We have to set the last saved focus mode to a value found in the camera
					focusValues.set(cameraIndex, focusModes.get(0));
				}
				
				// Either continuous mode is rewritten to the one that fits the current mode:
				// continuous video in mode 2, continuous picture otherwise.
				if (getFocusMode().equalsIgnoreCase(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || getFocusMode().equalsIgnoreCase(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				{
					if (mode == 2)
						focusValues.set(cameraIndex, Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);// Set continuous video mode focus if in video mode
					else
						focusValues.set(cameraIndex, Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); // continuous picture otherwise
				}

				parameters.setFocusMode(getFocusMode());			
			}
		}

		camera.setParameters(parameters);
	}
	
    /**
     * Set on ACTION_POINTER_UP so that lifting the last finger of a pinch within 500 ms does not
     * trigger a touch shot.
     */
    private long ignoreTouchUntil = 0;
    private final long touchCooldownMs = 500;
	
	/**
	 * ACTION_DOWN and every single-finger move request focus at the touch point, and a release
	 * outside the cooldown triggers a shot. With two fingers, each 10-pixel change in spacing
	 * steps the zoom by one level.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		
		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN: 
				touchState = 1; 
				break;
			case MotionEvent.ACTION_POINTER_DOWN: 
				touchState = 2;
				currentSpacing = getPinchDistance(event);
				lastSpacing = getPinchDistance(event);
				break;
			case MotionEvent.ACTION_POINTER_UP: 
				touchState = 0; 
				ignoreTouchUntil = System.currentTimeMillis() + touchCooldownMs;
				break;
			case MotionEvent.ACTION_UP: 
				touchState = 0; 
                // Do touch shot
                if (System.currentTimeMillis() > ignoreTouchUntil)
                {
                    float x = event.getX();
                    float y = event.getY();

                    // On a 1080x1920 view, a shot needs y between 192 and 1536 and x between 108
                    // and 864, so the top tenth, the left tenth, and the bottom and right fifths
                    // do not count.
                    int margin = getHeight() / 10;
                    int hmargin = getWidth() / 10;

                    if (y > margin && y < getHeight() - margin * 2 &&
                            x > hmargin && x < getWidth() - hmargin * 2)
                    {
                        CameraActivity activity = (CameraActivity) getContext();
                        activity.onTouchShot();
                    }
                }
				break;
			case MotionEvent.ACTION_MOVE: 
				if(touchState == 2)
				{	
					currentSpacing = getPinchDistance(event);
					
					// lastSpacing moves only when a step is taken, so slow pinches add up until
					// they pass 10 pixels.
					if(currentSpacing - lastSpacing > 10)
					{
						setZoom(zoomLevel + 1);
						lastSpacing = currentSpacing;
					}
					else if(lastSpacing - currentSpacing > 10)
					{
						setZoom(zoomLevel - 1);
						lastSpacing = currentSpacing;
					}
				}
				break;
		}
		
		// touchState is still 1 after ACTION_DOWN and after single-finger moves, but is 0 after
		// ACTION_UP, so releases never request focus.
		if(touchState == 1)
		{
			float x = event.getX();
			float y = event.getY();

			int margin = getHeight() / 10;

			if(y > margin && y < getHeight() - margin * 2)
			{
				CameraActivity activity = (CameraActivity) getContext();
				activity.focusAt((int)x, (int)y);
			}
		}
		
		return (true);
	}
	
	/**
	 * Unlike the other setters, this restarts the whole camera rather than only applying
	 * parameters.
	 */
	public void setColorEffect(String value)
	{
		colorEffectValues.set(cameraIndex, value);
		restartCamera();
	}

	public void setFlashMode(String value)
	{
		if (flashValues.size() > 0)
			flashValues.set(cameraIndex, value);
		applyParameters();
	}
	
	public void setFocusMode(String value)
	{
		focusValues.set(cameraIndex, value);
		applyParameters();
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Synchronized with isRecording, and stamps the start time that isRecentRecordStart compares
	 * against.
	 */
	public synchronized void setRecording(boolean recording)
	{
		this.recording = recording;
		this.recordStartTime = this.recording ? System.currentTimeMillis() : 0;
	}

	public void setSceneMode(String value)
	{
		sceneValues.set(cameraIndex, value);
		applyParameters();
	}

	public void setSilent(boolean value)
	{
		silent = value;
	}
	
	public void setWhiteBalance(String value)
	{
		whiteBalanceValues.set(cameraIndex, value);
		applyParameters();
	}

	/**
	 * Out-of-range values are clamped to 0..maxZoom inside applyParameters.
	 */
	public void setZoom(int zoom)
	{
		zoomLevel = zoom;
		applyParameters();
	}

	/**
	 * Null until a camera is first opened; readCameraCapabilities refills them on each open.
	 */
	public List<String> colorEffects, sceneModes, whiteBalances, flashModes, focusModes;

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		restartPreview();
	}

	/**
	 * Opening happens here, so the camera is only held while the surface exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{	
		restartCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		releaseCamera();
	}
}

/*
 * Draws one frame bitmap stretched over the whole view, picked by index and device orientation
 * from PNG assets. setFrame recycles the previous bitmap, loads the portrait or landscape asset
 * for the index and rotates it, then invalidates so onDraw paints it. An index of 0 or below shows
 * nothing. loadThumbFrames separately fills a list of thumbnails, read through getFrame and
 * getFrameCount.
 */
package dallerix.saycheese;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FrameOverlayView extends View {
	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final Rect frameRect = new Rect();
	private final Rect viewRect = new Rect();
	private Bitmap currentFrame = null;
	private int frameIndex = 0;

	/**
	 * Orientation codes 1 to 4 map to 0, 90, 180 and 270 degrees; any other code returns the
	 * bitmap unchanged.
	 */
	private Bitmap rotateBitmap( Bitmap bitmap, int orientation ) {

		Bitmap rotatedBitmap = bitmap;

		switch ( orientation ) {
			case 1:
				rotatedBitmap = bitmap;
				break;
			case 2:
				rotatedBitmap = BitmapUtils.rotate( bitmap, 90 );
				break;
			case 3:
				rotatedBitmap = BitmapUtils.rotate( bitmap, 180 );
				break;
			case 4:
				rotatedBitmap = BitmapUtils.rotate( bitmap, 270 );
				break;
		}
		return rotatedBitmap;
	}

	public FrameOverlayView( Context context ) {
		super( context );
		init();
	}

	private void init() {
	}

	public Bitmap getFrame( int index ) {
		return frameIndex >= frames.size() ? null : frames.get( index );
	}

	public void recycleFrames() {

		for ( Bitmap bitmap : frames ) {
			if ( bitmap != null ) {
				bitmap.recycle();
			}
		}
		if ( currentFrame != null ) {
			currentFrame.recycle();
		}
		currentFrame = null;
	}

	/**
	 * The old bitmap is recycled before its reference is replaced, so no other holder may still be
	 * drawing it.
	 */
	public void setFrame( int index, int orientation ) {

		if ( currentFrame != null ) {
			currentFrame.recycle();
		}
		currentFrame = null;

		if ( index > 0 ) {

			currentFrame = loadFrameAsset( index, orientation );
			currentFrame = rotateBitmap( currentFrame, orientation );

		} else {
			currentFrame = null;
		}

		frameIndex = index;
		invalidate();
	}

	public Bitmap loadFrameAsset( int index, int orientation ) {
		AssetManager assetManager = getResources().getAssets();
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {

			// Codes 2 and 4, the 90 and 270 degree turns, load the _l asset; all others load _p. A
			// missing or unreadable asset is logged and null is returned.
			if ( orientation == 2 || orientation == 4 )
				inputStream = assetManager.open( "frame_" + index + "_l.png", AssetManager.ACCESS_BUFFER );
			else
				inputStream = assetManager.open( "frame_" + index + "_p.png", AssetManager.ACCESS_BUFFER );

			bitmap = BitmapFactory.decodeStream( inputStream );
			inputStream.close();

		} catch ( Exception e ) {
			Log.e( "PicFrame", "fail loadBitmapFromAsset : " + e.getMessage() );
		}
		return bitmap;
	}

	public void loadThumbFrames() {

		frames.clear();
		AssetManager assetManager = getResources().getAssets();
		InputStream inputStream = null;

		// loads frame_0.png, frame_1.png, ... until an asset is missing
		try {
			// The loop has no exit condition: it stops when open throws for the first missing
			// index, and that exception is caught and logged below, so the log entry is expected.
			for ( int i = 0;; i++ ) {
				inputStream = assetManager.open( "frame_" + i + ".png", AssetManager.ACCESS_BUFFER );
				Bitmap bitmap = BitmapFactory.decodeStream( inputStream );


				// A failed close is only printed, so the decoded bitmap is still added.
				try {
					inputStream.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}

				frames.add( bitmap );
			}
		} catch ( Exception e ) {
			Log.e( "PicFrame", "fail loadThumbImageFrameAsset : " + e.getMessage() );
		}
	}

	public Bitmap getFrameBitmap() {
		return currentFrame;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	/**
	 * frameRect covers the whole bitmap and viewRect the whole view, so drawBitmap scales the
	 * frame to fill the view, stretching it if the aspect ratios differ.
	 */
	@Override
	protected void onDraw( Canvas canvas ) {
		if ( currentFrame != null ) {
			frameRect.set( 0, 0, currentFrame.getWidth(), currentFrame.getHeight() );
			viewRect.set( 0, 0, getWidth(), getHeight() );
			canvas.drawBitmap( currentFrame, frameRect, viewRect, null );
		}
		super.onDraw( canvas );
	}
}

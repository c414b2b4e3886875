/*
 * Drives a screen where a loaded picture is rotated, scaled, cropped and sized to a chosen aspect
 * ratio and output size. The constructor inflates the layout, hides the main image view and loads
 * the picture off the UI thread. Once the picture has loaded, it wires the seek bars and selects
 * the proportional aspect. Aspect entries, menu presets and the custom-size dialog all end in
 * cropView.updateScaledBitmap followed by updateResolutionMenu. closeScreen pops the screen
 * without applying anything. applyPicture either hands the result to the editor as an overlay or
 * installs it as the new picture and records a history entry.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AspectScreen {

	public MainActivity activity;

	/**
	 * Holds the bitmaps, rotation, scale and crop state; this screen only forwards user input to
	 * it and reads its results.
	 */
	ImageViewForPictureLoadRotateCrop cropView;

	/**
	 * Aspect entry last passed to selectAspect; its id chooses the ratio and which entry caption
	 * is highlighted.
	 */
	View selectedView = null;

	/**
	 * Width divided by height of the current target, e.g. 16/9 is about 1.78; set by selectAspect
	 * and by the custom dialog.
	 */
	float aspectRatio;

	/**
	 * Longest output side in pixels; starts at 1200, the same value as the medium preset, and
	 * becomes the larger side when a custom size is chosen.
	 */
	int maxSize = 1200;

	/**
	 * When true the result goes back to the editor as an overlay; when false it replaces the
	 * activity's picture.
	 */
	boolean returnToEditor;

	/**
	 * True only while the user drags the scale bar, so setProgress calls from setScaleProgress
	 * don't feed back into cropView.setScale.
	 */
	boolean draggingSeek = false;

	AspectScreen(final MainActivity activityParam, LinearLayout screenFrame, final String pictureLoadPath, boolean returnToEditorParam ){

		activity = activityParam;

		returnToEditor = returnToEditorParam;

        activity.setTitle(activity.getString(R.string.screen_aspect_title));

        activity.setScreenMenu(R.menu.menu_resolutions_and_ok );

        View content = activity.inflateLayout( R.layout.screen_picture_load_rotate_crop );
        screenFrame.addView( content );

        activity.superImageView.setVisibility(View.GONE);

		cropView = activity.findViewById(R.id.ivRotateCrop);
		cropView.cropListener = this;

		// computeResult always returns 1, so success is judged in onResultReady by whether
		// sourceBitmap was set.
		new BackgroundTask( MainActivity.context, activity.getString(R.string.processing) ){

			@Override
			public Integer computeResult() {
				// Exceptions and OutOfMemoryError are swallowed here; a failed load shows up only
				// as a null sourceBitmap.
				try {
					cropView.loadImage( pictureLoadPath );
				}
				catch( Exception | OutOfMemoryError e ){
				}
				return 1;
			}

			@Override
			public void onResultReady(Integer result) {
				// A failed load reports an error and closes the screen, which, when returnToEditor
				// is false, also clears the activity's picture.
				if( cropView.sourceBitmap == null ){
					activity.showMessage( activity.getString( R.string.could_not_load_picture ) );
					closeScreen();
					return;
				}
				// Runs only after a successful load; the proportional entry takes its ratio from
				// cropView.getAspectRatio.
				setupScaleSeek();
				setupRotateSeek();
				selectAspect( activity.findViewById( R.id.mItemAspectProportional ) );
			}
		};
	}

	/**
	 * Leaves without applying changes: restores the main image view and pops this screen, ignoring
	 * any failure from the stack. It then either runs action 10 or clears the picture and shows
	 * the start screen.
	 */
	void closeScreen(){
		activity.superImageView.setVisibility(View.VISIBLE);
		try {
			activity.screenStack.pop();
		}
		catch( Exception e ){}
		if( returnToEditor ) activity.runAction(10);
		else {
			activity.pictureBitmap = null;
			activity.pictureReady = false;
			activity.showStartScreen();
		}
	}

	/**
	 * With no displayBitmap it just closes. Otherwise displayBitmap is replaced by
	 * cropView.getOutputBitmap(), and the branch below works on that result.
	 */
	void applyPicture(){
		if( cropView.displayBitmap == null ){
			closeScreen();
			return;
		}
		cropView.displayBitmap = cropView.getOutputBitmap();
		if( returnToEditor ){
			// The result becomes the editor's overlay with position and rotation at 0, scale at 1
			// and alpha at 0, before this screen is popped and action 225 runs.
			activity.superImageView.overlayBitmap = cropView.displayBitmap;
			activity.superImageView.overlayX = 0.0f;
			activity.superImageView.overlayY = 0.0f;
			activity.superImageView.overlayScale = 1.0f;
			activity.superImageView.overlayRotation = 0.0f;
			activity.superImageView.overlayAlpha = 0;
			activity.superImageView.setVisibility(View.VISIBLE);
			activity.superImageView.invalidate();
			activity.screenStack.pop();
			activity.runAction(225);
		}
		else {
			activity.pictureBitmap = cropView.displayBitmap;
			// Records the longer side, e.g. 1200 for a 1200x900 result.
			activity.pictureMaxSide = Math.max(activity.pictureBitmap.getWidth(), activity.pictureBitmap.getHeight());
			new BackgroundTask( activity, activity.getString(R.string.processing) ){
				@Override
				public Integer computeResult() {
					// The new entry's index equals the list size before the add, so it matches the
					// historyPosition set next, and the entry is saved under that index.
					MainActivity.HistoryEntry historyEntry = activity.new HistoryEntry();
					historyEntry.state = activity.currentState;
					historyEntry.index = activity.historyEntries.size();
					activity.historyEntries.add( historyEntry );
					activity.historyPosition = activity.historyEntries.size() - 1;
					activity.saveHistoryEntry(historyEntry.index);
					return null;
				}
				@Override
				public void onResultReady(Integer result) {
					// Back on the UI thread the editor is refreshed and shown, and pictureReady is
					// set last.
					activity.superImageView.setVisibility(View.VISIBLE);
					activity.refreshEditor();
					activity.showImage( activity.currentImage );
					activity.runAction(10);
					activity.pictureReady = true;
				}
			};
		}
	}

	 /**
	  * Every branch, including unmatched ids, returns true. The S, M and L presets set maxSize to
	  * 800, 1200 or 1920 and rebuild with cropView.scale passed as the ratio.
	  */
	 public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				closeScreen();
				return true;
			case R.id.action_resolution_s:
				activity.logEvent("resolution_S" );
				maxSize = 800;
				cropView.updateScaledBitmap( cropView.scale, maxSize );
				updateResolutionMenu();
				return true;
			case R.id.action_resolution_l:
				activity.logEvent("resolution_L" );
				maxSize = 1920;
				cropView.updateScaledBitmap( cropView.scale, maxSize );
				updateResolutionMenu();
				return true;
			case R.id.action_resolution_custom:
				activity.logEvent("resolution_custom" );
				openCustomAspect();
				return true;
			case R.id.action_crop:
				toggleCropMode();
				return true;
			case R.id.action_resolution_m:
				activity.logEvent("resolution_M" );
				maxSize = 1200;
				cropView.updateScaledBitmap( cropView.scale, maxSize );
				updateResolutionMenu();
				return true;
			case R.id.action_ok:
				applyPicture();
				return true;
		}
		return true;
	}

	/**
	 * The dialog is seeded with the source size. A chosen size is stored on the activity; maxSize
	 * becomes the larger side and the ratio becomes width/height, so 1080x1350 gives maxSize 1350
	 * and ratio 0.8. Cancelling changes nothing.
	 */
	void openCustomAspect(){
		new ResolutionDialog( MainActivity.context, cropView.sourceBitmap.getWidth(), cropView.sourceBitmap.getHeight() ){
			@Override
			public void onResolutionChosen(int newWidth, int newHeight) {
				activity.lastWidth = newWidth;
				activity.lastHeight = newHeight;
				activity.saveCustomSize();
				maxSize = Math.max( newWidth, newHeight);
                AspectScreen.this.aspectRatio = ((float) newWidth) / ((float) newHeight );
                cropView.updateScaledBitmap( AspectScreen.this.aspectRatio, maxSize );
				updateResolutionMenu();
			}

			@Override
			public void onCancelled() {
			}
		};
	}

	/**
	 * Preset titles treat cropView.scale as width/height with the preset value on the long side.
	 * At 1.5 the small preset reads 800x533, and at 0.75 it reads 600x800.
	 */
	public void updateResolutionMenu() {
		MenuItem aspectItem = activity.optionsMenu.findItem(R.id.action_resolution);
		MenuItem smallItem = activity.optionsMenu.findItem(R.id.action_resolution_s);
		MenuItem mediumItem = activity.optionsMenu.findItem(R.id.action_resolution_m);
		MenuItem largeItem = activity.optionsMenu.findItem(R.id.action_resolution_l);
		MenuItem customItem = activity.optionsMenu.findItem(R.id.action_resolution_custom);
		if( cropView.scale >= 1.0f ){
			smallItem.setTitle("800x" + (int)(800.0f / cropView.scale));
			mediumItem.setTitle("1200x" + (int) (1200.0f / cropView.scale));
			largeItem.setTitle("1920x" + (int) (1920.0f / cropView.scale));
		}
		else {
			smallItem.setTitle( (int)(800.0f * cropView.scale)  + "x800" );
			mediumItem.setTitle( (int)(1200.0f * cropView.scale)  + "x1200");
			largeItem.setTitle( (int)(cropView.scale * 1920.0f) + "x1920");
		}
		customItem.setTitle( activity.getString( R.string.aspect_custom ));
		ImageView ivResolution = activity.findViewById( R.id.ivResolution );
		TextView tvResolution = activity.findViewById( R.id.tvResolution );
		tvResolution.setText( cropView.getOutputWidth() + "x" + cropView.getOutputHeight() );
		// Crop mode always shows the custom icon. Otherwise the icon follows cropView.maxSize, and
		// any value other than the three presets also shows as custom.
		if( cropView.isCropMode() ) ivResolution.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_resolution_custom));
		else switch( cropView.maxSize ){
			case 800:
				ivResolution.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_resolution_s));
				break;
			case 1200:
				ivResolution.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_resolution_m));
				break;
			case 1920:
				ivResolution.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_resolution_l));
				break;
			default:
				ivResolution.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_resolution_custom));
		}
	}

	/**
	 * Inverse of the scale seek mapping, e.g. scale 1.0 becomes progress 95; since draggingSeek is
	 * false here, the listener does not call setScale.
	 */
	public void setScaleProgress( float scale ){
		SeekBar sbScale = activity.findViewById( R.id.sbScale );
		sbScale.setProgress( (int) ( scale * 100.0f ) - 5 );
	}

	void setupRotateSeek(){
		SeekBar sbRotate = activity.findViewById(R.id.sbRotate);
		if( sbRotate == null ) return;
		sbRotate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Progress 450 means no extra rotation and each 10 steps is one degree, so 300
				// gives -15. fromUser is not checked, so programmatic setProgress calls also land
				// here.
				cropView.extraRotation = (((float) progress) - 450.0f) / 10.0f;
				cropView.fitToView();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the rotation bar turns crop mode off first.
				cropView.setCropModeOff();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	void setupScaleSeek(){
		SeekBar sbScale = activity.findViewById(R.id.sbScale);
		// With the +5 offset below, this gives scales from 0.05 at progress 0 to 16.0 at 1595.
		sbScale.setMax( 1595 );
		sbScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores changes made while not dragging, such as those from setScaleProgress.
				if( ! draggingSeek ) return;
				float scaleSeek = ((float) (progress + 5)) / 100.0f;
				cropView.setScale( scaleSeek );
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				draggingSeek = true;
				cropView.setCropModeOff();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				draggingSeek = false;
			}
		});
	}

	void toggleCropMode(){
		if( cropView.isCropMode() )  cropView.setCropModeOff();
		else cropView.setCropModeOn();
	}

	/**
	 * Steps the quarter-turn rotation back by 90 degrees, with 0 wrapping to 270; any other value
	 * is left unchanged. Resetting the fine bar to 450 zeroes extraRotation through its listener
	 * when the progress actually changes, and then the view is refitted.
	 */
	public void rotateLeft(View view) {
		cropView.setCropModeOff();
		activity.logEvent("rotateL" );
		switch( cropView.rotationDegrees ){
			case 0:
				cropView.rotationDegrees = 270;
				break;
			case 90:
				cropView.rotationDegrees = 0;
				break;
			case 180:
				cropView.rotationDegrees = 90;
				break;
			case 270:
				cropView.rotationDegrees = 180;
				break;
		}
		SeekBar sbRotate = activity.findViewById( R.id.sbRotate );
		sbRotate.setProgress( 450 );
		cropView.fitToView();
	}

	/**
	 * Mirror of rotateLeft, stepping forward by 90 degrees with 270 wrapping to 0.
	 */
	public void rotateRight(View view) {
		cropView.setCropModeOff();
		activity.logEvent("rotateR" );
		switch( cropView.rotationDegrees ){
			case 0:
				cropView.rotationDegrees = 90;
				break;
			case 90:
				cropView.rotationDegrees = 180;
				break;
			case 180:
				cropView.rotationDegrees = 270;
				break;
			case 270:
				cropView.rotationDegrees = 0;
				break;
		}
		SeekBar sbRotate = activity.findViewById( R.id.sbRotate );
		sbRotate.setProgress( 450 );
		cropView.fitToView();
	}

	public void selectAspect( View aspectView ){
		// Does nothing for a null view.
		if( aspectView == null ) return;
		// Exceptions and OutOfMemoryError from rescaling are reported to the user; selectedView has
		// already been updated by then.
		try {
			selectedView = aspectView;
			LinearLayout llAspectMenu = activity.findViewById(R.id.llAspectMenu);
			// Highlights the chosen entry's caption and gives the others a second color. Each
			// child must be a LinearLayout whose second child is a TextView, or the cast throws
			// into the catch below.
			for (int i = 0; i < llAspectMenu.getChildCount(); i++) {
				LinearLayout item = (LinearLayout) llAspectMenu.getChildAt(i);
				TextView tv = (TextView) item.getChildAt(1);
				if (item.getId() == selectedView.getId()) tv.setTextColor(0xff80e0ff);
				else tv.setTextColor(0xffc0c0c0);
			}
			// Fixed entries set their ratio and rebuild at the current maxSize. An id matching no
			// case only refreshes the menu.
			switch (selectedView.getId()) {
				case R.id.mItemAspect16_9:
					aspectRatio = 16.0f / 9.0f;
					cropView.updateScaledBitmap( aspectRatio , maxSize );
					break;
				case R.id.mItemAspect9_16:
					aspectRatio = 9.0f / 16.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect5_4:
					aspectRatio = 5.0f / 4.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect4_5:
					aspectRatio = 4.0f / 5.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect4_3:
					aspectRatio = 4.0f / 3.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect3_4:
					aspectRatio = 3.0f / 4.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect3_2:
					aspectRatio = 3.0f / 2.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect2_3:
					aspectRatio = 2.0f / 3.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspect1_1:
					aspectRatio = 1.0f;
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
				case R.id.mItemAspectCustom:
					// Returns before updateResolutionMenu, because the dialog's callback refreshes
					// the menu once a size is chosen.
					openCustomAspect();
					return;
				case R.id.mItemAspectProportional:
					aspectRatio = cropView.getAspectRatio();
					cropView.updateScaledBitmap( aspectRatio, maxSize );
					break;
			}
			updateResolutionMenu();
		}
		catch( Exception | OutOfMemoryError e ){
			activity.showMessage( activity.getString( R.string.could_not_load_picture ) );
		}
	}
}

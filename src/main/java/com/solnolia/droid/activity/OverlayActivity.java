package com.solnolia.droid.activity;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.solnolia.droid.R;

/**
 * Shows the activity as a sized window over a dimmed background instead of full screen.
 */
public abstract class OverlayActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get resources
		Resources resources = getResources();
		// A window feature must be requested before content is set, so subclasses call
		// setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		// Get window and display parameters
		Window window = this.getWindow();

		// Set window attributes
		WindowManager.LayoutParams params;
		
		// Dims what is behind the window. The strength comes from dimAmount below.
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;
		int displayHeight = size.y;

		int overlayWidth = (int) resources.getDimension(R.dimen.overlay_width);
		// A zero or negative dimension also falls back. For example, a 1080 px display with
		// overlay_width 1200 and an inset of 16 gives 1080 - 32 = 1048.
		if ((overlayWidth > displayWidth) || (overlayWidth <= 0)) {
			// If overlay's width is unset or too large, replace it with the display width minus a margin
			int margin = (int) resources.getDimension(R.dimen.overlay_inset);
			overlayWidth = displayWidth - margin * 2;
		}
		int overlayHeight = (int) resources.getDimension(R.dimen.overlay_height);
		if ((overlayHeight > displayHeight) || (overlayHeight <= 0)) {
			// If overlay's height is unset or too large, replace it with the display height minus a margin
			int margin = (int) resources.getDimension(R.dimen.overlay_inset);
			overlayHeight = displayHeight - margin * 2;
		}
		params = window.getAttributes();
		params.width = overlayWidth;
		params.height = overlayHeight;
		// The overlay itself stays opaque, and only the background dims, by 20%.
		params.alpha = 1.0f;
		params.dimAmount = 0.2f;
		window.setAttributes(params);	
	}
	
}

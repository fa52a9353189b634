/*
 * Stand-in for the Cocos2d-x engine's Java side, with no renderer. It puts the view from
 * onCreateView() on screen with the splash ImageView mLogo laid over it, and keeps the running
 * activity for getContext().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	protected ImageView mLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		FrameLayout frame = new FrameLayout(this);
		frame.addView(onCreateView());
		mLogo = new ImageView(this);
		frame.addView(mLogo);
		setContentView(frame);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public static Context getContext() {
		return sContext;
	}
}

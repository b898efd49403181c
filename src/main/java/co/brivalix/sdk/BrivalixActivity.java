/*
 * Hosts a full-screen Cardboard VR view that draws one ad unit in stereo and passes controller and
 * key input to it. onCreate registers the activity as the SDK's ad context, builds an InputManager
 * and an AdUnit that shares it, then attaches this renderer to the layout's CardboardView. In each
 * frame, onDrawFrame updates the ad unit and then draws the left eye and the right eye, and
 * onFinishFrame ends the frame. The ad scene is built in onSurfaceCreated and its resources are
 * released in onDestroy.
 */
package co.brivalix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import co.brivalix.ads.AdUnit;
import co.brivalix.input.InputManager;
import co.brivalix.vast.VASTException;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;

public class BrivalixActivity extends CardboardActivity implements CardboardView.Renderer{

	private AdUnit adUnit;
	private InputManager inputManager;
	private static final float nearPlane = 0.1f;
	private static final float farPlane = 2000.f;
	/**
	 * Static, so every instance shares it. Each per-eye draw flips it, so the two draws of one
	 * frame leave it at its starting value.
	 */
	private static boolean drawLeftEye = true;
	private CardboardView cardboardView;

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void StartActivity(Object context)
	{
		Activity a = (Activity)context;
		Intent intent = new Intent(a, BrivalixActivity.class);
		a.startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first so BrivalixSDK.GetAdContext returns this activity while the AdUnit is
		// being set up.
		BrivalixSDK.SetAdContext(this);

		inputManager = new InputManager();
		try{
			adUnit = new AdUnit(this, inputManager);

		}
		catch(VASTException e){
			// If the ad unit cannot be built, the error is reported and the activity closes before
			// any view is set, leaving adUnit null.
			BrivalixSDK.HandleError(e);
			finish();
			return;
		}

		// The layout and the view are found by name in the host package's resources at run time;
		// getIdentifier returns 0 when a name is absent.
		int layoutID =
				this.getResources().getIdentifier("brivalix_common_ui", "layout", this.getPackageName());
		int viewID =
				this.getResources().getIdentifier("cardboard_view", "id", this.getPackageName());
		setContentView(layoutID);
		cardboardView = (CardboardView) findViewById(viewID);
		cardboardView.setRenderer(this);
		setCardboardView(cardboardView);
		cardboardView.setDistortionCorrectionEnabled(true);
		cardboardView.setAlignmentMarkerEnabled(true);
		cardboardView.setSettingsButtonEnabled(true);

		cardboardView.setVRModeEnabled( true );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adUnit != null){
			adUnit.DestroyAdUnitResources();
			adUnit = null;
		}
	}

	public void onDrawEye(Eye eye, boolean leftEye)
	{
		Viewport vp = eye.getViewport();
		GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
		float [] view = eye.getEyeView();
		float [] persp = eye.getPerspective(nearPlane, farPlane);
		try{
			adUnit.DrawEye(view,persp,leftEye,false);
		}
		catch(Throwable t){}
		drawLeftEye = !drawLeftEye;

	}
	public void onDrawEye(Eye eye)
	{
		Viewport vp = eye.getViewport();
		GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
		float [] view = eye.getEyeView();
		float [] persp = eye.getPerspective(nearPlane, farPlane);
			adUnit.DrawEye(view,persp,drawLeftEye,false);
		drawLeftEye = !drawLeftEye;
	}



	public void onCardboardTrigger() {
		if(inputManager != null) inputManager.FireNamedEvent(InputManager.NAV_ENTER);
	}
	@Override
	public void onDrawFrame(HeadTransform headTransform, Eye leftEye, Eye rightEye) {

		// Scissoring is turned off and the framebuffer binding is saved before the update, then
		// bound again, so a framebuffer that the ad unit binds while updating does not receive the
		// eye draws.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		int frameBuffer = backupFramebuffer();
		onNewFrame(headTransform);
		restoreFramebuffer(frameBuffer);
		// Throws from drawing are dropped here. If the left eye throws outside its own DrawEye
		// call, the right eye is skipped for that frame.
		try{
			onDrawEye(leftEye, true);
			onDrawEye(rightEye, false);
		}
		catch(Throwable t){}
	}
	/**
	 * Reads the current GL_FRAMEBUFFER_BINDING through a one-element buffer.
	 */
	private int backupFramebuffer() {
		final IntBuffer ib = IntBuffer.allocate(1);
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ib);
		return ib.get(0);
	}

	private void restoreFramebuffer(int frameBuffer) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
	}

	@Override
	public void onFinishFrame(Viewport viewport) {

		adUnit.OnFrameEnd();
	}
	public void onNewFrame(HeadTransform headTransform) {
		try{

			adUnit.Update();
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public void onRendererShutdown() {
	}

	@Override
	public void onPause() {
		super.onPause();
		adUnit.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adUnit.onResume();
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
	}

	@Override
	public void onSurfaceCreated(EGLConfig config) {
		adUnit.CreateAdUnitScene();
	}

	/**
	 * Consumes every touch without acting on it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	@Override
	public void onBackPressed()
	{
		//Swallow backpress
	}
	@Override
	public boolean onGenericMotionEvent (MotionEvent event)
	{
		if(inputManager == null) return false;
		inputManager.OnMotionEvent(event);
		return true;
	}
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if(inputManager == null) return false;
		// Volume keys return false so the system still changes the volume; every other key goes to
		// the InputManager and is consumed.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
			return false;
		inputManager.OnKeyEvent(event);
		return true;
	}

}

/*
 * Turns Android key and motion events into per-key state, registered callbacks and named
 * navigation events. Key down and up events update keyStates and call the handlers registered for
 * that keycode, and OnTick then calls held handlers for every key still down. Joystick motion is
 * stored per axis and turned, with hysteresis, into one-shot NAV_LEFT, NAV_RIGHT, NAV_UP and
 * NAV_DOWN events, while touchpad or mouse presses and the D-pad and A buttons raise NAV_ENTER or
 * the matching direction through FireNamedEvent. Callers listen for these names through
 * RegisterNamedEvent.
 */
package co.brivalix.input;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputManager {
	/**
	 * An axis direction must pass 0.6 to fire and drop below 0.25 to re-arm; for example X moving
	 * -0.7, -0.4, -0.2, -0.7 fires NAV_LEFT twice, since at -0.4 it stays latched.
	 */
	private static final float HOLD_THRESHOLD = 0.6f;
	private static final float RELEASE_THRESHOLD = 0.25f;

	/**
	 * Per-direction latches that keep a held stick from firing its nav event again on every move.
	 */
	private boolean leftActive = false;
	private boolean rightActive = false;
	private boolean upActive = false;
	private boolean downActive = false;

	private Map<Integer, List<IButtonStateHandler>> keyDownHandlers = new HashMap<Integer, List<IButtonStateHandler>>();
	private Map<Integer, List<IButtonStateHandler>> keyUpHandlers = new HashMap<Integer, List<IButtonStateHandler>>();
	private Map<Integer, List<IButtonHeldHandler>> keyHeldHandlers = new HashMap<Integer, List<IButtonHeldHandler>>();
	private Map<String, List<IButtonStateHandler>> namedHandlers = new HashMap<String, List<IButtonStateHandler>>();

	/**
	 * Indexed directly by keycode, up to and including the highest one.
	 */
	private boolean[] keyStates = new boolean[KeyEvent.getMaxKeyCode() + 1];

	/**
	 * Last centered value of each tracked axis, pre-filled with 0 for every code in axisCodes so
	 * the nav updates can unbox them safely from the start.
	 */
	private Map<Integer, Float> axisValues = new HashMap<Integer, Float>();
	private final int[] axisCodes = new int[] { MotionEvent.AXIS_X,
			MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };

	public final static String NAV_LEFT = "navigationLeft";
	public final static String NAV_RIGHT = "navigationRight";
	public final static String NAV_UP = "navigationUp";
	public final static String NAV_DOWN = "navigationDown";
	public final static String NAV_ENTER = "navigationEnter";

	public InputManager() {
		for (int axisCode : axisCodes) {
			axisValues.put(axisCode, 0.0f);
		}
		// The built-in D-pad and A-button handlers are registered first, so they run before any
		// the caller adds for those keys.
		RegisterInternalEvents();
	}

	/**
	 * Returns the axis reading, or 0 when the device reports no range for that axis or the reading
	 * lies within the flat zone; for example flat 0.1 and value -0.08 give 0.
	 */
	private float GetCenteredAxis(MotionEvent event, int axis) {
		final InputDevice device = event.getDevice();

		final InputDevice.MotionRange range = device.getMotionRange(axis,
				event.getSource());
		if (range != null) {
			final float flat = range.getFlat();
			final float value = event.getAxisValue(axis);

			// Values inside the axis's flat region count as centered.
			if (Math.abs(value) > flat) {
				return value;
			}
		}
		return 0;
	}

	/**
	 * Looks for an input device with gamepad, joystick or D-pad sources whose name isn't exactly
	 * Virtual; each source's bits must all be set in the device's sources.
	 */
	public static boolean GetIsControllerPresent() {
		int[] ids = InputDevice.getDeviceIds();
		for (int id : ids) {
			InputDevice device = InputDevice.getDevice(id);
			int sources = device.getSources();

			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD && device
					.getName().equals("Virtual") == false)
					|| ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && device
							.getName().equals("Virtual") == false)
					|| ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD && device
							.getName().equals("Virtual") == false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All axes are stored before either nav update runs, so both read values from the same event.
	 */
	private void HandleJoysticks(MotionEvent event) {
		for (int axis : axisCodes) {
			float newValue = GetCenteredAxis(event, axis);
			axisValues.put(axis, newValue);
		}
		UpdateAxisNavHor();
		UpdateAxisNavVert();
	}

	private void HandleTouchpad(MotionEvent event) {
		// Only the initial press of a touchpad or mouse gesture raises NAV_ENTER; moves and
		// releases are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			FireNamedEvent(NAV_ENTER);
			break;
		}
	}

	private void RegisterInternalEvents() {
		RegisterKeyDownEvent(new IButtonStateHandler() {
			public void OnButton(int keycode) {
				FireNamedEvent(NAV_LEFT);
			}
		}, KeyEvent.KEYCODE_DPAD_LEFT);
		RegisterKeyDownEvent(new IButtonStateHandler() {
			public void OnButton(int keycode) {
				FireNamedEvent(NAV_RIGHT);
			}
		}, KeyEvent.KEYCODE_DPAD_RIGHT);
		RegisterKeyDownEvent(new IButtonStateHandler() {
			public void OnButton(int keycode) {
				FireNamedEvent(NAV_UP);
			}
		}, KeyEvent.KEYCODE_DPAD_UP);
		RegisterKeyDownEvent(new IButtonStateHandler() {
			public void OnButton(int keycode) {
				FireNamedEvent(NAV_DOWN);
			}
		}, KeyEvent.KEYCODE_DPAD_DOWN);
		RegisterKeyDownEvent(new IButtonStateHandler() {
			public void OnButton(int keycode) {
				FireNamedEvent(NAV_ENTER);
			}
		}, KeyEvent.KEYCODE_BUTTON_A);
	}

	/**
	 * Splits X into its negative part for left and its positive part for right, each with its own
	 * latch; for example X = 0.8 gives left 0 and right 0.8, firing NAV_RIGHT.
	 */
	private void UpdateAxisNavHor() {
		float axisLeft = axisValues.get(MotionEvent.AXIS_X);
		axisLeft = Math.abs(Math.min(axisLeft, 0f));
		if (leftActive) {
			if (axisLeft < RELEASE_THRESHOLD) {
				leftActive = false;
			}
		} else {
			if (axisLeft > HOLD_THRESHOLD) {
				leftActive = true;
				FireNamedEvent(NAV_LEFT);
			}
		}

		float axisRight = axisValues.get(MotionEvent.AXIS_X);
		axisRight = Math.abs(Math.max(axisRight, 0f));
		if (rightActive) {
			if (axisRight < RELEASE_THRESHOLD) {
				rightActive = false;
			}
		} else {
			if (axisRight > HOLD_THRESHOLD) {
				rightActive = true;
				FireNamedEvent(NAV_RIGHT);
			}
		}
	}

	private void UpdateAxisNavVert() {
		float axisForward = axisValues.get(MotionEvent.AXIS_Y);
		// Android reports a stick pushed up as negative Y: negative Y fires NAV_UP and positive Y
		// fires NAV_DOWN.
		axisForward = Math.abs(Math.min(axisForward, 0f));
		if (upActive) {
			if (axisForward < RELEASE_THRESHOLD) {
				upActive = false;
			}
		} else {
			if (axisForward > HOLD_THRESHOLD) {
				upActive = true;
				FireNamedEvent(NAV_UP);
			}
		}

		float axisBack = axisValues.get(MotionEvent.AXIS_Y);
		axisBack = Math.abs(Math.max(axisBack, 0f));
		if (downActive) {
			if (axisBack < RELEASE_THRESHOLD) {
				downActive = false;
			}
		} else {
			if (axisBack > HOLD_THRESHOLD) {
				downActive = true;
				FireNamedEvent(NAV_DOWN);
			}
		}
	}

	/**
	 * Handlers get keycode 0 because named events aren't tied to one key; a name with no
	 * registrations is ignored.
	 */
	public void FireNamedEvent(String name) {
		List<IButtonStateHandler> handlers = namedHandlers.get(name);
		if (handlers != null) {
			for (IButtonStateHandler h : handlers) {
				h.OnButton(0);
			}
		}
	}

	/**
	 * Axes never stored, that is outside axisCodes, read as 0.
	 */
	public float GetAxisState(int whichAxis) {
		Float axis = axisValues.get(whichAxis);
		if (axis == null) {
			axis = 0f;
		}
		return axis;
	}

	/**
	 * Codes outside the array's range read as not pressed.
	 */
	public boolean GetKeyState(int whichKey) {
		if (whichKey >= 0 && whichKey < keyStates.length) {
			return keyStates[whichKey];
		}
		return false;
	}

	public void OnKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		// Auto-repeat events, with a repeat count above 0, are ignored, so down handlers fire once
		// per physical press.
		if (event.getRepeatCount() <= 0) {
			List<IButtonStateHandler> handlers;

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The keycode indexes keyStates directly, so it must lie between 0 and
				// getMaxKeyCode.
				keyStates[code] = true;
				handlers = keyDownHandlers.get(code);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				keyStates[code] = false;
				handlers = keyUpHandlers.get(code);
			} else {
				// Other actions change no state and call no handlers.
				return;
			}

			if (handlers != null) {
				for (IButtonStateHandler h : handlers) {
					h.OnButton(code);
				}
			}
		}
	}

	public void OnMotionEvent(MotionEvent event) {

		// Check that the event came from a game controller
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				HandleJoysticks(event);
			}
			return;
		} else if (((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
				|| ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)) {
			HandleTouchpad(event);
		}
	}

	public void OnPlatformEvent() {

	}

	/**
	 * Each key currently down calls its held handlers with this tick's delta, not the total time
	 * held; the scan covers the whole keycode range.
	 */
	public void OnTick(float delta) {
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i]) {
				List<IButtonHeldHandler> handlers = keyHeldHandlers.get(i);
				if (handlers != null) {
					for (IButtonHeldHandler h : handlers) {
						h.OnHeld(delta);
					}
				}
			}
		}
	}

	/**
	 * Handlers are appended, so one registered twice is called twice, and they run in registration
	 * order.
	 */
	public void RegisterKeyDownEvent(IButtonStateHandler handler, int keycode) {
		List<IButtonStateHandler> handlers = keyDownHandlers.get(keycode);
		if (handlers == null) {
			handlers = new ArrayList<IButtonStateHandler>();
			keyDownHandlers.put(keycode, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * Held handlers are called from OnTick, not from OnKeyEvent.
	 */
	public void RegisterKeyHeldEvent(IButtonHeldHandler handler, int keycode) {
		List<IButtonHeldHandler> handlers = keyHeldHandlers.get(keycode);
		if (handlers == null) {
			handlers = new ArrayList<IButtonHeldHandler>();
			keyHeldHandlers.put(keycode, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * Up handlers run when OnKeyEvent sees ACTION_UP with no repeat.
	 */
	public void RegisterKeyUpEvent(IButtonStateHandler handler, int keycode) {
		List<IButtonStateHandler> handlers = keyUpHandlers.get(keycode);
		if (handlers == null) {
			handlers = new ArrayList<IButtonStateHandler>();
			keyUpHandlers.put(keycode, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * Any string works as a name; FireNamedEvent is how names, including the NAV_ constants, reach
	 * these handlers.
	 */
	public void RegisterNamedEvent(IButtonStateHandler handler, String name) {
		List<IButtonStateHandler> handlers = namedHandlers.get(name);
		if (handlers == null) {
			handlers = new ArrayList<IButtonStateHandler>();
			namedHandlers.put(name, handlers);
		}
		handlers.add(handler);
	}

}

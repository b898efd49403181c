/*
 * Contract for gaze targets: two display colours and a click callback.
 */
package co.brivalix.ux;

import talriVia.Vector4;

public interface IGazeCursorTarget {

    Vector4 GetGazeoverColor();

    Vector4 GetClickColor();

    void OnClick();
}

// Stand-in for the Cardboard SDK's head pose (not served): the head never moves.
package com.google.vrtoolkit.cardboard;

/**
 * Has no members, whereas the real class reports the head's pose.
 */
public class HeadTransform {
}

/*
 * Enum with no constants, so no EButtonType value can exist.
 */
package co.brivalix.input;

public enum EButtonType {
	;
}

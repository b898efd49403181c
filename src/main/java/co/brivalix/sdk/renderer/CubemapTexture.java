/*
 * Declares an empty CubemapTexture type with no fields or methods.
 */
package co.brivalix.sdk.renderer;

public class CubemapTexture {
}

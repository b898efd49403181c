/*
 * Empty package-private class with no members, so it holds no state.
 */
package co.brivalix.analytics;

class AdvertisingIdClient$1 {
}

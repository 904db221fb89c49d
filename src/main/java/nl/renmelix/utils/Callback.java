/*
 * Single-method listener that receives one value of type T.
 */
package nl.renmelix.utils;

public interface Callback<T> {
	void onCallback(T value);
}

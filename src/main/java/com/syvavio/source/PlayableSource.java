/*
 * Marks a source that can be played from the string returned by getUri.
 */
package com.syvavio.source;

public interface PlayableSource {
	public String getUri();
}

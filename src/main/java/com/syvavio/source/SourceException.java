/*
 * Checked exception for the source package, with only the default constructor.
 */
package com.syvavio.source;

public class SourceException extends Exception {
	private static final long serialVersionUID = -5488560288869327725L;

}

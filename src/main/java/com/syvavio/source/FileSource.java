/*
 * Represents a local file by its canonical path, which serves as the playable URI and as the only
 * field used for equality and hashing. fetch does nothing and returns false, and delete removes
 * the file from disk.
 */
package com.syvavio.source;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class FileSource extends Source implements PlayableSource {
	private String filePath;
	
	public FileSource(File file) {
		try {
			// If resolving the path throws IOException, filePath stays null, so getUri returns
			// null and delete returns false.
			this.filePath = file.getCanonicalPath();
		} catch (IOException e) {
			
		}
	}

	@Override
	public boolean fetch() {
		return false;
	}

	@Override
	public boolean delete() {
		if (filePath == null) {
			return false;
		} else {
			File file = new File(filePath);
			return file.delete();
		}
	}

	@Override
	public String getUri() {
		return filePath;
	}

	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		} else if (this == that) {
			return true;
		} else if (that instanceof FileSource) {
			FileSource thatFileSource = (FileSource)that;
			EqualsBuilder equalsBuilder = new EqualsBuilder();
			// Two sources whose paths are both null compare equal.
			equalsBuilder.append(filePath, thatFileSource.filePath);
			return equalsBuilder.isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31);
		hashCodeBuilder.append(filePath);
		return hashCodeBuilder.toHashCode();
	}

}

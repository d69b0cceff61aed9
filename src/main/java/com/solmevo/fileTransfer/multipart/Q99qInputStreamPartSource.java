package com.solmevo.fileTransfer.multipart;

import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * <p>Source of a multipart file part over the stream of an uploaded file, 
 * so that it can be sent on without storing it.</p>
 */

public class Q99qInputStreamPartSource implements PartSource {

	private String fileName;
	private InputStream inputStream;
	private long size;

	public Q99qInputStreamPartSource(String fileName, InputStream inputStream, long size) {
		this.fileName = fileName;
		this.inputStream = inputStream;
		this.size = size;
	}

	public long getLength() {
		return size;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream createInputStream() {
		return inputStream;
	}
}

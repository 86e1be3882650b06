package com.aldenor.orpheodroidmodel;

/**
 * Record of a downloaded source: the remote uri and where its file was saved locally.
 */
public class SourceDB {

	private String uri;
	private String fileName;
	private String filePath;
	/**
	 * Size in bytes announced by the source, 0 when unknown.
	 */
	private int filesize;

	public SourceDB() {
	}

	public SourceDB(String uri, String fileName, String filePath, int filesize) {
		this.uri = uri;
		this.fileName = fileName;
		this.filePath = filePath;
		this.filesize = filesize;
	}

	public String getUri() {
		return uri;
	}

	public String getFilePath() {
		return filePath;
	}
}

package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Element;

/**
 * A FileInfo entry of Files, found by its Id.
 */
public class FileInfos{
	@Element(name="Id", required = false)
	private String Id;

	public String getId() {
		return Id;
	}
}

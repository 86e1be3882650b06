package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * One translated text, as in &lt;Translation lang="fr" name="tour_state_loading"&gt;...&lt;/Translation&gt;.
 * The value may hold the two characters backslash and n for a line break.
 */
public class Translation{
	@Attribute(required = false)
	private String lang;

	@Attribute(required = false)
	private String name;

	@Text(required = false)
	private String value;

	public String getLang() {
		return lang;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

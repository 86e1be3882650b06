package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * A language offered by the application, as in
 * &lt;Language lang="fr" uri="http://.../flag_fr.png"&gt;Français&lt;/Language&gt;:
 * the ISO code, the flag image (optional) and the display name as text.
 */
public class Language{
	@Attribute(required = false)
	private String lang;

	@Attribute(required = false)
	private String uri;

	@Text(required = false)
	private String value;

	public String getLang() {
		return lang;
	}

	public String getUri() {
		return uri;
	}

	public String getValue() {
		return value;
	}
}

package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

/**
 * One named value: the name attribute and the element text, as in
 * &lt;tourml:Property tourml:name="keycode"&gt;12&lt;/tourml:Property&gt;.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Property {

	/**
	 * Required: properties are looked up by name.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String name;

	/**
	 * An empty element leaves the value null.
	 */
	@Text(required=false)
	private String property;

	public Property() {
		super();
	}

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}

}

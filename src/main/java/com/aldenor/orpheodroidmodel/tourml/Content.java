/*
 * Maps a TourML content element for the Simple XML framework, with optional xml:lang and
 * tourml:part attributes, an optional PropertySet and an optional Data text. Because none of these
 * are required, any of them may stay null after parsing, and the empty constructor lets the
 * framework create instances.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class Content{
    
    @Attribute(required=false)
    @Namespace(prefix="xml",reference="")
    protected String lang;
    
    @Attribute(required=false)
    @Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    protected String part;
    
	@Element(name="PropertySet", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    private PropertySet propertySet;
    
	@Element(name="Data", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    private String data;
	
	public Content() {
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public PropertySet getPropertySet() {
		return propertySet;
	}

	public void setPropertySet(PropertySet propertySet) {
		this.propertySet = propertySet;
	}

	public String getPart() {
		return part;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String getData() {
		// When the data ends with a newline, every newline is removed, not only the last one, and
		// the field is overwritten: "a\nb\n" becomes "ab", while "a\nb" is returned unchanged.
		if(data != null && data.length() > 0 && data.substring(data.length()-1, data.length()).equals("\n")){
			data = data.replace("\n", "");
		}
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

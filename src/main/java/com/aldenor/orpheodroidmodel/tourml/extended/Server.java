package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;

/**
 * A content server, as in &lt;Server name="main" uri="http://host/content/" ip="..."/&gt;.
 * The uri ends with a slash, so paths can be appended to it.
 */
public class Server{
	@Attribute(required = false)
	private String name;

	@Attribute(required = false)
	private String uri;

	@Attribute(required = false)
	private String ip;

	public Server(){

	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}

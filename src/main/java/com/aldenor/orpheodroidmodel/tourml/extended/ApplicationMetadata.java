/*
 * Maps an application-metadata XML element with the Simple XML library into four optional lists of
 * Config, Language, Server and Translation entries. Each entry is repeated directly under the
 * parent element, with no wrapper element.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ApplicationMetadata{
	@ElementList(required = false, entry="Config", inline=true)
	private List<Config> ConfigList;

	public List<Config> getConfigList() {
		// Parsing leaves the field null when no Config entries are present. Creating and keeping
		// the list here means callers never see null, and anything they add stays in the object.
		// The other three getters follow the same pattern.
		if(ConfigList == null){
			ConfigList = new ArrayList<Config>();
		}
		return ConfigList;
	}
	
	@ElementList(required = false, entry="Language", inline=true)
	private List<Language> LanguageList;

	public List<Language> getLanguageList() {
		if(LanguageList == null){
			LanguageList = new ArrayList<Language>();
		}
		return LanguageList;
	}
	
	@ElementList(required = false, entry="Server", inline=true)
	private List<Server> ServerList;

	public List<Server> getServerList() {
		if(ServerList == null){
			ServerList = new ArrayList<Server>();
		}
		return ServerList;
	}

	@ElementList(required = false, entry="Translation", inline=true)
	private List<Translation> TranslationList;

	public List<Translation> getTranslationList() {
		if(TranslationList == null){
			TranslationList = new ArrayList<Translation>();
		}
		return TranslationList;
	}
	
}

package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * The application descriptor downloaded from the server: its metadata (configs, languages,
 * servers, translations), the references of its tours and its own assets. The Asset entries are
 * TourML assets (tourml:Asset elements inside the Application root).
 */
public class Application{
	@Attribute
	private String id;

	/**
	 * Local timestamp in the form yyyy-MM-dd'T'HH:mm:ss.SSS.
	 */
	@Attribute(required = false)
	private String lastModified;

	@Element(name="ApplicationMetadata", required = false)
	private ApplicationMetadata applicationMetadata;

	/**
	 * Inline lists, null when no such element is present.
	 */
	@ElementList(required = false, entry="TourRef", inline=true)
	private List<TourRef> tourRefList;

	@ElementList(required = false, entry="Asset", inline=true)
	private List<Asset> assetList;

	public Application(){

	}

	public String getId() {
		return id;
	}

	public String getLastModified() {
		return lastModified;
	}

	public ApplicationMetadata getApplicationMetadata() {
		return applicationMetadata;
	}

	public List<TourRef> getTourRefList() {
		return tourRefList;
	}

	public List<Asset> getAssetList() {
		return assetList;
	}
}

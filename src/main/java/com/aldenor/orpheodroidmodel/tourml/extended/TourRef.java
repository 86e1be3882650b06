/*
 * Maps a tour reference for the Simple XML library. It covers the Description, Path, Id, Image and
 * Title child elements, the lastModified and lang attributes, an optional PropertySet and inline
 * AssetRef entries. Every mapping is optional, so anything absent from the XML stays null. The
 * accessors only read or replace the fields.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class TourRef{
	@Element(name="Description", required = false)
	private String Description;

	@Element(name="Path", required = false)
	private String Path;

	@Element(name="Id", required = false)
	private String Id;

	@Element(name="Image", required = false)
	private String Image;

	@Element(name="Title", required = false)
	private String Title;


	/**
	 * No name is given, so the XML attribute names are taken from the field names, lastModified
	 * and lang.
	 */
	@Attribute(required = false)
	private String lastModified;
	@Attribute(required = false)
	private String lang;
	/**
	 * AssetRef entries repeat directly under the tour element. When none are present this list
	 * stays null, because nothing in this class creates it.
	 */
	@ElementList(required = false, entry="AssetRef", inline=true)
	private List<AssetRef> assetRefList;
	@Element(name="PropertySet", required = false)
	private PropertySet propertySet;
	
	public PropertySet getPropertySet (){
		return propertySet;
	}  
    public void setPropertySet (PropertySet propertySet){
		this.propertySet = propertySet;
	}
	
	public List<AssetRef> getAssetRefList() {
		return assetRefList;
	}
	public void setAssetRefList(List<AssetRef> assetRefList) {
		this.assetRefList = assetRefList;
	}

	public String getDescription ()
    {
        return Description;
    }
    public void setDescription (String Description)
    {
        this.Description = Description;
    }
	public String getLastModified() {
		return lastModified;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}

    public String getImage ()
    {
        return Image;
    }

    public void setImage (String Image)
    {
        this.Image = Image;
    }

    public String getTitle ()
    {
        return Title;
    }

    public void setTitle (String Title)
    {
        this.Title = Title;
    }

    public String getPath ()
    {
        return Path;
    }
    public void setPath (String path)
    {
        this.Path = path;
    }
    public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}
	

    /**
     * Produces debug text only. It leaves out Id, the asset references and the property set, and
     * prints null for missing values.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [Description = "+Description+", lastModified = "+lastModified+", lang = "+lang+", Image = "+Image+", Title = "+Title+", Path = "+Path+"]";
    }
}

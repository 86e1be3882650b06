package com.aldenor.orpheodroidcontroller.managers.theme;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;

import java.util.HashMap;

/**
 * This class manage the Theme part
 *
 */
public class ThemeManager {
	/**
	 * Define the private instance for the singleton pattern
	 */
	private static ThemeManager instance;
	
	/**
	 * The current context
	 */
	private Context context;
	
	/*
	 * The themeProperties
	 */
	private HashMap<String,String> themeProperties = new HashMap<String,String>();
	
	/*
	 * The theme assets
	 */
	private HashMap<String,String> themeAssets = new HashMap<String,String>();
	
	/**
	 * The constructor context parameter
	 */
	private ThemeManager(Context context){
		// Only the first getInstance call sets the context. Contexts passed later are ignored.
		this.context = context;
	}
	
	/**
	 * The constructor
	 */
	private ThemeManager(){
		
	}
	
	/**
	 * Return instance singleton
	 * @return Instance singleton
	 */
	public static ThemeManager getInstance(Context context){
		if(instance == null){
			instance = new ThemeManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Return instance singleton
	 * @return Instance singleton
	 */
	public static ThemeManager getInstance(){
		// If this overload is called first, the singleton keeps a null context for good.
		if(instance == null){
			instance = new ThemeManager(null);
		}
		
		return instance;
	}
	
	/**
	 * This method retrieve the theme properties and assets of the application
	 * @param applicationInfo
	 */
	public void init(Application applicationInfo){
		
		// Both maps are replaced, so values from an earlier init or from addProperty calls made
		// before init are dropped.
		themeProperties = new HashMap<String, String>();
		themeAssets = new HashMap<String, String>();
		
		if(applicationInfo!=null && applicationInfo.getApplicationMetadata()!=null && applicationInfo.getApplicationMetadata().getConfigList()!=null){
			for (Config config : applicationInfo.getApplicationMetadata().getConfigList()) {
				
				if(config.getPropertySet()!=null && config.getPropertySet().getList()!=null){
					for (Property property : config.getPropertySet().getList()){
						// When several configs define the same name, the last one read wins.
						addProperty(property.getName(), property.getProperty());
					}
				}
			
				if(config.getAssetRefList()!=null){
					for (AssetRef assetRef : config.getAssetRefList()){
						// Refs are matched to assets by id. The first source's uri is stored under
						// the ref's usage, and a later ref with the same usage overwrites it.
						for (Asset asset : applicationInfo.getAssetList()) {
							if(assetRef.getId().equals(asset.getId())){
								if(asset.getSourceList()!=null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0)!=null)
									addAssetUri(assetRef.getUsage(), asset.getSourceList().get(0).getUri());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method adds a property in memory
	 * @param id
	 * @param property
	 */
	public void addProperty(String id, String property){
		themeProperties.put(id, property);
	}
	
	/**
	 * This method adds a asset in memory
	 * @param id
	 * @param uri
	 */
	public void addAssetUri(String id, String uri){
		themeAssets.put(id, uri);
	}
	
	/**
	 * Return the corresponding properties
	 * @param propertyName
	 * @return Integer
	 */
	public Integer getProperty(String propertyName){
		// Returns null when the property is missing or not an integer. For example, "12" gives 12,
		// while "12px" prints a stack trace and gives null.
		if(themeProperties!=null && themeProperties.containsKey(propertyName)){
			try{
				return Integer.parseInt(themeProperties.get(propertyName));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Return the corresponding properties
	 * @param propertyName
	 * @return String
	 */
	public String getPropertyString(String propertyName){
		// Returns the raw stored string, or null when the name is absent.
		if(themeProperties!=null && themeProperties.containsKey(propertyName)){
			try{
				return themeProperties.get(propertyName);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Return the corresponding asset uri
	 * @param id
	 * @return String
	 */
	public String getAssetUri(String id){
		if(themeAssets!=null && themeAssets.containsKey(id)){
			return themeAssets.get(id);
		}
		
		return null;
	}

	
	/**
	 * Return the corresponding properties
	 * @param propertyName
	 * @return boolean
	 */
	public boolean isProperty(String propertyName){
		if(themeProperties!=null && themeProperties.containsKey(propertyName)){
			try{
				// True only for "true", in any case. Any other value, or a missing property, gives
				// false.
				return Boolean.parseBoolean(themeProperties.get(propertyName));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return false;
	}
}

/*
 * Holds a list of FileInfos parsed from inline FileInfo elements and offers a lookup by id.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class Files{
	public Files(){
		
	}
    
    @ElementList(required = false, entry="FileInfo", inline=true)
    private List<FileInfos> infos = new ArrayList<FileInfos>();

    public List<FileInfos> getInfos ()
    {
        return infos;
    }

    public void setInfos (List<FileInfos> infos)
    {
        this.infos = infos;
    }
    
    /**
     * Scans the list in order and returns the first entry whose getId() equals id, or null when
     * none matches.
     */
    public FileInfos getInfos (String id)
    {
    	Iterator<FileInfos> ite = this.infos.iterator();
    	FileInfos infos;
		
		while(ite.hasNext()){
			infos =  ite.next();
			if(infos.getId().equals(id))
				return infos;
		}
		return null;
    }
}

/*
 * Assigns media items int IDs with a type in the top byte and a counter in the low 24 bits. Bit 31
 * marks items built from a bare ID without a URI. The counter and the list set through
 * setObjectArray are static, so every instance shares them when avoiding duplicate IDs.
 */
package com.cylazo.sketchmemo_engine.data;

import java.util.ArrayList;

public class MediaObject implements Cloneable{
	private int nID;
	private String Uri;
	private static ArrayList<MediaObject> objectList = null;
	private static int nMediaObjectCout = 0;
	
	
	public MediaObject(int nID){
		// Bit 31 set means no URI, so isExternalData reports false for these.
		this.nID = 0x80000000 | nID;
		this.Uri = null;
	}
	
	public MediaObject(int nType, String uri){
		do{
			// Keeps drawing new counter values until the ID matches no listed object.
			this.nID = createID(nType, uri);
		}while(isExistID(this.nID));
		this.Uri = uri;
	}
	
	private int createID(int nType, String uri){
		nMediaObjectCout++;
		// Wrapping keeps the counter inside the low 24 bits, so it never spills into the type
		// byte.
		if(nMediaObjectCout > 0xFFFFFF){
			nMediaObjectCout = 0;
		}
		
		return (nType << 24) | nMediaObjectCout;
	}
	
	private boolean isExistID(int nID){
		if(objectList != null){
			int nTmpId;
			for(MediaObject obj : objectList ){
				nTmpId = obj.nID & ~0x80000000;
				if(nTmpId == nID){
					return true;
				}
			}
		}
		return false;
	}
	
	public static void setObjectCount(int nCnt){
		nMediaObjectCout = 0xFFFFFF & nCnt;
	}
	
	public static int getObjectCount(){
		return nMediaObjectCout;
	}
	
	public static void cleanCount(){
		nMediaObjectCout = 0;
	}
	
	public static void setObjectArray(ArrayList<MediaObject> list){
		objectList = list;		
	}
	
	public String getUri(){
		return Uri;
	}
	
	public int getID(){
		return nID;
	}
	
	public boolean isExternalData(){
		if( (this.nID & 0x80000000) == 0x80000000 )
			return false;
		else
			return true;
	}
	
	public static int getItemType(int nId){
		// Example: 0x81000005 shifts to 0xFFFFFF81, and the 0x3F mask drops the sign bits, giving
		// type 1.
		int nType = (nId >> 24) & 0x3F;
		if(nType != 0 && nType != 1 && nType != 3 )
			return -1;
		return nType;
	}
	@Override
	protected Object clone() {
		MediaObject newMediaObject = new MediaObject(this.nID);
		
		if(this.Uri != null){
			// A clone that has a URI counts as external, so bit 31 is cleared.
			newMediaObject.nID &= ~0x80000000;
			newMediaObject.Uri = this.Uri;
		}
		
		return newMediaObject;
	}
	@Override
	public String toString() {
		StringBuilder value = new StringBuilder(super.toString());
	    value.append("nID : ").append(nID);
	    value.append("URI : ").append(Uri);
	    return value.toString();
	}
	
}

/*
 * Keeps a bounded list of recent int ids and serializes it as {"list":[{"id":n},...]}; load
 * replaces the list from that format, and toJson writes it back.
 */
package com.oblazo.wizardphotoeditor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//track most recently used IDs, newest first, keeping at most maxSize of them
public class RecentIdHistory {

	int maxSize;

	private ArrayList recentIds;

	/**
	 * An existing id is moved to the front rather than duplicated; past maxSize the last entry is
	 * dropped, e.g. with maxSize 3 adding 7 to [5,6,8] gives [7,5,6].
	 */
	void add( int id ){
		int index = recentIds.indexOf( id );
		if( index >= 0 ) recentIds.remove( index );
		recentIds.add( 0,id );
		if( recentIds.size() > maxSize ) recentIds.remove( maxSize );
	}

	/**
	 * Always starts from an empty list; on malformed input it keeps whatever ids were read before
	 * the failure. Each id must be stored as a JSON int for the cast.
	 */
	void load( String jsonString ){
		recentIds = new ArrayList();
		try {
			JSONObject root = new JSONObject( jsonString );
			JSONArray idArray = (JSONArray) root.get( "list" );
			for( int i = 0; i < idArray.length(); i++ ){
				JSONObject item = (JSONObject) idArray.get(i);
				int idValue = (int) item.get( "id" );
				recentIds.add( idValue );
			}
		}
		catch( Exception e ){
		}
	}

	int get( int pos ){
		return (int) recentIds.get( pos );
	}

	int size(){
		return recentIds.size();
	}

	String toJson(){
		JSONObject root = new JSONObject();
		JSONArray itemArray = new JSONArray();
		try {
			for (int i = 0; i < recentIds.size(); i++) {
				JSONObject nextObject = new JSONObject();
				nextObject.put("id", recentIds.get(i));
				itemArray.put(nextObject);
			}
			root.put("list", itemArray);
			return root.toString();
		}
		catch( Exception e ){
			// Returns null instead of partial JSON when building fails.
			return null;
		}
	}

	RecentIdHistory( int maxSize ){
		this.maxSize = maxSize;
		recentIds = new ArrayList();
	}
}

/*
 * Serves VAST ads from local files for demo use. Init reads a JSON config that maps placement IDs
 * to lists of ad file names. GetVastForPlacement picks one of those files at random for a
 * placement and opens it from the VAST subdirectory. Init must succeed before any lookup, since
 * lookups fail while initialized is false.
 */
package co.brivalix.demotools;

import android.util.JsonReader;

import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.vast.VASTException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OfflineAdServer {
	
	private final static String VAST_DIRECTORY = "/VAST/";
	private final static String CONFIG_FILE_NAME = "ads.cfg";
	
	private static Map<String, List<String>> placements;
	private static boolean initialized = false;
	
	public static InputStream GetVastForPlacement(String placementID) throws VASTException
	{
		// A missing init, an unknown placement and a missing file each throw VASTException.
		if(initialized == false)
			throw new VASTException("No Ad, not init", null);
		List<String> placementAds = placements.get(placementID);
		if(placementAds == null)
			throw new VASTException("No Ad, placement not found", null);
		Random random = new Random();
		// Makes a uniform pick among the placement's ads; the list is never empty, since
		// ParsePlacement stores only non-empty lists.
		String adFilename = placementAds.get(random.nextInt(placementAds.size()));
		try {
			return new FileInputStream(BrivalixDirectory.GetDirectory() + VAST_DIRECTORY + adFilename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new VASTException("No Ad, ad not found", e);
		}
	}
	
	/**
	 * Reads ads.cfg. A missing or unreadable file leaves initialized as it was. Fields other than
	 * those read are skipped.
	 */
	public static void Init()
	{
		try {
			FileInputStream configStream = new FileInputStream(BrivalixDirectory.GetDirectoryPath() + CONFIG_FILE_NAME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(configStream));
			JsonReader jsonReader = new JsonReader(reader);
			jsonReader.beginObject();
			
			while (jsonReader.hasNext())
			{
				String name = jsonReader.nextName();
				// Expected shape is an object with a Placements array, for example
				// {"Placements":[{"ID":"p1","Ads":["a.xml"]}]}; other top-level keys are skipped.
				switch(name)
				{
				case "Placements":
					placements = ParsePlacements(jsonReader);
					break;
				default:
					jsonReader.skipValue();
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Reached only when every top-level field was read without an IOException.
		initialized = true;
	}
	
	private static void ParsePlacement(JsonReader jsonReader, Map<String, List<String>> result) throws IOException
	{
		List<String> ads = new ArrayList<String>();
		String id = null;
		
		jsonReader.beginObject();
		
		while(jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			switch(name)
			{
			case "ID":
				id = jsonReader.nextString();
				break;
			case "Ads":
				jsonReader.beginArray();
				while(jsonReader.hasNext()) //Ad name
				{
					ads.add(jsonReader.nextString());
				}
				jsonReader.endArray();
				break;
			default:
				jsonReader.skipValue();
				break;
			}
		}
		jsonReader.endObject();
		
		// ID and Ads may come in any order. A placement missing either one is dropped, and a
		// repeated ID replaces the earlier entry.
		if(ads.size() > 0 && id != null)
		{
			result.put(id, ads);
		}
		
	}
	
	private static Map<String, List<String>> ParsePlacements(JsonReader jsonReader) throws IOException
	{
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		jsonReader.beginArray();
		
		while(jsonReader.hasNext())
		{
			ParsePlacement(jsonReader, result);
		}
		
		jsonReader.endArray();
		
		return result;
	}
}

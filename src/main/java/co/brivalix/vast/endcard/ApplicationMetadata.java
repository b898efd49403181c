/*
 * Parses the application metadata extension of an endcard (notification, name, description, store
 * and app id) and turns the store and app id into a store URI. The constructor reads direct
 * children by element name and ignores unknown ones, so a repeated element keeps its last value.
 * GetStoreURI later dispatches on the parsed store to one of the URI builders.
 */
package co.brivalix.vast.endcard;

import android.net.Uri;

import co.brivalix.vast.extensions.Extension;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationMetadata extends Extension 
{
	public final static String TYPE_NAME = "AppMetaData";
	
	public EndcardNotificationMetadata notification;
	
	public String name;
	
	public String description;
	
	public EStoreType store;
	
	public String appId;

	public ApplicationMetadata( Node xml )
	{
		NodeList childNodes = xml.getChildNodes( );
		for ( int i = 0; i < childNodes.getLength( ); i++ )
		{
			Node child = childNodes.item( i );
			
			String name = child.getNodeName( );
			switch ( name )
			{
				case "Notification":
					notification = new EndcardNotificationMetadata( child );
					break;
				case "Name":
					this.name = child.getTextContent( ).trim( );
					break;
				case "Description":
					this.description = child.getTextContent( ).trim( );
					break;
				case "Store":
					// Store text unknown to FromString leaves store null, which makes GetStoreURI
					// return null.
					this.store = EStoreType.FromString( child.getTextContent( ).trim( ) );
					break;
				case "AppID":
					this.appId = child.getTextContent( ).trim( );
					break;
			}
		}
	}
	
	/**
	 * Leaves every field null.
	 */
	public ApplicationMetadata ()
	{
		
	}
	
	/**
	 * appendQueryParameter encodes the app id, so it may hold characters that need escaping.
	 */
	private Uri GetOculusURI()
	{
		// Oculus store link 
		// eg; oculus.store://link/products?item_id=<app_id>&back_finishes=false
		return new Uri.Builder()
				.scheme( "oculus.store" )
				.authority( "link" )
				.appendPath( "products" )
				.appendQueryParameter( "item_id", appId )
				.appendQueryParameter( "back_finishes", "false" )
				.build( );
	}
	
	private Uri GetPlaystoreURI()
	{
		// Play Store Link Style:
		// market://details?id=<package_name>
		String url = "market://details?id=" + this.appId;
		// Here the app id is concatenated unescaped and then parsed.
		return Uri.parse( url );
	}
	
	@Override
	public String GetExtensionName( ) 
	{
		return TYPE_NAME;
	}

	public Uri GetStoreURI() 
	{
		Uri resultUri = null;
		// No store, or one that FromString does not know, gives no link.
		if ( this.store == null )
			return resultUri;
		
		switch ( this.store )
		{
			case Cardboard:
				resultUri = this.GetPlaystoreURI();
				break;
			case Oculus:
				resultUri = this.GetOculusURI();
				break;
			// The app id holds a full URI.
			case HttpLink:
				resultUri = Uri.parse( this.appId );
			default:
				break;
		}
		
		return resultUri;
	}
}

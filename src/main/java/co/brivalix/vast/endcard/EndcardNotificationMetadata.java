/*
 * Parses the notification part of the endcard extension and loads its image into a Bitmap. The
 * constructor reads the Image, Title and Text children. When an image location was given, it calls
 * ResolveImage, which picks a loader from the scheme before the first colon. The HTTP and local
 * loaders run on their own threads and write the volatile image field when done, so callers poll
 * GetIsImageReady instead of waiting. When no scheme is given, the fallback asset is loaded
 * synchronously.
 */
package co.brivalix.vast.endcard;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.sdk.BrivalixSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Notification resource metadata found in the endcard VAST extension.
 */
public class EndcardNotificationMetadata 
{
	public static final String XML_NAME = "Notification";
	
	public String imageUrl;
	
	public String title;
	
	public String text;
	
	/**
	 * Null until a loader succeeds; volatile so a write from a loader thread is seen by threads
	 * calling GetIsImageReady.
	 */
	public volatile Bitmap image = null;
	
	public EndcardNotificationMetadata(Node xml) 
	{
		NodeList childNodes = xml.getChildNodes( );
		for ( int i = 0; i < childNodes.getLength( ); i++ )
		{
			Node child = childNodes.item( i );
			
			String name = child.getNodeName( );
			switch ( name )
			{
				case "Image":
					this.imageUrl = child.getTextContent( ).trim( );
					break;
				case "Title":
					this.title = child.getTextContent( ).trim( );
					break;
				case "Text":
					this.text = child.getTextContent( ).trim( );
					break;
			}
		}
		
		if ( this.imageUrl != null )
		{
			this.ResolveImage();
		}
	}

	public EndcardNotificationMetadata() 
	{
		
	}

	private void FetchImageAsHttp()
	{
		new Thread( new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					URL url = new URL( imageUrl );
					URLConnection connection = url.openConnection( );
					
					byte[] buffer = new byte[512];
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					InputStream input = connection.getInputStream( );
					int bytesRead = -1;
					// Reads the whole response into memory in 512-byte chunks.
					while ( ( bytesRead = input.read( buffer ) ) != -1 )
					{
						output.write( buffer, 0, bytesRead );
					}
					
					byte[] theImage = output.toByteArray( );
					// decodeByteArray returns null for undecodable data, which leaves the image
					// not ready with no fallback applied.
					image = BitmapFactory.decodeByteArray( theImage, 0, theImage.length );
				}
				catch( IOException exc )
				{
					BrivalixSDK.HandleError( new SDKException( "Error loading image:" + imageUrl + " for notification", exc ) );
					// Only I/O failures fall back to the bundled default image.
					image = GetBackupImage();
				}
			}
		}).start( );
	}
	
	private void FetchImageAsLocal()
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// The part after the scheme is the local content path segment.
				String[] parts = imageUrl.split( ":" );
				
				// Example: sdkresource:icons/a.png gives parts[1] = icons/a.png, read from the
				// Content folder under the SDK directory; anything after a second colon is
				// dropped.
				String localPath = BrivalixDirectory.GetDirectoryPath() + "/Content/" + parts[1];
				
				image = BitmapFactory.decodeFile( localPath );
			}
		}).start( );
	}
	
	final Bitmap GetBackupImage()
	{
		// Returns null if the asset cannot be opened, after reporting the error.
		Bitmap result = null;
		AssetManager assets = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		try 
		{
			Context context = BrivalixSDK.GetAppContext( );
			assets = context.getAssets();
			
			InputStream iconStream = assets.open( "DefaultIcon.png" );
			
			result = BitmapFactory.decodeStream( iconStream );
			iconStream.close();
			
		} catch (IOException e2)
		{
			BrivalixSDK.HandleError( new SDKException( "Error loading default image for notification", e2 ) );
		}
		
		return result;
	}

	public boolean GetIsImageReady()
	{
		return (this.image != null);
	}
	
	public void ResolveImage() 
	{
		// Only the text before the first colon matters here; for a full web address that is the
		// scheme.
		String[] parts = this.imageUrl.split( ":" );
		
		if ( parts.length < 2  )
		{
			// No scheme given.
			// Use default backup image.
			this.image = this.GetBackupImage( );
		}
		else
		{
			String protocol = parts[0].toLowerCase( );
			// Any other scheme starts no loader, so image stays null and GetIsImageReady stays
			// false.
			switch ( protocol )
			{
				case "http":
				case "https":
					this.FetchImageAsHttp();
					break;
				case "sdkresource":
					this.FetchImageAsLocal();
					break;
			}
		}
	}
}

/*
 * An error ping whose URL template is the text of an Error element. The error code supplied by the
 * caller replaces [ERRORCODE] before the shared macros are filled in.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdPlaybackInfo;

import org.w3c.dom.Node;

public class ErrorTrackingEvent extends AdEvent {

	private String urlTemplate; 
	private int errorCode;
	
	public ErrorTrackingEvent(Node errorNode) {
		super();
		
		urlTemplate = errorNode.getTextContent().trim();
	}
	
	@Override
	protected String BuildURL(AdPlaybackInfo context) {
		String url = urlTemplate;
		if (url.indexOf(ERRORCODE_MACRO) >= 0) {
			url = url.replace(ERRORCODE_MACRO, Integer.toString(errorCode));
		}
		
		return ReplaceMacros(url, context);

	}
	
	public void FireEvent(int errorCode, AdPlaybackInfo context) {
		// Stored before firing because BuildURL reads it. Since the event fires only once, codes
		// passed in later calls are never sent.
		this.errorCode = errorCode;
		FireEvent(context);
	}
}

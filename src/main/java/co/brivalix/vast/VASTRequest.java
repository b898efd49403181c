/*
 * Builds an ad request URL, downloads and parses the VAST XML, and follows wrapper chains until an
 * InLine ad is reached. RequestFromInternet drives this loop and sends each URL through
 * FetchVastResponse, which chains GetResponseStream, ParseXML and VASTResponseParser. It collects
 * the wrappers met on the way and hands them, with the final InLine, to VASTResponse. Failures
 * surface as VASTException carrying VAST codes such as 100 for a parse failure, 301 for a
 * connection failure and 300, 302 or 303 for wrapper and no-ad cases. main runs DebugRequest
 * against a fixed wrapper URL.
 */
package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class VASTRequest {

	private static final String AD_REQUEST_FORMAT = "%s?placeid=%s&ignoreList=%s&applicationID=%s&sessionID=%s&messageID=%d&sessionTime=%d&transactionID=%s";

	/**
	 * Carries the id of the first ad in the chain, so a caller can add it to the ignore list and
	 * request again, as DebugRequest does.
	 */
	public static class NoAdException extends VASTException{

		private static final long serialVersionUID = -2050063322639354892L;

		public NoAdException(String detailMessage, int errorCode)
		{
			super(detailMessage, null, errorCode);
		}

		public String adId = null;
	}

	public static final String DEFAULT_WRAPPER_URL = "https://ads.example/vast/Wrapper1.txt";

	/**
	 * On code 300 or 303 it appends the failed ad id to adList and recurses with numRequests-1. At
	 * zero, or on any other code, it rethrows. DebugRequest(null, 10) therefore allows one request
	 * plus up to 10 retries. A null adList is replaced before the request, so the catch block can
	 * always append to it.
	 */
	private static void DebugRequest(ArrayList<String> adList, int numRequests) throws VASTException {
		VASTResponse response = null;
		try {

			String placementId = "";
			if (adList == null){
				adList = new ArrayList<String>();
			}
			response = RequestFromInternet(DEFAULT_WRAPPER_URL,placementId,adList);

		} catch (NoAdException e) {
			if (e.errorCode == 303 || e.errorCode == 300){
				if (numRequests > 0){
					adList.add(e.adId);
					DebugRequest(adList, numRequests-1);
				}else{
					throw e;
				}
			}else{
				throw e;
			}
		}
		if (response == null){
			//do nothing to avoid warnings
		}else{
			BrivalixSDK.Log.i("VAST Reqeust OK");
		}
	}
	
	/**
	 * Network fetch, XML parse and VAST interpretation run in this order, and each step's
	 * VASTException propagates unchanged.
	 */
	private static Ad FetchVastResponse(String adRequest, String placementId) throws VASTException {
		return VASTResponseParser.ParseAdFromVastXML(
		    ParseXML(GetResponseStream(adRequest)));
	}

	/**
	 * If the URL contains "pubid", the placement id is appended directly with no separator.
	 * Otherwise the AD_REQUEST_FORMAT query is built from the placement, the dash-joined ignore
	 * list, the app and session ids, the message id, the session time and the current transaction
	 * id.
	 */
	private static String FormatAdRequest(String url, String placementId, List<String> ignoreList) {
		if (url.contains("pubid")){
			//URL already carries its parameters, only the placement id is appended
			return String.format("%s%s", url, placementId, ConcatenateIgnoreList(ignoreList));	
		}
		
		return String.format(
				AD_REQUEST_FORMAT,
				url,
				placementId,
				ConcatenateIgnoreList(ignoreList), //ignorelist
				BrivalixSDK.GetAppID(),
				BrivalixSDK.GetSessionID(),
				BrivalixSDK.Analytics.GetMessageIDForExternalUse(),
				BrivalixSDK.GetSessionTime(),
				BrivalixSDK.Ads.GetCurrentTransactionDetails().transactionId); //Transaction ID
	}

	/**
	 * Joins the entries with "-", so ["a","b","c"] gives "a-b-c" and an empty list gives "".
	 */
	private static String ConcatenateIgnoreList(List<String> ignoreList){
		String concatenatedIgnoreList = "";
		for (int i = 0; i < ignoreList.size(); i++){
			if (i != 0){
				concatenatedIgnoreList += "-"; //only concat separator after first entry
			}
			concatenatedIgnoreList += ignoreList.get(i);
		}
		return concatenatedIgnoreList;
	}

	/**
	 * A malformed URL and any I/O error on connect both become code 301. The returned stream is
	 * buffered for the XML parser.
	 */
	private static InputStream GetResponseStream(String theURL) throws VASTException {
		InputStream inputStream = null;

		URLConnection conn = null;
		try {
			conn = new URL(theURL).openConnection();

			inputStream = conn.getInputStream();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new VASTException("Invalid VAST server URL", e, 301);
		} catch (IOException e) {
			e.printStackTrace();
			throw new VASTException("Invalid VAST server URL", e, 301);
		}

		return new BufferedInputStream(inputStream);
	}

	public static void main(String[] args){
		try {
			DebugRequest(null, 10);
		} catch (VASTException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The parser has namespace handling and validation turned off, and external entities are
	 * disabled wherever the platform accepts those features. Failures to create the builder or to
	 * parse the document both become code 100.
	 */
	private static Document ParseXML(InputStream xmlStream) throws VASTException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		try {
		  factory.setFeature("http://xml.org/sax/features/namespaces", false);
		  factory.setFeature("http://xml.org/sax/features/validation", false);
		} catch (ParserConfigurationException e) {
		  // ignore: not every platform supports setting these features
		}
		try {
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		  // ignore: not every platform supports setting these features
		}
		  
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new VASTException("Vast parse error", e, 100);
		}

		Document document = null;
		try {
			document = builder.parse(xmlStream);
		} catch (SAXException e) {
			throw new VASTException("Vast parse error", e, 100);
		} catch (IOException e) {
			throw new VASTException("Vast parse error", e, 100);
		}
		return document;
	}

	/**
	 * Each URL is recorded before it is fetched, so a wrapper that points back to any earlier URL
	 * throws code 300. Fetch errors go to BrivalixSDK.HandleError and are rethrown. An InLine ends
	 * the loop and returns with the wrappers in the order they were followed, outermost first. A
	 * Wrapper is followed only if the previous wrapper allowed it; otherwise code 300 is thrown.
	 * Each followed Wrapper sets the flag for the next step and supplies the next URL.
	 */
	public static VASTResponse RequestFromInternet(String adServerUrl, String placementId, List<String> ignoreList) throws VASTException {

		List<Wrapper> wrappers = new ArrayList<Wrapper>();
		Ad ad;

		List<String> requestedURLs = new ArrayList<String>();

		String URLstr = FormatAdRequest(adServerUrl, placementId, ignoreList);
		BrivalixSDK.Log.i("VAST Request:" + URLstr);

		//whether the previous wrapper allows following further wrappers
		boolean followWrapper = true;
		int wrapperCount = 0;
		int maxWrapperDepth =  BrivalixSDK.GetCurrentConfiguration().GetMaxWrapperDepth();
		String adId = null;
		while (true)
		{
			//check for loops
			if (requestedURLs.contains(URLstr)){
				throw new NoAdException("Loop detected in VAST wrapper", 300);
			}
			//add to list of requested URLs before issuing the request
			requestedURLs.add(URLstr);
			try{
				ad = FetchVastResponse(URLstr, placementId);
			}catch(VASTException e){
				HandleVASTError(e);
				BrivalixSDK.HandleError(e);
				throw e;
			}
			// Only the first response's id is kept, and any NoAdException thrown later reports
			// that id.
			if (adId == null){
				adId = ad.id; //cache id to return with a NoAd response
			}
			///If received a response without an ad, fire error events and throw
			if (ad == null) {
				NoAdException e = new NoAdException("No Ad", 303);
				e.adId = adId;
				//throw an exception
				HandleVASTError(e);
				throw e;
			}else{

				// If ad reponse is an inline response, process and return
				if (ad instanceof InLine) {
				    InLine inlineResponse = (InLine)ad;
					if (inlineResponse == null) {
						throw new NoAdException("No inline response", 300);
					}
					return new VASTResponse(inlineResponse, wrappers);
				
				}else if (followWrapper == false){
					NoAdException e = new NoAdException("Wrapper blocked by previous wrapper", 300);
					e.adId = adId;
					throw e;
					
				
				}else{
					//cast as wrapper, but save as an ad
					Wrapper wrapper = (Wrapper)ad;
					//add to reponse
					wrappers.add(wrapper);
					
					//follow wrapper settings
					followWrapper = wrapper.followAdditionalWrappers;
		            wrapperCount++;
		             
					//grab URL to new VAST ad
					URLstr = wrapper.adTagUri;
					
				}
			}

			// The depth check runs after the wrapper is counted. With a maximum depth of 2, the
			// third wrapper makes the count 3 and throws code 302 before its URL is fetched.
			if (wrapperCount > maxWrapperDepth){
				throw new NoAdException("Wrapper blocked by max wrapper depth", 302);
			}
		}
	}


	private static void HandleVASTError(VASTException e) {
	}
}

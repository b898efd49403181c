/*
 * A java.net.CookieStore that keeps cookies in memory as a domain, then path, then list map, and
 * rewrites the whole cfgstore file in the SDK directory after every change. The file holds a
 * format version and the advertising id without dashes, followed by a SevenZipWrapper-compressed
 * block of unexpired cookies. Loading rejects a file whose version or id does not match and starts
 * empty instead. A cookie named OAID that arrives through add gets that id as its value.
 */
package co.brivalix.vast;

import SevenZip.SevenZipWrapper;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.sdk.BrivalixSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VASTCookieStore implements CookieStore {

	private static final String CFGSTORE_PATH = "/cfgstore";
	/**
	 * Written first in the file; CookiesFromStream rejects any other value.
	 */
	private static final int FORMAT_VERSION = 1;
	/**
	 * Keyed by cookie domain, then by cookie path; AddToList keeps at most one cookie per name in
	 * each list.
	 */
	private Map<String, Map<String, List<HttpCookie>>> cookies;

	public VASTCookieStore() {

		String path = BrivalixDirectory.GetDirectory().getAbsolutePath()
				+ CFGSTORE_PATH;
		File cfgstore = new File(path);

		if (cfgstore.exists()) {
			cookies = LoadFromDisk();
			// An unreadable, mismatched or empty file loads as an empty map, which is written back
			// so the file carries the current version and id.
			if (cookies.size() == 0) {
				try {
					SaveToDisk();
				} catch (VASTException e) {
					BrivalixSDK.HandleError(e);
				}
			}
		} else {
			// With no file yet, the file is created holding an empty store.
			cookies = new HashMap<String, Map<String, List<HttpCookie>>>();
			try {
				SaveToDisk();
			} catch (VASTException e) {
				BrivalixSDK.HandleError(e);
			}
		}

	}

	/**
	 * Files the cookie under its domain and path, creating the inner map and list as needed, and
	 * replaces any cookie of the same name there.
	 */
	private void AddToList(
			final Map<String, Map<String, List<HttpCookie>>> cookies,
			HttpCookie cookie) {
		Map<String, List<HttpCookie>> domainCookies = cookies.get(cookie
				.getDomain());
		if (domainCookies == null) {
			domainCookies = new HashMap<String, List<HttpCookie>>();
			cookies.put(cookie.getDomain(), domainCookies);
		}

		List<HttpCookie> pathCookies = domainCookies.get(cookie.getPath());
		if (pathCookies == null) {
			pathCookies = new ArrayList<HttpCookie>();
			domainCookies.put(cookie.getPath(), pathCookies);
		}

		// Toss out the old version of a cookie with the same name
		for (HttpCookie old : pathCookies) {
			if (old.getName().equals(cookie.getName())) {
				pathCookies.remove(old);
				// Breaking right after the removal keeps the loop from iterating over a list it
				// has just changed.
				break;
			}
		}

		pathCookies.add(cookie);
	}

	/**
	 * Reads the version and id straight from the raw stream, then decompresses the rest into
	 * memory and parses count-prefixed cookie records.
	 */
	private Map<String, Map<String, List<HttpCookie>>> CookiesFromStream(
			InputStream stream) throws SDKException {
		Map<String, Map<String, List<HttpCookie>>> cookies = new HashMap<String, Map<String, List<HttpCookie>>>();
		try {
			DataInputStream dps = new DataInputStream(stream);
			int fileVersion = dps.readInt();
			if (fileVersion != FORMAT_VERSION) {
				throw new SDKException("Cannot read out of date cfgstore");
			}
			String readId = dps.readUTF();
			if (!readId.equals(GetAdID()))
				throw new SDKException("Invalid ID for cfgstore");

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// The header was read through dps directly from stream, so decompression starts right
			// after it.
			SevenZipWrapper.Decompress(stream, bs);
			ByteArrayInputStream bis = new ByteArrayInputStream(
					bs.toByteArray());
			DataInputStream ds = new DataInputStream(bis);
			int cookieCount = ds.readInt();
			for (int i = 0; i < cookieCount; i++) {
				// HttpCookie.parse returns a list, and only its first cookie is kept for each
				// stored string.
				HttpCookie webCookie = HttpCookie.parse(ds.readUTF())
						.get(0);
				// Domain, path and max age are applied in the order CookiesToStream writes them
				// after each cookie string.
				webCookie.setDomain(ds.readUTF());
				webCookie.setPath(ds.readUTF());
				webCookie.setMaxAge(ds.readLong());

				AddToList(cookies, webCookie);
			}
		} catch (IOException ex) {

		}

		return cookies;
	}

	/**
	 * Writes the uncompressed header, then builds the cookie records in memory and compresses them
	 * onto the same stream.
	 */
	private void CookiesToStream(OutputStream stream,
			Map<String, Map<String, List<HttpCookie>>> cookies) {
		try {
			DataOutputStream dps = new DataOutputStream(stream);

			// A first pass counts the cookies because the count comes before the records and must
			// equal the number the reader loops over.
			int cookieCount = 0;
			for (Map<String, List<HttpCookie>> domain : cookies.values()) {
				for (List<HttpCookie> cookieList : domain.values()) {
					for (HttpCookie cookie : cookieList) {
						// Only the cookies written below are counted.
						if (!cookie.hasExpired())
							cookieCount++;
					}
				}
			}

			// The header order must mirror CookiesFromStream: the version int, then the id string.
			dps.writeInt(FORMAT_VERSION);
			dps.writeUTF(GetAdID());

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bo);

			ds.writeInt(cookieCount);

			// Each cookie: cookie string, domain, path, max age
			for (Map<String, List<HttpCookie>> domain : cookies.values()) {
				for (List<HttpCookie> path : domain.values()) {
					for (HttpCookie cookie : path) {
						if (!cookie.hasExpired()) {
							ds.writeUTF(cookie.toString());

							ds.writeUTF(cookie.getDomain());
							ds.writeUTF(cookie.getPath());
							ds.writeLong(cookie.getMaxAge());
						}
					}
				}
			}

			byte[] bytes = bo.toByteArray();
			InputStream in = new ByteArrayInputStream(bytes);
			// Compressed bytes follow the header directly on the file stream.
			SevenZipWrapper.Compress(in, stream);

		} catch (IOException ex) {
		}
	}

	/**
	 * Returns the advertising id from the SDK's tracking info with dashes removed, so "ab-cd"
	 * becomes "abcd". It serves both as the file's owner check and as the OAID cookie value.
	 */
	private static String GetAdID() {
		return BrivalixSDK.Ads.GetTrackingInfo().getId().replace("-", "");
	}

	/**
	 * Any failure to open, read or validate the file yields an empty map rather than an error.
	 */
	private Map<String, Map<String, List<HttpCookie>>> LoadFromDisk(){
		try {
			String path = BrivalixDirectory.GetDirectory().getAbsolutePath()
					+ CFGSTORE_PATH;
			FileInputStream fis = new FileInputStream(path);
			Map<String, Map<String, List<HttpCookie>>> cookies = CookiesFromStream(fis);
			fis.close();
			return cookies;
		} catch (FileNotFoundException e) {
			return new HashMap<String, Map<String, List<HttpCookie>>>();
		} catch (IOException e) {
			return new HashMap<String, Map<String, List<HttpCookie>>>();
		} catch (SDKException e) {
			return new HashMap<String, Map<String, List<HttpCookie>>>();
		}

	}

	/**
	 * Overwrites the whole file from the in-memory map. Only open and close failures surface as
	 * VASTException, because CookiesToStream handles its own IO errors.
	 */
	private void SaveToDisk() throws VASTException {
		try {
			String path = BrivalixDirectory.GetDirectory().getAbsolutePath()
					+ CFGSTORE_PATH;
			FileOutputStream fos = new FileOutputStream(path);
			CookiesToStream(fos, cookies);
			fos.close();
		} catch (FileNotFoundException e) {
			throw new VASTException("Could not save cfgstore", e);
		} catch (IOException e) {
			throw new VASTException("Could not save cfgstore", e);
		}
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		if (cookie.getName().equals("OAID")) {
			// The server's OAID value is replaced by the local advertising id before the cookie is
			// stored.
			cookie.setValue(GetAdID());
		}

		// A cookie with the same name under the same domain and path is replaced.
		AddToList(cookies, cookie);

		try {
			SaveToDisk();
		} catch (VASTException e) {
			BrivalixSDK.HandleError(e);
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		try {
			String host = uri.getHost();
			String path = uri.getPath();

			// A cookie is sent to its own host and, with a Domain attribute, to that domain's hosts.
			for (String domain : this.cookies.keySet()) {
				Map<String, List<HttpCookie>> cks = this.cookies.get(domain);
				if (domain.equalsIgnoreCase(host) || HttpCookie.domainMatches(domain, host)) {

					for (String p : cks.keySet()) {
						// Path match by prefix: a cookie stored at /a is returned for a request to
						// /a/b.
						if (path.startsWith(p)) {
							for (HttpCookie httpCookie : cks.get(p)) {
								if(!httpCookie.hasExpired())
									cookies.add(httpCookie);
							}
						}
					}
				}
			}

		} catch (Throwable ex) {
		}

		return cookies;
	}

	@Override
	public List<HttpCookie> getCookies() {
		List<HttpCookie> cks = new ArrayList<HttpCookie>();
		for (Map<String, List<HttpCookie>> domain : cookies.values()) {
			for (List<HttpCookie> path : domain.values()) {
				for (HttpCookie cookie : path) {
					if (!cookie.hasExpired()) {
						cks.add(cookie);
					}
				}
			}
		}
		return cks;
	}

	@Override
	public List<URI> getURIs() {
		// Always returns a new empty list, since the map is keyed by domain rather than by URI.
		return new ArrayList<URI>();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		String host = uri.getHost();
		String path = uri.getPath();
		// The URI's host is used as the domain key, and its exact path as the path key.
		Map<String, List<HttpCookie>> cks = cookies.get(host);
		if(cks != null) {
			List<HttpCookie> l = cks.get(path);
			if (l != null) {
				for (HttpCookie webCookie : l) {
					if (webCookie.getName().equals(cookie.getName())) {

						// Returning right after this removal avoids iterating over the changed
						// list; the store is saved only when a match is found.
						boolean result = l.remove(webCookie);

						try {
							SaveToDisk();
						} catch (VASTException e) {
							BrivalixSDK.HandleError(e);
						}

						return result;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean removeAll() {
		// True only if some domain entry existed before clearing; the empty store is then saved.
		boolean result = !cookies.isEmpty();
		cookies.clear();

		try {
			SaveToDisk();
		} catch (VASTException e) {
			BrivalixSDK.HandleError(e);
		}

		return result;
	}

}

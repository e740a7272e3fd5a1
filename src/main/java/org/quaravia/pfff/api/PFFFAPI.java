/*
 * Fetches country and factsheet data from a web API whose addresses come from string resources and
 * can be overridden through chained setters. The country list and factsheet bundles are parsed
 * from JSON with Gson. Two HEAD requests read the Last-Modified and Content-MD5 headers of a
 * country's factsheet resource, so callers can check for changes without downloading it. Most
 * failures return null and store a localized message in lastError for getLastError; getFactsheets
 * instead passes IOException to its caller.
 */
package org.quaravia.pfff.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.quaravia.pfff.R;
import org.quaravia.pfff.gson.factories.FactsheetTypeAdapterFactory;
import org.quaravia.pfff.gson.factories.FactsheetsTypeAdapterFactory;
import org.quaravia.pfff.model.Countries;
import org.quaravia.pfff.model.Factsheets;

public class PFFFAPI {
	private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	private static final String HEADER_CONTENT_MD5 = "Content-MD5";

	private String rootURL = "";
	private String countriesLeaf = "";
	private String factsheetURIFormat = "";
	private Context context;
	/**
	 * Overwritten on each failure and never cleared on success, so it holds the most recent
	 * failure, not necessarily one from the latest call.
	 */
	private String lastError = "";

	public PFFFAPI(Context ctx) {
		this.context = ctx;
		this.rootURL = ctx.getString(R.string.api_base_url);
		this.countriesLeaf = ctx.getString(R.string.api_countries_leaf);
		this.factsheetURIFormat = ctx.getString(R.string.api_factsheet_uri_format);
	}

	/**
	 * Each setter returns this so overrides can be chained after construction.
	 */
	public PFFFAPI setRootURL(String rootURL) {
		this.rootURL = rootURL;

		return this;
	}

	public PFFFAPI setCountriesLeaf(String countriesLeaf) {
		this.countriesLeaf = countriesLeaf;

		return this;
	}

	public PFFFAPI setFactsheetURIFormat(String factsheetURIFormat) {
		this.factsheetURIFormat = factsheetURIFormat;

		return this;
	}

	/**
	 * Returns null when the request or read fails with IOException, after setting lastError.
	 */
	public Countries getCountries() {
		Countries allCountries = null;
		String fullURI = this.rootURL + this.countriesLeaf;

		try {
			InputStreamReader in = new InputStreamReader(new URL(fullURI).openStream());
			Gson gson = new GsonBuilder().create();
			allCountries = gson.fromJson(in, Countries.class);
		} catch (IOException e) {
			e.printStackTrace();
			this.lastError = this.context.getString(R.string.country_packs_not_available_notification);
		}

		return allCountries;
	}

	public Date getLastModifiedDateOfCountry(String countryCode) {
		Date lastModifiedDate = null;

		// An empty country code returns null without a request and without setting lastError.
		if(countryCode.length() == 0){
      
			return null;
		}

		// The format receives the root URL first and the country code second.
		String fullURI = String.format(this.factsheetURIFormat, this.rootURL, countryCode);

		HttpHead requestObj = new HttpHead(fullURI);
		HttpClient httpclient = new DefaultHttpClient();

        // Set the timeout in milliseconds until a connection is established.
        HttpParams httpParameters = httpclient.getParams();
        
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Turns off the Expect: 100-continue handshake so the request is sent without waiting for
		// an interim reply.
		requestObj.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		try {
			HttpResponse responseObj = httpclient.execute(requestObj);
			Header modhead = responseObj.getFirstHeader(HEADER_LAST_MODIFIED);
			int statusCode = responseObj.getStatusLine().getStatusCode();

			// 304 is accepted along with 200, since both may still carry the header; any other
			// status sets lastError.
			if(statusCode != 200 && statusCode != 304) {
				this.lastError = String.format(this.context.getString(R.string.error_api_status_code), statusCode);
				lastModifiedDate = null;
			} else if(modhead != null){
				// Locale.US keeps English month and day names parseable whatever the device locale
				// is.
				SimpleDateFormat lastModifiedFormat = new SimpleDateFormat(this.context.getString(R.string.api_last_modified_date_format), Locale.US);
				lastModifiedDate = lastModifiedFormat.parse(modhead.getValue());
			}		
		} catch (ClientProtocolException e) {
			this.lastError = String.format(this.context.getString(R.string.error_api_protocol_error), e.getMessage());
			lastModifiedDate = null;
		} catch (IOException e) {
			this.lastError = String.format(this.context.getString(R.string.error_api_io_error), e.getMessage());
			lastModifiedDate = null;
		} catch (ParseException e) {
			this.lastError = String.format(this.context.getString(R.string.error_api_unknown_error), e.getMessage());
			lastModifiedDate = null;
		}

		return lastModifiedDate;
	}

	/**
	 * Same HEAD request as getLastModifiedDateOfCountry, but returns the raw Content-MD5 header
	 * string, with no parsing step.
	 */
	public String getLastMD5HashOfCountry(String countryCode) {
		String contentMD5 = null;

		if(countryCode.length() == 0){
      
			return null;
		}

		String fullURI = String.format(this.factsheetURIFormat, this.rootURL, countryCode);

		HttpHead requestObj = new HttpHead(fullURI);
		HttpClient httpclient = new DefaultHttpClient();

        // Set the timeout in milliseconds until a connection is established.
        HttpParams httpParameters = httpclient.getParams();
        
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		requestObj.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		try {
			HttpResponse responseObj = httpclient.execute(requestObj);
			Header md5Header = responseObj.getFirstHeader(HEADER_CONTENT_MD5);
			int statusCode = responseObj.getStatusLine().getStatusCode();

			if(statusCode != 200 && statusCode != 304) {
				this.lastError = String.format(this.context.getString(R.string.error_api_status_code), statusCode);
				contentMD5 = null;
			} else if(md5Header != null){
				contentMD5 = md5Header.getValue();
			}		
		} catch (ClientProtocolException e) {
			this.lastError = String.format(this.context.getString(R.string.error_api_protocol_error), e.getMessage());
			contentMD5 = null;
		} catch (IOException e) {
			this.lastError = String.format(this.context.getString(R.string.error_api_io_error), e.getMessage());
			contentMD5 = null;
		}

		return contentMD5;
	}

	/**
	 * Unlike the HEAD checks, network errors are thrown to the caller rather than stored in
	 * lastError.
	 */
	public Factsheets getFactsheets(String countryCode) throws IOException {
		Factsheets factsheets;
		String fullURI = String.format(this.factsheetURIFormat, this.rootURL, countryCode);

		if(countryCode.length() == 0){
      
			return null;
		}

		URL url = new URL(fullURI);
		URLConnection urlConnection = url.openConnection();
		
		InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

		// Headers are read once the input stream is open, so they belong to this same response.
		Map<String, List<String>> headers = urlConnection.getHeaderFields();
		
		Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new FactsheetsTypeAdapterFactory())
			.registerTypeAdapterFactory(new FactsheetTypeAdapterFactory())
			.create();
		
		

		// The two registered factories take part in deserializing the Factsheets and Factsheet
		// types.
		factsheets = gson.fromJson(in, Factsheets.class);

		// Stamps the bundle with the headers that getLastModifiedDateOfCountry and
		// getLastMD5HashOfCountry read by HEAD, so later checks have values to compare against.
		factsheets.lastModified = this.getHeader(headers, HEADER_LAST_MODIFIED);
		factsheets.contentMD5 = this.getHeader(headers, HEADER_CONTENT_MD5);

		return factsheets;
	}
	
	public String getLastError() {
		return this.lastError;
	}
	
	/**
	 * Returns the first value of the named header, or null when the header is absent or has no
	 * values; the key must match exactly.
	 */
	private String getHeader(Map<String, List<String>> map, String header) {
		String headerValue = null;

		if(map.containsKey(header)) {
			List<String> headers = map.get(header);

			if(headers.size() != 0) {
				headerValue = headers.get(0);
			}
		}

		return headerValue;	
	}
}

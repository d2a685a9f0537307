/*
 * An immutable holder for one IP access log entry: the address, its classification, hit count,
 * latitude and longitude, all kept as strings. IPLogsActivity creates these entries and its list
 * adapter reads them.
 */
package info.dravarix.cloudflaremanager;

public class IPAddress {
	
	private String IP;
	private String classification;
	private String hits;
	private String latitude;
	private String longitude;
	
	public IPAddress(String IP, String classification, String hits, String latitude, String longitude) {
		this.IP = IP;
		this.classification = classification;
		this.hits = hits;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getIP() {
		return IP;
	}

	public String getClassification() {
		return classification;
	}
	
	public String getHits() {
		return hits;
	}

	public String getLatitude() {
		return latitude;
	}
	
	public String getLongitude() {
		return longitude;
	}
}

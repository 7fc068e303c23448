package com.mivorio.dev137436.app216467;

/**
 * What a SHOUTcast server's status page 7.html tells of its stream.
 */
public class StreamStats {
	private static final StreamStats EMPTY = new StreamStats();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static StreamStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}

	/**
	 * Parses the body "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
	 * bitrate,songtitle", with or without its HTML tags; the song title may hold commas. Returns
	 * null for any other body.
	 */
	static StreamStats parse(String body) {
		String text = body.replaceAll("<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamStats stats = new StreamStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.songTitle = fields[6].trim();
			return stats;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

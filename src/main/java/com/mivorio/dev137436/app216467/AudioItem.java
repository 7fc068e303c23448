package com.mivorio.dev137436.app216467;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where the audio is (uri), how it is reached (type) and what is shown
 * for it.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		/** A live stream, played from its URL and never downloaded. */
		STREAM,
		/** A file on a server, played from the audio cache once downloaded. */
		FILE,
		/** A file bundled in the app's assets. */
		ASSET,
		/** A web page; its address is shared along with its title. */
		LINK;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type = Type.STREAM;

		public AudioItem build() {
			return new AudioItem(uri, title, description, artist, album, year, type);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.STREAM);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isUrlLink() {
		return type == Type.LINK;
	}

	public boolean isDownloadable() {
		return type == Type.FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Trims the URI and drops one trailing '/', so "http://a/b/" and "http://a/b" compare equal.
	 */
	public static String normalizeUri(String uri) {
		String result = uri.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Both null, or both with the same type and the same URI ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.type == b.type && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

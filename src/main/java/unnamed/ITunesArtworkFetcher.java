/*
 * Looks up album cover URLs by querying the iTunes search service for the album title, then taking
 * the first result whose artist matches case-insensitively. Return values carry meaning: null
 * means the lookup could not run or failed (missing input, encoding or JSON error, no response),
 * while an empty string means the query ran but gave no usable art. Artist images are not looked
 * up and always come back empty. When logging is enabled, timing is bracketed by Logger2.start and
 * Logger2.end.
 */
package unnamed;

import android.text.TextUtils;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetcher using iTunes search api
 */
public class ITunesArtworkFetcher implements ArtworkProvider {

	@Override
	public String getAlbumArtUrl(Album album) {
		if (album == null) {
			return null;
		}

		String albumName = album.title;
		String artistName = album.artist;
		// Both names are needed: the album title forms the query and the artist filters the
		// results.
		if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(artistName)
				|| "<unknown>".equals(artistName)) {
			return null;
		}

		// Build GET parameters and fetch artwork data from iTunes...
		if (Logger2.enabled) {
			Logger2.start();
		}

		String url;
		try {
			// The title is URL-encoded into the term parameter, and limit=20 caps how many results
			// the loop below scans.
			url = MessageFormat.format(
					"https://itunes.apple.com/search?media=music&entity=album&attribute=albumTerm&limit=20&term={0}",
					URLEncoder.encode(albumName, "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			if (Logger2.enabled) {
				Logger2.error("Error when encode string: {0}", albumName);
			}
			url = null;
		}

		if (url != null) {
			String response = HttpUtils.get(url, null, null);
			if (response != null) {
				try {
					JSONArray resultArray = new JSONObject(response)
							.getJSONArray("results");
					int len = resultArray.length();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							JSONObject o = resultArray.getJSONObject(i);
							String artist = o.getString("artistName");
							// Only the first artist match counts; later results are never
							// examined, even if this one lacks art.
							if (artistName.equalsIgnoreCase(artist)) {
								String artUrl = o.optString("artworkUrl100", null);
								if (artUrl != null) {
									if (Logger2.enabled) {
										Logger2.debug(
												"Album found for [{0}] and artist [{1}] from iTunes.",
												albumName, artistName);
									}
									// Swaps the size token in the thumbnail URL, e.g.
									// ".../100x100.jpg" becomes ".../640x640.jpg"; a URL without
									// the token is returned unchanged.
									return artUrl.replace("100x100", "640x640");
								} else {
									if (Logger2.enabled) {
										Logger2.warn(
												"Album image not found for [{0}] and artist [{1}] from iTunes.",
												albumName, artistName);
									}
									return "";
								}
							}
						}
					}

					// Reached when no result's artist matches, including an empty results array.
					if (Logger2.enabled) {
						Logger2.warn(
								"No album found for album [{0}] and artist [{1}] from Spotify.",
								albumName, artistName);
					}
					return "";
				} catch (JSONException jsone) {
					if (Logger2.enabled) {
						Logger2.error(
								"Error when parse json response {0}: {1}",
								response, jsone.getMessage());
					}
				} finally {
					if (Logger2.enabled) {
						Logger2.end("iTunes Query Album");
					}
				}
			} else if (Logger2.enabled) {
				Logger2.end("iTunes Query Album");
			}
		} else if (Logger2.enabled) {
			Logger2.end("iTunes Query Album");
		}

		return null;
	}

	@Override
	public String getArtistImageUrl(Artist artist) {
		return "";
	}

}

/*
 * Looks up album and artist image URLs through Spotify's Web API search, using a
 * client-credentials access token that is cached with its expiry in the "spotify" shared
 * preferences. Each lookup first calls refreshToken, which keeps the stored token unless it is
 * missing or expires within a minute. The lookup then sends a search with a Bearer header when a
 * token exists and parses the JSON reply. Results come in three kinds: a URL when an image is
 * found, an empty string for some not-found cases, and null for bad input, failed requests or
 * parse errors.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArrayMap;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyImageSource implements ArtworkProvider {

    /**
     * Holds the token under "token" and its expiry, in epoch milliseconds, under "expired".
     */
    public SharedPreferences prefs;
    /**
     * Written only by refreshToken and read when request headers are built. While it is null,
     * searches go out without an Authorization header.
     */
    public String accessToken;

    public SpotifyImageSource(Context context) {
        prefs = context.getSharedPreferences("spotify", Context.MODE_PRIVATE);
    }

    @Override
    public String getAlbumArtUrl(Album album) {
        if (album == null) {
            return null;
        }

        final String albumName = album.title;
        final String artistName = album.artist;
        // Missing names and the "<unknown>" artist return before any network call.
        if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(artistName) || "<unknown>".equals(artistName)) {
            return null;
        }

        String artist = normalizeName(artistName);
        if (TextUtils.isEmpty(artist)) {
            return null;
        }

        // Example: album Abbey Road with artist The Beatles gives album:"Abbey Road"+artist:The
        // Beatles, and only the album is quoted.
        String query = MessageFormat.format("album:\"{0}\"+artist:{1}", new Object[]{albumName, artist});

        refreshToken();

        if (Logger2.enabled) {
            Logger2.start();
        }

        Map<String, String> headers = new ArrayMap<>();
        Map<String, String> params = new ArrayMap<>();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken );
        }
        params.put("q", query);
        params.put("type", "album");
        // Only the top album match is asked for, so only that match is inspected.
        params.put("limit", "1");

        String response = HttpUtils.get("https://api.spotify.com/v1/search", params, headers);
        if (response == null) {
            return null;
        }

        String url = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONArray items = responseJson.getJSONObject("albums").getJSONArray("items");
            // No album yields an empty string, as distinct from the null returned for bad input or
            // a failed request.
            if (items.length() <= 0) {
                if (Logger2.enabled) Logger2.warn("No album found for album [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                url = "";
            } else {
                JSONArray array = items.getJSONObject(0).getJSONArray("images");
                // An array with a single image counts as having none: only two or more images
                // return the first one's url.
                if (array.length() <= 1) {
                    // the empty result is only given while logging is on, otherwise null
                    if (Logger2.enabled) {
                        Logger2.error("Album found but no image found for [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                        url = "";
                    }
                } else {
                    if (Logger2.enabled) Logger2.info("Album found for album [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                    url = array.getJSONObject(0).getString("url");
                }
            }
        } catch(JSONException e) {
            if (Logger2.enabled) Logger2.error("Error when parse json response {0}: {1}", response, e.getMessage());
        } finally {
            // Runs on every exit from the try, pairing with the start logged above. A parse error
            // leaves url null.
            if (Logger2.enabled) Logger2.end("Spotify Query Album");
        }
        return url;
    }

    @Override
    public String getArtistImageUrl(Artist artist) {
        if (artist == null) {
            return null;
        }
        final String artistName = artist.name;
        if (TextUtils.isEmpty(artistName) || "<unknown>".equals(artistName)) {
            return null;
        }

        refreshToken();

        if (Logger2.enabled) {
            Logger2.start();
        }

        String url = fetchArtistImageUrl(normalizeName(artistName));

        // A second search runs only when the first returned null or empty and the name holds & or
        // a comma. Example: "Simon & Garfunkel" first searches "Simon   Garfunkel", then "Simon "
        // with its trailing space.
        boolean primaryArtistNameNeeded = TextUtils.isEmpty(url) && hasMultipleArtists(artistName);
        if (primaryArtistNameNeeded) {
            url = fetchArtistImageUrl(primaryArtistName(artistName));
        }

        if (Logger2.enabled) {
            Logger2.end("Spotify Query Artist");
        }

        return url;
    }

    public final boolean hasMultipleArtists(String artistName) {
        return artistName != null && (artistName.contains("&") || artistName.contains(","));
    }

    /**
     * Each bracket is looked up in the string as already cut, so the result ends before the
     * earliest bracket found past index 0, and trailing spaces stay. Example: "Artist (Live) [2]"
     * is cut at '[' to "Artist (Live) " and then at '(' to "Artist ". A name that starts with a
     * bracket is kept whole.
     */
    public final String normalizeName(String name) {
        String result = name.replace('&', ' ').replace(',', ' ');

        char[] chars = new char[] {'{', '[', '(', '<'};
        for (char ch : chars) {
            int idx = result.indexOf(ch);
            if (idx > 0) {
                result = result.substring(0, idx);
            }
        }

        return result;
    }

    /**
     * Works like normalizeName, but & and comma are cut points instead of being turned into
     * spaces. Example: "A, B & C" is cut at '&' to "A, B " and then at ',' to "A".
     */
    public final String primaryArtistName(String name) {
        String result = name;

        char[] chars = new char[] {'&', ',', '{', '[', '(', '<'};
        for (char ch : chars) {
            int idx = result.indexOf(ch);
            if (idx > 0) {
                result = result.substring(0, idx);
            }
        }

        return result;
    }

    /**
     * Locks on the class, so refreshes from any instance run one at a time. The token is kept
     * while more than 60 seconds remain: with 100,000 ms left the stored token is reused, and with
     * 30,000 ms left a new one is requested.
     */
    public final void refreshToken() {
        synchronized (SpotifyImageSource.class) {
            accessToken = prefs.getString("token", null);
            // A missing expiry reads as 0, which is in the past, so a token stored without one is
            // refreshed.
            long expiredMillis = prefs.getLong("expired", 0);
            long currentMillis = System.currentTimeMillis();
            long diffMillis = expiredMillis - currentMillis;
            boolean tokenExpired = diffMillis <= 60 * 1000;
            if (accessToken == null || tokenExpired) {
                if (Logger2.enabled) {
                    Logger2.start();
                }

                Map<String, String> params = new ArrayMap<>();
                params.put("grant_type", "client_credentials");
                Map<String, String> headers = new ArrayMap<>();
                String id = "YOUR_SPOTIFY_CLIENT_ID";
                String clientSecret = "YOUR_SPOTIFY_CLIENT_SECRET";
                // The id and secret are joined with a colon and Base64-encoded without line
                // wrapping for the Basic header of the token request.
                String encodeId = Base64.encodeToString((id + ":" + clientSecret).getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + encodeId);

                String response = HttpUtils.post("https://accounts.spotify.com/api/token", params, headers);
                if (response != null) {
                    try {
                        JSONObject xxx = new JSONObject(response);
                        String token = xxx.getString("access_token");
                        long expiredSeconds = xxx.getLong("expires_in");
                        if (null != token && expiredSeconds > 0) {
                            accessToken = token;
                            // expires_in is in seconds and is measured from the time read before
                            // the request, so 3600 stores now plus 3,600,000 ms and the stored
                            // expiry falls slightly early.
                            long expired = currentMillis + expiredSeconds * 1000;
                            // apply writes in the background, and accessToken already holds the
                            // new token for this call.
                            prefs.edit().putString("token", accessToken).putLong("expired", expired).apply();

                            if (Logger2.enabled) {
                                Logger2.end("Spotify Check Expiration");
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        if (Logger2.enabled) {
                            // the response may hold the access token, so it is not logged
                            Logger2.error("Error when parse token response.");
                        }
                    }
                }

                // No response, a parse error, or a non-positive expires_in all clear the token, so
                // the following search goes without Authorization.
                accessToken = null;

                if (Logger2.enabled) {
                    Logger2.end("Spotify Check Expiration");
                }
            }
        }
    }

    /**
     * Prefers results whose name matches the query ignoring case and takes the most popular of
     * those, or the most popular of all results when none match. Ties keep the earliest, because
     * only a strictly greater popularity replaces the current pick.
     */
    public final String fetchArtistImageUrl(String artist) {
        if (TextUtils.isEmpty(artist)) {
            if (Logger2.enabled) {
                Logger2.error("Error when query artist image, parameters are not qualified.");
            }

            return null;
        }

        Map<String, String> headers = new ArrayMap<>();
        Map<String, String> params = new ArrayMap<>();
        if (accessToken != null) headers.put("Authorization", "Bearer " + accessToken);
        params.put("q", artist);
        params.put("type", "artist");

        String response = HttpUtils.get("https://api.spotify.com/v1/search", params, headers);
        if (response == null) return null;

        try {
            JSONObject json = new JSONObject(response);
            JSONArray items = json.getJSONObject("artists").getJSONArray("items");
            int count = items.length();
            if (count <= 0) {
                if (Logger2.enabled) {
                    Logger2.warn("No artist found for [{0}] from Spotify.", artist);
                }

                // getArtistImageUrl treats this empty string like null when it decides whether to
                // run a second search.
                return "";
            }

            IntList equalKeyIndexList = new IntList();
            for (int i = 0; i < count; i++) {
                final JSONObject xxx = items.getJSONObject(i);
                String temp = xxx.getString("name");
                if (artist.equalsIgnoreCase(temp)) {
                    equalKeyIndexList.add(i);
                }
            }

            final int size = equalKeyIndexList.getSize();
            // Example: query foo with names [Foo, foo, Bar] and popularity [10, 40, 90] matches
            // indices 0 and 1, so index 1 wins with 40 although Bar is more popular.
            int maxPopularityIndex = 0;
            int maxPopularity = -1;
            if (size == 0) {
                for (int i = 0; i < count; i++) {
                    int popularity = items.getJSONObject(i).getInt("popularity");
                    if (popularity > maxPopularity) {
                        maxPopularity = popularity;
                        maxPopularityIndex = i;
                    }
                }
            } else {
                for (int i = 0; i < size; i++) {
                    int index = equalKeyIndexList.get(i);
                    int popularity = items.getJSONObject(index).getInt("popularity");
                    if (popularity > maxPopularity) {
                        maxPopularity = popularity;
                        maxPopularityIndex = index;
                    }
                }
            }
            JSONObject xxx = items.getJSONObject(maxPopularityIndex);
            JSONArray images = xxx.getJSONArray("images");
            // As with albums, fewer than two images yields null.
            if (images.length() <= 1) {
                if (Logger2.enabled) {
                    Logger2.error("Artist found but no image found for [{0}] from Spotify.", artist);
                }
            } else {
                if (Logger2.enabled) {
                    Logger2.info("Artist found for [{0}] from Spotify.", artist);
                }

                return images.getJSONObject(0).getString("url");
            }
        } catch (JSONException e) {
            if (Logger2.enabled) {
                Logger2.error("Error when parse json response {0}: {1}", response, e.getMessage());
            }
        }

        return null;
    }
}

/*
 * Serves a media-browser tree of a music library on behalf of a MusicService, and turns chosen
 * items back into playback. onGetRoot decides whether a caller gets the real root or an empty one.
 * onLoadChildren maps a parent id to a list of MediaItems, either at once or, after
 * result.detach(), from a background loader's callback. onPlayFromMediaId parses the same id
 * scheme to start playback. Browsable nodes have ids such as "__ALBUMS__/42", and songs under them
 * append '|' and the song id, as in "__ALBUMS__/42|7". Every step reads its state from the shared
 * service: queue, playing flag, resources and car mode.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MusicBrowserTree {
    /**
     * Source of resources, strings, queue and playback state for every method here, and the target
     * of every playback call.
     */
    public final MusicService service;
    /**
     * Created once in the constructor from the same service, and consulted only by onGetRoot.
     */
    public final CallerValidator callerValidator;

    public MusicBrowserTree(MusicService service) {
        this.service = service;
        this.callerValidator = new CallerValidator(service);
    }

    /**
     * Builds an android.resource URI from the resource's package, type and entry names, in the
     * form package/type/entry. A browser client can load an icon from such a URI without knowing
     * this app's numeric ids.
     */
    public final Uri resourceUri(int resId) {
        return Uri.parse("android.resource://" +
                service.getResources().getResourcePackageName(resId) + '/' +
                service.getResources().getResourceTypeName(resId) + '/' +
                service.getResources().getResourceEntryName(resId));
    }

    /**
     * Same as createItemWithExtras with no extras bundle.
     */
    public final MediaBrowserCompat.MediaItem createItem(String id, String title, String description,
                                                    Uri iconUri, int flags) {
        return createItemWithExtras(id, title, description, iconUri, null, flags);
    }

    public final MediaBrowserCompat.MediaItem createItemWithExtras(String id, String title,
                                                              String description, Uri iconUri,
                                                              Bundle extras, int flags) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(id).setTitle(title);
        // An empty or null description leaves the subtitle unset. A null icon or extras leaves
        // those fields unset, so callers may pass null freely.
        if (!TextUtils.isEmpty(description)) {
            builder.setSubtitle(description);
        }
        if (iconUri != null) {
            builder.setIconUri(iconUri);
        }
        if (extras != null) {
            builder.setExtras(extras);
        }
        return new MediaBrowserCompat.MediaItem(builder.build(), flags);
    }

    /**
     * The song's id is appended to the parent's id after '|'. For example, parent "__ALBUMS__/42"
     * and song id 7 give "__ALBUMS__/42|7", and under the queue, "__QUEUE__|7". onPlayFromMediaId
     * splits the id at '/' and '|' to find both parts again.
     */
    public final MediaBrowserCompat.MediaItem createSongItem(String parentId, Song song) {
        String mediaId = parentId + '|' + song.id;
        // Subtitle shows the artist, then the duration as formatted by AppUtils.formatDuration.
        String subtitle = song.artist + " - " + AppUtils.formatDuration(song.duration);
        return createItem(mediaId, song.title, subtitle,
                resourceUri(DrawableIds.ve_music), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Callers that pass the validator, or any caller while Logger2.enabled is set, get the real root
     * with content-style hints. Everyone else gets "__EMPTY_ROOT__", so they can still connect,
     * but onLoadChildren answers them with an empty list.
     */
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid) {
        // Root-level content-style hints: style flag on, with value 1 for both browsable and
        // playable children. Single nodes may override them through their own extras.
        Bundle rootHints = new Bundle();
        rootHints.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        rootHints.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        rootHints.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

        // Logger2.enabled is checked first, so when it is set, the validator is never called.
        if (Logger2.enabled || this.callerValidator.isCallerAllowed(this.service, clientPackageName, clientUid)) {
            return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", rootHints);
        }
        Logger2.log("OnGetRoot: Browsing NOT ALLOWED for unknown caller. Returning empty browser root so all apps can use MediaController." + clientPackageName);
        return new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
    }

    public void onLoadChildren(final String parentId,
                               final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if ("__EMPTY_ROOT__".equals(parentId)) {
            // Return empty list for unauthorized callers
            result.sendResult(mediaItems);
            return;
        }

        if ("__ROOT__".equals(parentId)) {
            // The Play entry appears only when nothing is playing and the stored queue index
            // points inside the queue. That way "__PLAY__" always has a song to resume.
            if (!service.isPlaying() && service.getQueueIndex() >= 0 && service.getQueueIndex() < service.getQueue().size()) {
                mediaItems.add(createItem("__PLAY__", service.getString(StringIds.play), null, resourceUri(DrawableIds.ve_play_mini), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }

            // Shuffle-all is always offered. It is playable, so choosing it goes to
            // onPlayFromMediaId rather than back here.
            mediaItems.add(createItem("__SHUFFLE_ALL__", service.getString(StringIds.shuffle_all), null, resourceUri(DrawableIds.ve_shuffle_mini), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            Bundle albumBundle = null;
            // In car mode the Albums node carries its own browsable hint of 2 instead of the
            // root's 1. Elsewhere the extras stay null and the root hints apply.
            if (DeviceConfig.isCarMode(this.service)) {
                albumBundle = new Bundle();
                albumBundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
            }
            mediaItems.add(createItemWithExtras("__ALBUMS__", service.getString(StringIds.albums_uppercase), null, resourceUri(DrawableIds.ve_album_mini), albumBundle, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            Bundle artistBundle = null;
            if (DeviceConfig.isCarMode(this.service)) {
                artistBundle = new Bundle();
                artistBundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
            }
            mediaItems.add(createItemWithExtras("__ARTISTS__", service.getString(StringIds.artists_uppercase), null, resourceUri(DrawableIds.ve_artist_mini), artistBundle, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            mediaItems.add(createItem("__FOLDERS__", service.getString(StringIds.folders_uppercase), null, resourceUri(DrawableIds.ve_folder_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            mediaItems.add(createItem("__GENRES__", service.getString(StringIds.genres), null, resourceUri(DrawableIds.ve_genre_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            mediaItems.add(createItem("__PLAYLISTS__", service.getString(StringIds.playlists), null, resourceUri(DrawableIds.ve_playlist_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            // The queue node is listed only when the queue has at least one song.
            if (!service.getQueue().isEmpty()) {
                mediaItems.add(createItem("__QUEUE__", service.getString(StringIds.playing_queue), null, resourceUri(DrawableIds.ve_queue_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            // Every root entry is built on the calling thread, so the result is sent before
            // returning, without detach.
            result.sendResult(mediaItems);
        } else if ("__ALBUMS__".equals(parentId)) {
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // The loader's runInBackground runs on ThreadPools.EXECUTOR, and onAlbumsLoaded
            // receives its list and sends the detached result.
            new AlbumLoader(service, 9) {
                @Override
                public void onAlbumsLoaded(List<Album> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

                    // Artwork URLs come from the car connection only in car mode. Elsewhere album
                    // items get no icon.
                    ArtworkServer artwork = null;
                    if (DeviceConfig.isCarMode(service)) {
                        artwork = service.getOrCreateCarConnection();
                    }

                    for (Album album : result1) {
                        // Albums with zero or fewer songs are left out of the list.
                        if (album.songCount <= 0) {
                            continue;
                        }

                        Uri iconUri = null;
                        if (artwork != null) {
                            iconUri = Uri.parse(artwork.albumUrl(album));
                        }

                        // Ids take the form "__ALBUMS__/<albumId>". When browsed, they fall into
                        // the startsWith("__ALBUMS__") branch below.
                        items.add(createItem("__ALBUMS__" + '/' + album.id,
                                album.title,
                                PluralStrings.songCountText(service.getResources(), album.songCount),
                                iconUri, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }
                    result.sendResult(items);
                }

                @Override
                public List<Album> runInBackground(Void... params) {
                    List<Album> albums = super.runInBackground(params);
                    int limit = 100;
                    if (albums == null || !DeviceConfig.isCarMode(service) || albums.size() <= limit) {
                        return albums;
                    }
                    List<Album> top100Albums = new ArrayList<>(albums);
                    AppUtils.sortSafely(top100Albums, new Comparator<Album>() {
                        @Override
                        public int compare(Album alb1, Album alb2) {
                            // Sorts by song count, highest first.
                            if (alb1.songCount < alb2.songCount) return 1;
                            else if (alb1.songCount == alb2.songCount) return 0;
                            else return -1;
                        }
                    });
                    // A view of the first 100 entries of the sorted copy, used only for membership
                    // tests.
                    top100Albums = top100Albums.subList(0, limit);
                    // Removes entries from the loaded list itself while iterating it. This keeps
                    // the original order, and contains() depends on how Album defines equality.
                    for (Iterator<Album> iterator = albums.iterator(); iterator.hasNext(); ) {
                        Album album = iterator.next();
                        if (!top100Albums.contains(album)) iterator.remove();
                    }
                    return albums;
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if ("__ARTISTS__".equals(parentId)) {
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Same flow as albums: background load, optional car-mode trim to 100, then items
            // built in the callback.
            new ArtistLoader(service, 9) {
                @Override
                public void onArtistsLoaded(List<Artist> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

                    ArtworkServer artwork = null;
                    // Artist icons come only from the car connection, as with albums.
                    if (DeviceConfig.isCarMode(service)) {
                        artwork = service.getOrCreateCarConnection();
                    }

                    for (Artist artist : result1) {
                        if (artist.songCount <= 0) {
                            continue;
                        }

                        Uri iconUri = null;
                        if (artwork != null) {
                            iconUri = Uri.parse(artwork.artistUrl(artist));
                        }

                        // Ids take the form "__ARTISTS__/<artistId>", parsed back in the
                        // artist-songs branch.
                        items.add(createItem("__ARTISTS__" + '/' + artist.id,
                                artist.name,
                                PluralStrings.songCountText(service.getResources(), artist.songCount),
                                iconUri, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }
                    result.sendResult(items);
                }

                @Override
                public List<Artist> runInBackground(Void... params) {
                    // Same trimming as for albums: in car mode with more than 100 artists, only
                    // the 100 with the most songs survive, in loaded order.
                    List<Artist> artists = super.runInBackground(params);
                    int limit = 100;
                    if (artists == null || !DeviceConfig.isCarMode(service) || artists.size() <= limit) {
                        return artists;
                    }
                    List<Artist> top100Artists = new ArrayList<>(artists);
                    AppUtils.sortSafely(top100Artists, new Comparator<Artist>() {
                        @Override
                        public int compare(Artist alb1, Artist alb2) {
                            if (alb1.songCount < alb2.songCount) return 1;
                            else if (alb1.songCount == alb2.songCount) return 0;
                            else return -1;
                        }
                    });
                    top100Artists = top100Artists.subList(0, limit);
                    for (Iterator<Artist> iterator = artists.iterator(); iterator.hasNext(); ) {
                        Artist artist = iterator.next();
                        if (!top100Artists.contains(artist)) iterator.remove();
                    }
                    return artists;
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if ("__FOLDERS__".equals(parentId)) {
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Folder items never use car artwork. Each one gets the fixed folder icon.
            new FolderLoader(service, 9) {
                @Override
                public void onFoldersLoaded(List<Folder> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Folder folder : result1) {
                        if (folder.songCount <= 0) {
                            continue;
                        }

                        // The path goes through PathCodec.encode here, and PathCodec.decode
                        // reverses it when the folder is browsed or played. A folder whose
                        // encoding throws is logged and skipped, and the rest are still sent.
                        try {
                            items.add(createItem("__FOLDERS__" + '/' + PathCodec.encode(folder.path),
                                    folder.name,
                                    PluralStrings.songCountText(service.getResources(), folder.songCount),
                                    resourceUri(DrawableIds.ve_folder_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                        } catch (UnsupportedEncodingException e) {
                            Logger2.logError(e);
                        }
                    }
                    result.sendResult(items);
                }

                @Override
                public List<Folder> runInBackground(Void... params) {
                    // Same car-mode trim to the 100 folders with the most songs.
                    List<Folder> Folders = super.runInBackground(params);
                    int limit = 100;
                    if (Folders == null || !DeviceConfig.isCarMode(service) || Folders.size() <= limit) {
                        return Folders;
                    }
                    List<Folder> top100Folders = new ArrayList<>(Folders);
                    AppUtils.sortSafely(top100Folders, new Comparator<Folder>() {
                        @Override
                        public int compare(Folder alb1, Folder alb2) {
                            if (alb1.songCount < alb2.songCount) return 1;
                            else if (alb1.songCount == alb2.songCount) return 0;
                            else return -1;
                        }
                    });
                    top100Folders = top100Folders.subList(0, limit);
                    for (Iterator<Folder> iterator = Folders.iterator(); iterator.hasNext(); ) {
                        Folder Folder = iterator.next();
                        if (!top100Folders.contains(Folder)) iterator.remove();
                    }
                    return Folders;
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if ("__GENRES__".equals(parentId)) {
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Genres are not trimmed in car mode, and they get no artwork.
            new GenreLoadTask(service, 9) {
                @Override
                public void onGenresLoaded(List<Genre> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Genre genre : result1) {
                        if (genre.songCount <= 0) {
                            continue;
                        }

                        // The text from genre.ids.toString() is read back with IdCodec.decode when
                        // the genre is opened or played.
                        items.add(createItem("__GENRES__" + '/' + genre.ids.toString(),
                                genre.name,
                                PluralStrings.songCountText(service.getResources(), genre.songCount),
                                resourceUri(DrawableIds.ve_genre_mini), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if ("__PLAYLISTS__".equals(parentId)) {
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            new PlaylistLoadTask(service, 9) {
                @Override
                public void onPlaylistsLoaded(List<Playlist> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Playlist playlist : result1) {
                        // Only playlists with exactly zero songs are skipped, unlike the other
                        // lists, which also drop negative counts.
                        if (playlist.songCount == 0) {
                            continue;
                        }

                        String mediaId;
                        // Playlist ids use '|' rather than '/', so each item is playable, not
                        // browsable. There are three forms: "S_" plus the smart type, "L_" plus
                        // the local id, or the bare media-store id. For example, local id 5 gives
                        // "__PLAYLISTS__|L_5". The playlist branch of onPlayFromMediaId reads
                        // these prefixes back.
                        if (playlist instanceof SmartPlaylist) {
                            mediaId = "__PLAYLISTS__" + "|" + "S_" + ((SmartPlaylist) playlist).type;
                        } else {
                            if (playlist.isLocal()) {
                                mediaId = "__PLAYLISTS__" + "|" + "L_" + playlist.localId;
                            } else {
                                mediaId = "__PLAYLISTS__" + "|" + playlist.mediaStoreId;
                            }
                        }
                        items.add(createItem(mediaId, playlist.name,
                                PluralStrings.songCountText(service.getResources(), playlist.songCount),
                                resourceUri(DrawableIds.ve_playlist_music), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if ("__QUEUE__".equals(parentId)) {
            // Create MediaItems for each song in the queue
            List<Song> queue = new ArrayList<>(service.getQueue());
            for (Song song : queue) {
                mediaItems.add(createSongItem(parentId, song));
            }
            result.sendResult(mediaItems);
        } else if (parentId.startsWith("__ALBUMS__")) {
            Album album = null;
            int sep = parentId.indexOf('/');
            // With no '/', the album stays null and an empty list is sent at once.
            if (sep >= 0) {
                try {
                    album = new Album();
                    album.id = Long.parseLong(parentId.substring(sep + 1));
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
            if (album == null) {
                // Sent before any detach, because no background work follows on this path.
                result.sendResult(mediaItems);
                return;
            }
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Each song id is built from the full parentId, for example "__ALBUMS__/42|7", so
            // playing it later can reload this album.
            new AlbumSongsLoader(service, album, 9) {
                @Override
                public void onSongsLoaded(List<Song> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Song song : result1) {
                        items.add(createSongItem(parentId, song));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (parentId.startsWith("__ARTISTS__")) {
            Artist artist = null;
            int sep = parentId.indexOf('/');
            if (sep >= 0) {
                try {
                    artist = new Artist();
                    artist.id = Long.parseLong(parentId.substring(sep + 1));
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
            if (artist == null) {
                result.sendResult(mediaItems);
                return;
            }
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Same pattern as the album branch, keyed by the artist id after '/'.
            new ArtistSongsTask(service, artist, 9) {
                @Override
                public void onSongsLoaded(List<Song> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Song song : result1) {
                        items.add(createSongItem(parentId, song));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (parentId.startsWith("__FOLDERS__")) {
            Folder folder = null;
            int sep = parentId.indexOf('/');
            if (sep >= 0) {
                try {
                    // The Folder is created only after PathCodec.decode returns, so a failed
                    // decode leaves it null and yields an empty list.
                    folder = new Folder(PathCodec.decode(parentId.substring(sep + 1)));
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
            if (folder == null) {
                result.sendResult(mediaItems);
                return;
            }
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Loads the folder's songs in the background, and each item id keeps the encoded path
            // from parentId.
            new FolderSongsLoader(service, folder, 9, false) {
                @Override
                public void onSongsLoaded(List<Song> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Song song : result1) {
                        items.add(createSongItem(parentId, song));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (parentId.startsWith("__GENRES__")) {
            Genre genre = null;
            int sep = parentId.indexOf('/');
            if (sep >= 0) {
                try {
                    genre = new Genre();
                    // The genre's ids come from the text after '/', which was written by
                    // genre.ids.toString().
                    genre.ids = IdCodec.decode(parentId.substring(sep + 1));
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
            if (genre == null) {
                result.sendResult(mediaItems);
                return;
            }
            // Use result.detach to allow calling result.sendResult from another thread:
            result.detach();
            // Loads the genre's songs, and each song id extends the genre's parentId with '|'.
            new GenreSongsLoader(service, genre, 9) {
                @Override
                public void onSongsLoaded(List<Song> result1) {
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (Song song : result1) {
                        items.add(createSongItem(parentId, song));
                    }
                    result.sendResult(items);
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
        } else {
            // Any other id is logged and answered with an empty list, so the caller always gets a
            // result.
            Logger2.log("Skipping unmatched mediaId: ", parentId);
            result.sendResult(mediaItems);
        }
    }

    /**
     * The whole body sits inside one catch of Throwable. A malformed number, a bad codec string,
     * or a null id (which fails at its first startsWith) is logged and nothing plays. Playback
     * itself starts only inside the loader callbacks, after a background load.
     */
    public void onPlayFromMediaId(String mediaId) {
        try {
            if ("__PLAY__".equals(mediaId)) {
                // "__PLAY__" resumes the service's current queue position.
                service.playCurrent();
            } else if ("__SHUFFLE_ALL__".equals(mediaId)) {
                new BackgroundTask<Void, Void, List<Song>>(9) {
                    @Override
                    public List<Song> runInBackground(Void... params) {
                        // Loads every song on an executor thread, passing false to
                        // MediaStoreQueries.getAllSongs.
                        return MediaStoreQueries.getAllSongs(service, false);
                    }

                    @Override
                    public void onPostExecute(List<Song> songs) {
                        // An empty or failed load changes nothing.
                        if (songs == null || songs.isEmpty()) return;
                        // The ids go to setSequence before the shuffle, so it sees the loaded
                        // order. The same list is then shuffled in place and queued from index 0,
                        // with the shuffle flag passed as true.
                        service.setSequence(PlaybackQueueHelper.toIds(songs));
                        Collections.shuffle(songs, new Random());
                        service.setQueue(songs, 0, true);
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            } else if (mediaId.startsWith("__ALBUMS__")) {
                // For "__ALBUMS__/42|7", '/' is at 10 and '|' at 13, which gives album 42 and song
                // 7. An id with no '|' (the album node itself) fails sep > index and is ignored.
                int index = mediaId.indexOf('/');
                int sep = mediaId.indexOf('|');
                if (index > 0 && sep > index) {
                    long albumId = Long.parseLong(mediaId.substring(index + 1, sep));
                    final long songId = Long.parseLong(mediaId.substring(sep + 1));

                    Album album = new Album();
                    album.id = albumId;
                    new AlbumSongsLoader(service, album, 9) {
                        @Override
                        public void onSongsLoaded(List<Song> result) {
                            // Reloads the whole album and starts it at the chosen song.
                            playListFrom(result, songId);
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            } else if (mediaId.startsWith("__ARTISTS__")) {
                int index = mediaId.indexOf('/');
                int sep = mediaId.indexOf('|');
                if (index > 0 && sep > index) {
                    // Same parsing as albums: the artist id lies between '/' and '|', and the song
                    // id follows '|'.
                    long artistId = Long.parseLong(mediaId.substring(index + 1, sep));
                    final long songId = Long.parseLong(mediaId.substring(sep + 1));

                    Artist artist = new Artist();
                    artist.id = artistId;
                    new ArtistSongsTask(service, artist, 9) {
                        @Override
                        public void onSongsLoaded(List<Song> result) {
                            playListFrom(result, songId);
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            } else if (mediaId.startsWith("__FOLDERS__")) {
                int index = mediaId.indexOf('/');
                int sep = mediaId.indexOf('|');
                if (index > 0 && sep > index) {
                    // The encoded path lies between the first '/' and the first '|', and is
                    // decoded back into a folder path.
                    Folder folder = new Folder(PathCodec.decode(mediaId.substring(index + 1, sep)));
                    final long songId = Long.parseLong(mediaId.substring(sep + 1));
                    new FolderSongsLoader(service, folder, 9, false) {
                        @Override
                        public void onSongsLoaded(List<Song> result) {
                            playListFrom(result, songId);
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            } else if (mediaId.startsWith("__GENRES__")) {
                int index = mediaId.indexOf('/');
                int sep = mediaId.indexOf('|');
                if (index > 0 && sep > index) {
                    // The genre's encoded ids lie between '/' and '|', and are rebuilt with
                    // IdCodec.decode.
                    String genreId = mediaId.substring(index + 1, sep);
                    final long songId = Long.parseLong(mediaId.substring(sep + 1));
                    Genre genre = new Genre();
                    genre.ids = IdCodec.decode(genreId);
                    new GenreSongsLoader(service, genre, 9) {
                        @Override
                        public void onSongsLoaded(List<Song> result) {
                            playListFrom(result, songId);
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            } else if (mediaId.startsWith("__PLAYLISTS__")) {
                int sep = mediaId.indexOf('|');
                // Playlist ids have no '/'. Everything after the first '|' picks one of the three
                // playlist kinds built in onLoadChildren.
                if (sep > 0) {
                    String playlistId = mediaId.substring(sep + 1);
                    Playlist playlist;
                    if (playlistId.startsWith("S_")) {
                        int smartPlaylistId = Integer.parseInt(playlistId.substring(2));
                        playlist = new SmartPlaylist(smartPlaylistId);
                    } else if (playlistId.startsWith("L_")) {
                        long longPlaylistId = Long.parseLong(playlistId.substring(2));
                        playlist = new Playlist();
                        playlist.localId = longPlaylistId;
                    } else {
                        long longPlaylistId = Long.parseLong(playlistId);
                        playlist = new Playlist();
                        playlist.mediaStoreId = longPlaylistId;
                    }
                    new PlaylistSongsLoader(service, playlist, 9) {
                        @Override
                        public void onSongsLoaded(List<Song> result) {
                            if (result != null && result.size() > 0) {
                                // A playlist always starts from its first song, because no start
                                // song is passed.
                                PlaybackQueueHelper.playFrom(service, result, null);
                            }
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            } else if (mediaId.startsWith("__QUEUE__")) {
                // Plays a queue entry by moving to the first position whose song id matches. The
                // service's own queue list is passed back with the current shuffle setting. If no
                // song matches, nothing happens.
                int sep = mediaId.indexOf('|');
                if (sep > 0) {
                    long songId = Long.parseLong(mediaId.substring(sep + 1));
                    List<Song> queue = service.getQueue();
                    int playIndex = -1;
                    for (int i = 0; i < queue.size(); i++) {
                        if (queue.get(i).id == songId) {
                            playIndex = i;
                            break;
                        }
                    }
                    if (playIndex >= 0) {
                        service.setQueue(queue, playIndex, service.isShuffleEnabled());
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        }
    }

    /**
     * Finds the first song whose id equals startSongId and hands the list to
     * PlaybackQueueHelper.playFrom. If no song matches, the start song passed is null. A null or
     * empty list returns without playing.
     */
    public final void playListFrom(List<Song> songs, long startSongId) {
        if (songs == null || songs.size() == 0) return;
        Song startSong = null;
        for (Song song : songs) {
            if (song.id == startSongId) {
                startSong = song;
                break;
            }
        }
        PlaybackQueueHelper.playFrom(this.service, songs, startSong);
    }
}

package dall.studio.Dall.Player.model;
public class SmartPlaylist extends Playlist { public SmartPlaylist(int t) {} }

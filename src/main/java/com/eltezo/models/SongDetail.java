package com.eltezo.models;

/**
 * For a saved track the id is the song's id with "saved" appended, so "77" is listed as "77saved".
 */
public class SongDetail {
    public String id;
    public int albumId;
    public String artist;
    public String title;
    // The download URL, or for a saved track the path of its file.
    public String path;
    public String displayName;
    public String duration;

    public SongDetail(String id, int albumId, String artist, String title, String path, String displayName, String duration) {
        this.id = id;
        this.albumId = albumId;
        this.artist = artist;
        this.title = title;
        this.path = path;
        this.displayName = displayName;
        this.duration = duration;
    }
}

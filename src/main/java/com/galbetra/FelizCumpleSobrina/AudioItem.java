/*
 * Immutable value for one playlist entry, passed between components as a Parcelable. Items are
 * made by Builder, which leaves the tag fields null, or by the parcel CREATOR. equals compares all
 * seven fields while hashCode uses only the uri; the two agree because equal items always share a
 * uri.
 */
package com.galbetra.FelizCumpleSobrina;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

   public enum Type {
      ASSET,
      REMOTE_FILE,
      LIVE_STREAM;

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }
   }

   /**
    * Every field is null except the type; none() always returns this one instance.
    */
   private static final AudioItem NONE = new AudioItem(null, null, null, Type.ASSET, null, null, null);

   public final String uri;
   public final String title;
   public final String description;
   public final Type type;
   public final String artist;
   public final String album;
   public final String year;

   AudioItem(String uri, String title, String description, Type type, String artist, String album, String year) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
      this.artist = artist;
      this.album = album;
      this.year = year;
   }

   public static AudioItem none() {
      return NONE;
   }

   /** The key under which the item's uri is cached and compared. */
   public static String keyOf(String uri) {
      // A null uri gives an empty key, so null and empty uris share a key.
      return (uri != null) ? uri : "";
   }

   public static boolean sameItem(AudioItem a, AudioItem b) {
      return ObjectUtils.equal(a, b);
   }

   public boolean isAsset() {
      return type == Type.ASSET;
   }

   /** Remote files can be downloaded to the audio cache; assets and live streams can't. */
   public boolean isCacheable() {
      return type == Type.REMOTE_FILE;
   }

   /** A bundled file's name means nothing to others, so only remote uris are shared. */
   public boolean includesUri() {
      // Example: a live stream or remote file with a non-empty uri is included; a bundled asset,
      // or any item whose uri is null or empty, is not.
      return type != Type.ASSET && uri != null && uri.length() > 0;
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
      return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
         && ObjectUtils.equal(description, other.description) && type == other.type
         && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
         && ObjectUtils.equal(year, other.year);
   }

   @Override
   public int hashCode() {
      return (uri != null) ? uri.hashCode() : 0;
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
      // The type is written by its name; on reading, Type.valueOf throws if the name is not one of
      // the constants.
      dest.writeString(type.name());
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(year);
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // Java evaluates arguments left to right, so the strings are read back in the order
         // writeToParcel wrote them.
         return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
            in.readString(), in.readString(), in.readString());
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };

   public static class Builder {
      public String file;
      public String title;
      public String description;
      /**
       * file becomes the item's uri; artist, album and year are always null, and the type stays
       * ASSET unless it is set.
       */
      public Type type = Type.ASSET;

      public AudioItem build() {
         return new AudioItem(file, title, description, type, null, null, null);
      }
   }
}

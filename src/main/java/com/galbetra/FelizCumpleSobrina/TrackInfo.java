/*
 * Immutable holder whose three tag strings are set once in the constructor and read through
 * package-visible fields.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   TrackInfo(String artist, String album, String year) {
      this.artist = artist;
      this.album = album;
      this.year = year;
   }
}

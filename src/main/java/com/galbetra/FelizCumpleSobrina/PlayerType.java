/*
 * One constant, STREAM, is the only player type.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
   STREAM
}

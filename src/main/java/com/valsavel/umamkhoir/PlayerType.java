/*
 * Lists the two ways a podcast track can be played.
 */
package com.valsavel.umamkhoir;

/**
 * How podcast tracks are played: streamed from their URL or downloaded first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}

package com.mivorio.dev137436.app216467;

/**
 * Kind of player a screen drives; the radio screen plays streams.
 */
public enum PlayerType {
	STREAM
}

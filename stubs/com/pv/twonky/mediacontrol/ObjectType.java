// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Kind of a server object; OBJECT_TYPE metadata gives its name, which fromString reads back.
 */
public enum ObjectType {
	AUDIO,
	IMAGE,
	VIDEO,
	ITEM,
	DIRECTORY,
	FOLDER,
	MUSIC_ALBUM,
	MUSIC_ARTIST,
	PLAYLIST,
	UNKNOWN;

	boolean isContainer() {
		return compareTo(DIRECTORY) >= 0 && this != UNKNOWN;
	}

	/** The type of that name; UNKNOWN for any other text. */
	public static ObjectType fromString(String name) {
		for (ObjectType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}

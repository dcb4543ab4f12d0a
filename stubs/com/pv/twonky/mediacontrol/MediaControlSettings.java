// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import java.util.EnumSet;

/**
 * Start settings of the stack: log level and log sources (the stand-in logs nothing more, so
 * they are not kept).
 */
public class MediaControlSettings {

	public enum LogLevel {
		DEBUG
	}

	/** Log sources; source i has the mask bit 1 << i. */
	public enum LogSource {
		STACK,
		NETWORK,
		HTTP;

		public static EnumSet<LogSource> getSources(int mask) {
			EnumSet<LogSource> sources = EnumSet.noneOf(LogSource.class);
			for (LogSource source : values()) {
				if ((mask & (1 << source.ordinal())) != 0) {
					sources.add(source);
				}
			}
			return sources;
		}
	}

	public MediaControlSettings(LogLevel logLevel, EnumSet<LogSource> logSources) {
	}

	public void setLogSources(EnumSet<LogSource> logSources) {
	}
}

package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * The host's part of playback: Robolectric has no media decoder, so this tells its MediaPlayer
 * the length of each WAV sound, read from the sound's own header (an asset opened with openFd, or
 * a file). A source that is not a readable WAV gets no length, and MediaPlayer refuses it.
 */
public final class TestMedia {
	private TestMedia() {
	}

	/** Call in each test (Robolectric resets MediaPlayer's settings between tests). */
	public static void install() {
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				try {
					return "wav:" + wavMillis(new FileInputStream(fd).getChannel(), offset) + ":" + offset;
				} catch (IOException e) {
					return "unreadable:" + fd + offset;
				}
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String name = nameOf(source);
				int millis = -1;
				if (name.startsWith("wav:")) {
					millis = Integer.parseInt(name.split(":")[1]);
				} else {
					String path = name.startsWith("file://") ? name.substring(7) : name;
					try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
						millis = wavMillis(file.getChannel(), 0);
					} catch (IOException e) {
						millis = -1;
					}
				}
				return millis > 0 ? new ShadowMediaPlayer.MediaInfo(millis, 0) : null;
			}
		});
	}

	/** What the source names: a path, a URI, or what the transform above made of a descriptor. */
	static String nameOf(DataSource source) {
		try {
			java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The length of the WAV at offset: data bytes over bytes per second; -1 when not a WAV. */
	static int wavMillis(FileChannel channel, long offset) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		channel.read(header, offset);
		if (header.position() < 44 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
			return -1;
		}
		return (int) (header.getInt(40) * 1000L / header.getInt(28));
	}
}

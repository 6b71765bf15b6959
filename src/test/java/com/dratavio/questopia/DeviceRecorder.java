package com.dratavio.questopia;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of recording (set for every test in robolectric.properties): Robolectric's
 * MediaRecorder keeps no file, while a device's recorder leaves its recording in the output file
 * when stopped. This one hears silence: the AMR-NB header and one 32-byte 12.2 kbit/s frame for
 * each 20 ms it ran.
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

	private long started;

	@Override
	@Implementation
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes());
			for (long ms = started; ms < SystemClock.uptimeMillis(); ms += 20) {
				byte[] frame = new byte[32];
				frame[0] = 0x3c;
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.dratavio.questopia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;

/**
 * The device's GIF movies (registered in robolectric.properties): Robolectric has no native Movie
 * decoder, so this one decodes the first frame with BitmapFactory and plays it as a still picture.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
	private Bitmap frame;

	@Implementation
	protected static Movie decodeStream(InputStream in) {
		Movie movie = ReflectionHelpers.callConstructor(Movie.class,
				ClassParameter.from(long.class, 1L));
		((ShadowGifMovie) Shadow.extract(movie)).frame = BitmapFactory.decodeStream(in);
		return movie;
	}

	@Implementation
	protected int width() {
		return frame.getWidth();
	}

	@Implementation
	protected int height() {
		return frame.getHeight();
	}

	@Implementation
	protected int duration() {
		return 0;
	}

	@Implementation
	protected boolean setTime(int time) {
		return true;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawBitmap(frame, x, y, paint);
	}
}

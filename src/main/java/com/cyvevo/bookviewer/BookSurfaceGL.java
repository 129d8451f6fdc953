/*
 * Draws each frame in two stages on the GL thread: the reader frame paints the book onto an ARGB
 * bitmap through a canvas drawer, then the bitmap is uploaded as a texture and drawn on a quad
 * covering the viewport. Rendering happens only on request; requestRenderIn posts a request on the
 * main looper, and onDrawFrame reschedules itself while page transitions run or extra frames
 * remain. onSurfaceCreated records the render thread and builds the program and texture;
 * onSurfaceChanged sizes the bitmap, and frames before it draw nothing.
 */
package com.cyvevo.bookviewer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.ScrImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A book surface rendered by OpenGL ES 2 on its own thread: each frame the book is drawn into a
 * bitmap, which is shown as a texture over the whole view. Made only where the device reports
 * OpenGL ES 2.
 */
public final class BookSurfaceGL extends GLSurfaceView implements BookSurface, GLSurfaceView.Renderer {

	private static final String TAG = "PBRD SURF GL";

	/**
	 * Positions pass through unchanged in clip space, so the quad fills the viewport without any
	 * matrix.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec2 pos;\n" +
			"attribute vec2 tex;\n" +
			"varying vec2 vtex;\n" +
			"void main() { gl_Position = vec4(pos, 0.0, 1.0); vtex = tex; }\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D sampler;\n" +
			"varying vec2 vtex;\n" +
			"void main() { gl_FragColor = texture2D(sampler, vtex); }\n";
	/** x, y, u, v of the four corners of a full-view quad. */
	private static final float[] QUAD = {
			-1, -1, 0, 1,
			 1, -1, 1, 1,
			-1,  1, 0, 0,
			 1,  1, 1, 0 };

	private final ReaderFrame frame;
	private final int format;
	private final BookSurfaceView.CanvasDrawer drawer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FloatBuffer quad;
	private volatile Thread render_thread;
	private Bitmap buffer;
	private Canvas buffer_canvas;
	private int program;
	private int texture;
	private int render_fps;
	private int render_times;

	private final Runnable render_request = new Runnable() {
		@Override
		public void run() {
			BookSurfaceGL.super.requestRender();
		}
	};

	private BookSurfaceGL(ReaderFrame frame, int format) {
		super(frame.getContext());
		this.frame = frame;
		this.format = format;
		this.drawer = new BookSurfaceView.CanvasDrawer(frame);
		// Four bytes per float in native order, as glVertexAttribPointer reads a direct buffer as
		// raw memory.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/** A GL surface, or null when the device has no OpenGL ES 2. */
	public static BookSurface create(ReaderFrame frame, int format) {
		ActivityManager am = (ActivityManager)frame.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo ci = am == null ? null : am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its high 16 bits, so this admits OpenGL ES 2.0
		// and later.
		if (ci == null || ci.reqGlEsVersion < 0x20000)
			return null;
		try {
			// Any exception from construction is logged and reported as null, like a device
			// without OpenGL ES 2.
			return new BookSurfaceGL(frame, format);
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot make GL surface");
			return null;
		}
	}

	@Override
	public void setRenderFPS(int fps, int times) {
		render_fps = fps;
		render_times = times;
		// Only a positive fps starts a frame; onDrawFrame then reschedules itself. With fps 0,
		// render_fps is 0 and the chain stops after the next frame.
		if (fps > 0)
			requestRender();
	}

	@Override
	public int getDisplayFormat() {
		return format;
	}

	@Override
	public void requestRenderIn(int millis, boolean post) {
		// Every call drops any pending request and schedules a new one, so rapid calls collapse
		// into a single render after the last delay.
		handler.removeCallbacks(render_request);
		handler.postDelayed(render_request, millis);
	}

	@Override
	public Thread getRenderThread() {
		return render_thread;
	}

	@Override
	public void loadSurfaceData(ScrImage img) {
		// Images with no size get no bitmap; a failed render recycles the bitmap, so only rendered
		// pixels are attached.
		if (img.iw <= 0 || img.ih <= 0)
			return;
		Bitmap bm = Bitmap.createBitmap(img.iw, img.ih, Bitmap.Config.ARGB_8888);
		if (img.render(bm))
			img.setSurfaceData(bm);
		else
			bm.recycle();
	}

	@Override
	public void freeSurfaceData(ScrImage img) {
		Object data = img.getSurfaceData();
		img.setSurfaceData(null);
		if (data instanceof Bitmap)
			((Bitmap)data).recycle();
	}

	@Override
	public Bitmap takeScreenshot(long timeout_millis) {
		final Bitmap[] res = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					if (buffer != null) {
						Bitmap bm = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(bm);
						c.drawColor(frame.ract.prf_color_background);
						drawer.setCanvas(c);
						frame.drawBook(drawer, DrawWrapper.DRAW_FLAG_SCREENSHOT);
						res[0] = bm;
					}
				} finally {
					done.countDown();
				}
			}
		});
		// Makes the render thread run a loop pass, which also runs the queued event.
		requestRender();
		try {
			// On timeout, or before the surface has a buffer, res[0] is still null and null is
			// returned; a bitmap made after the timeout is not returned.
			done.await(timeout_millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return res[0];
	}

	private static int loadShader(int type, String src) {
		int sh = GLES20.glCreateShader(type);
		GLES20.glShaderSource(sh, src);
		GLES20.glCompileShader(sh);
		return sh;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		render_thread = Thread.currentThread();
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		texture = tex[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		if (buffer != null)
			buffer.recycle();
		// Dimensions are kept at least 1, since Bitmap.createBitmap rejects zero sizes.
		buffer = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		buffer_canvas = new Canvas(buffer);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (buffer == null)
			return;
		try {
			buffer_canvas.drawColor(frame.ract.prf_color_background);
			drawer.setCanvas(buffer_canvas);
			frame.drawBook(drawer, 0);
			// The upload below runs even when drawing failed, showing whatever the bitmap holds.
			frame.fps_surf_frames++;
		} catch (Exception e) {
			Log.e(TAG, e, "Error drawing book");
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, buffer, 0);
		GLES20.glUseProgram(program);
		int pos = GLES20.glGetAttribLocation(program, "pos");
		int tex = GLES20.glGetAttribLocation(program, "tex");
		quad.position(0);
		// Each vertex is 16 bytes, four floats; position 0 gives x,y and position 2 gives u,v from
		// the same buffer.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		if (render_fps > 0) {
			if (frame.hasPageTransions())
				requestRenderIn(1000 / render_fps, true);
			else if (render_times > 0) {
				render_times--;
				requestRenderIn(1000 / render_fps, true);
			}
		}
	}
}

/*
 * Runs the view end to end under Robolectric. open() builds an Activity holding a WicamView and
 * delivers the surface's create and change callbacks by hand. callbacks() turns every interface
 * call into a line of text, and touch() sends a down, move and up gesture. play() streams pictures
 * from a CameraStub for five seconds, touches the view, stops play and destroys the surface, then
 * writes what SurfaceStub's bitmap last held to target/wicam.png. WicamViewTest reuses open,
 * callbacks and touch.
 */
package ralvolio.WmiiManager.wiCam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The example: an Activity plays the camera stand-in in a WicamView and prints each callback.
 * Run: mvn test -Dtest=WicamExample -Dimages=a.png,b.png [-Dresolution=vga -Drate=500k]
 */
@RunWith(RobolectricTestRunner.class)
public class WicamExample {
	/** A callback that hands each call on as one line: its name and its number arguments. */
	static WicamViewInterface callbacks(Consumer<String> out) {
		// One handler answers every method of the interface and returns null whatever the method.
		// Arguments that are not numbers, such as strings, are left out of the line.
		return (WicamViewInterface) Proxy.newProxyInstance(WicamViewInterface.class.getClassLoader(),
				new Class<?>[] {WicamViewInterface.class}, (proxy, method, args) -> {
					StringBuilder line = new StringBuilder(method.getName());
					// args is null for a method without parameters, so the loop then runs over an
					// empty array.
					for(Object arg : null == args ? new Object[0] : args)
						if(arg instanceof Number) line.append(' ').append(arg);
					out.accept(line.toString());
					return null;
				});
	}

	/** A WicamView in an Activity, its surface created and sized as Android does it. */
	static WicamView open(WicamViewInterface cb) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WicamView view = new WicamView(activity, null);
		// The callback is set before the surface callbacks below, which the tests expect to arrive
		// as on_view_created and on_view_changed.
		view.wc_callback_setup(cb);
		activity.setContentView(view);
		// Idling the main looper runs the layout, so getWidth and getHeight below give the
		// laid-out size rather than 0.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		return view;
	}

	static void touch(WicamView view, int x, int y) {
		// Down, move and up, all at (x, y) with zero times and zero meta state, give three touch
		// callbacks in that order.
		for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void play() throws Exception {
		CameraStub camera = new CameraStub(System.getProperty("images", "stubs/shapes.png").split(","));
		WicamView view = open(callbacks(System.out::println));
		view.wc_start("127.0.0.1", camera.sock.getLocalPort(), System.getProperty("resolution", "qvga"),
				System.getProperty("rate", "300k"));
		// The stub sleeps 200 ms between pictures, so five seconds give at most about 25 of them.
		Thread.sleep(5000);
		touch(view, 100, 80);
		view.wc_stop();
		FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
		File png = new File("target/wicam.png");
		// Shadow.extract returns the view's shadow, a SurfaceStub when that class serves as
		// SurfaceView's shadow. Its bitmap is view-sized and holds the last drawing; the quality
		// 100 has no effect on PNG.
		try(FileOutputStream out = new FileOutputStream(png)) {
			((SurfaceStub) Shadow.extract(view)).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath());
	}
}

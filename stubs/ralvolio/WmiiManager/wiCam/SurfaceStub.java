/*
 * Android's holder posts the canvas to the screen on unlock, but unlockCanvasAndPost here ignores
 * the canvas and only clears the lock; the drawing stays in bitmap.
 */
package ralvolio.WmiiManager.wiCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for Android's surface: Robolectric's SurfaceView holder gives no canvas. This one's lockCanvas() draws
 * on one Bitmap the size of the view, which a run can read back. Like a real surface, it gives no canvas while the
 * last one is not yet unlocked and posted.
 */
@Implements(SurfaceView.class)
public class SurfaceStub extends ShadowSurfaceView {
	public Bitmap bitmap;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private boolean locked;

		public Canvas lockCanvas() {
			if(locked)
				return null;
			if(null == bitmap)
				bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			locked = true;
			return new Canvas(bitmap);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			locked = false;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}

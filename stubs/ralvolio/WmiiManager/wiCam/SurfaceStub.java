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
 * on one Bitmap the size of the view, which a run can read back.
 */
@Implements(SurfaceView.class)
public class SurfaceStub extends ShadowSurfaceView {
	public Bitmap bitmap;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		public Canvas lockCanvas() {
			if(null == bitmap)
				bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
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

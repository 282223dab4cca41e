package shadows;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's surface under Robolectric, whose SurfaceView holder gives a null
 * Surface: this shadow's holder gives a real one, so that MainActivity can draw its overlay.
 * It is named in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            // Built on the first call and reused, whereas Robolectric's holder returns null for
            // the surface.
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}

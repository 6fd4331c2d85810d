// Stand-in for the device's GL surface under Robolectric, which has no display: instead of a GL
// thread, each requested render runs the renderer on the main thread once the view is laid out
// (surface created and sized first, from the view's size). Nothing is drawn.
package com.ember.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private int width = -1;
    private int height = -1;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer surfaceRenderer) {
        renderer = surfaceRenderer;
        requestRender();
    }

    /**
     * The mode is ignored: GLSurfaceView redraws continuously by default, but here frames come
     * only from setRenderer and requestRender.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        // Runs once the view is attached and laid out, as the first frame would.
        view.post(this::draw);
    }

    private void draw() {
        if (renderer == null) {
            return;
        }
        if (!created) {
            created = true;
            // GLSurfaceView passes live GL10 and EGLConfig objects; here they are null.
            renderer.onSurfaceCreated(null, null);
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
    }
}

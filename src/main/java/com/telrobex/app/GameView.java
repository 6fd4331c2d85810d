/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context. Its renderer passes surface creation, size
 * changes and every frame to the native game core through JniApp.
 */
package com.telrobex.app;

import android.opengl.GLSurfaceView;

import com.telrobex.JniApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface the game core draws into: its renderer hands the surface and each frame to it.
 */
public class GameView extends GLSurfaceView {
    public GameView(GameActivity activity) {
        super(activity);
        // Must come before setRenderer, because the client version cannot be changed once a
        // renderer is set.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                JniApp.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                JniApp.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                JniApp.onDrawFrame();
            }
        });
    }
}

package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

// Test-only double (see EGLImpl): the real one builds a native GLImpl for EGL10.EGL_NO_CONTEXT.
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    public GL getGL() {
        return null;
    }
}

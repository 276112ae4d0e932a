/*
 * Each EGL10 call answers at once without native code: the create calls hand back the interface's
 * EGL_NO_CONTEXT or EGL_NO_SURFACE constants, most calls that change state report true, the
 * attribute and context or surface query calls report false, eglQueryString gives an empty string,
 * and eglGetError always gives EGL_SUCCESS. No state is kept between calls, so the order of calls
 * makes no difference to any answer.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// Test-only double for Android's native EGL: Robolectric loads javax.microedition.khronos.egl from android-all
// uninstrumented, whose static init builds this class with natives that aren't there. It offers one config so
// libGDX's checkGL20() passes; nothing renders under Robolectric.
public class EGLImpl implements EGL10 {
    /**
     * Only the count is reported, as n[0] = 1; nothing is written into c. A null n is skipped, and
     * the call still succeeds.
     */
    public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { if (n != null) n[0] = 1; return true; }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return EGL_NO_CONTEXT; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return EGL_NO_SURFACE; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
    /**
     * Goes through eglChooseConfig with no attribute list, so the full list has the same single
     * config.
     */
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return eglChooseConfig(d, null, c, s, n); }
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int w) { return EGL_NO_SURFACE; }
    /**
     * Each call makes a new anonymous display, so two calls never give the same object, and none
     * is EGL_NO_DISPLAY.
     */
    public EGLDisplay eglGetDisplay(Object n) { return new EGLDisplay() {}; }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay d, int[] v) { return true; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return true; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
    public String eglQueryString(EGLDisplay d, int n) { return ""; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglTerminate(EGLDisplay d) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int e, Object b) { return true; }
}

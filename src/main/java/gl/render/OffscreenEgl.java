/*
 * Sets up an offscreen OpenGL ES 2.0 target: an EGL pbuffer surface of the given size with 8-bit
 * RGBA and no depth or stencil buffer. The surface is made current on the thread that runs the
 * constructor. The display, chosen config, context, surface and GL handle are kept in public
 * fields. The creating thread's name is recorded, since an EGL context is current only on the
 * thread that made it current.
 */
package gl.render;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class OffscreenEgl {

    public EGL10 egl;
    public EGLDisplay display;
    public EGLConfig[] configs;
    public EGLConfig config;
    public EGLContext context;
    public EGLSurface surface;

    public GLSurfaceView.Renderer renderer;
    public GL10 gl;
    public int width;
    public int height;

    public Bitmap bitmap;
    public String threadName;

    public OffscreenEgl(int w, int h) {

        width = w;
        height = h;

        int[] att1 = {
                EGL10.EGL_WIDTH, w,
                EGL10.EGL_HEIGHT, h,
                EGL10.EGL_NONE
        };

        int[] version = new int[2];
        int[] att2 = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        int[] contextAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs;
        int[] num_config = new int[1];
        EGL10 egl = (EGL10) EGLContext.getEGL();

        this.egl = egl;

        // Initializing display
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        this.display = display;
        egl.eglInitialize(display, version);

        // Choose configuration
        egl.eglChooseConfig(display, att2, null, 0, num_config);
        // eglChooseConfig is called twice: first with no array to learn how many configs match
        // att2, then with an array of that size to fetch them. The first match is used.
        configs = new EGLConfig[num_config[0]];
        this.configs = configs;
        egl.eglChooseConfig(display, att2, configs, num_config[0], num_config);
        config = configs[0];

        // Creating egl context
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);

        // Creating pbuffer surface
        surface = egl.eglCreatePbufferSurface(display, config, att1);
        // The pbuffer serves as both draw and read surface, so rendering and pixel reads use the
        // same offscreen buffer.
        egl.eglMakeCurrent(display, surface, surface, context);

        // Getting gl
        this.gl = (GL10) context.getGL();

        // put current thread name
        threadName = Thread.currentThread().getName();
    }
}

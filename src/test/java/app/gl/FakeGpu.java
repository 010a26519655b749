/*
 * Replaces parts of GLES20 and EGLExt under Robolectric so shader code runs without a GPU. Gles
 * keeps each shader's source by handle, answers compile status from that source, and looks
 * variables up by scanning the kept sources. Its resetter clears that state between tests. Ext
 * only records the arguments of the last presentation-time call, which stay until the next call
 * overwrites them.
 */
package app.gl;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Test GPU: Robolectric shadows that keep shader sources and presentation times. */
public class FakeGpu {
  /** Compiles a source that has main(); finds a variable that a kept source declares. */
  @Implements(GLES20.class)
  public static class Gles {
    static final Map<Integer, String> sources = new HashMap<>();
    static final Set<Integer> deleted = new HashSet<>();

    @Resetter
    public static void reset() {
      sources.clear();
      deleted.clear();
    }

    @Implementation
    protected static int glCreateShader(int type) {
      // Handles start at 1 and are never reused within a test: after shader 1 is deleted, the next
      // handle is 0 + 1 + 1 = 2.
      return sources.size() + deleted.size() + 1;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
      sources.put(shader, source);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
      // pname is ignored: any query reports 1 for a source containing "main(" and 0 otherwise, and
      // an unknown handle throws.
      params[offset] = sources.get(shader).contains("main(") ? 1 : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
      return "no main()";
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
      sources.remove(shader);
      deleted.add(shader);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
      return locate("attribute", name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
      return locate("uniform", name);
    }

    private static int locate(String kind, String name) {
      List<String> names = new ArrayList<>();
      // Joins all kept sources in HashMap order and collects the names declared as "kind type
      // name;". The result is the name's position among them, or -1 when absent: in ShaderTest's
      // vertex source, aCoord is attribute 1 and uMatrix is uniform 0.
      Matcher m = Pattern.compile(kind + "\\s+\\w+\\s+(\\w+)\\s*;").matcher(String.join("\n", sources.values()));
      while (m.find()) names.add(m.group(1));
      return names.indexOf(name);
    }
  }

  @Implements(EGLExt.class)
  public static class Ext {
    public static EGLSurface surface;
    public static long nsec;

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface s, long t) {
      surface = s;
      nsec = t;
      return true;
    }
  }
}

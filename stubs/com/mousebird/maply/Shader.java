// Stand-in for WhirlyGlobe-Maply's Shader: not the real library; keeps program sources, uniforms and textures, compiles nothing.
package com.mousebird.maply;

import java.util.HashMap;
import java.util.Map;

public class Shader {
  private final String name, vertexProgram, fragmentProgram;
  final Map<String, Object> uniforms = new HashMap<>();
  final Map<String, MaplyTexture> textures = new HashMap<>();

  public Shader(String name, String vertexProgram, String fragmentProgram, MaplyBaseController controller) {
    this.name = name;
    this.vertexProgram = vertexProgram;
    this.fragmentProgram = fragmentProgram;
  }

  public String getName() { return name; }

  /**
   * Checks only for non-empty sources here; the real Shader reports whether compiling succeeded.
   */
  public boolean valid() { return vertexProgram != null && !vertexProgram.isEmpty() && fragmentProgram != null && !fragmentProgram.isEmpty(); }

  public void setUniform(String name, double value) { uniforms.put(name, value); }

  public void setUniform(String name, Point4d value) { uniforms.put(name, value); }

  public void addTexture(String name, MaplyTexture texture) { textures.put(name, texture); }
}

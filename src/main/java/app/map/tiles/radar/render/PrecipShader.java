/*
 * Defines a GLSL shader pair that draws precipitation by shifting two radar frames along an
 * encoded motion field and blending them. The vertex stage forwards texture coordinates and
 * computes a lit vertex color. The fragment stage reads red and green as a velocity and blue as an
 * intensity, then maps the intensity through a color-ramp texture. It reads the uniforms u_interp,
 * u_scaleX and u_scaleY, the same names RadarLayer.setFrame sets.
 */
package app.map.tiles.radar.render;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.Shader;

/**
 * In the fragment stage, a frame-0 texel whose red and green are both 0 is drawn fully
 * transparent. Otherwise the velocity is (0.5 - g, r - 0.5) times (u_scaleX, u_scaleY). Below
 * u_interp 1, frame 0 is sampled pushed forward by u_interp times its velocity, frame 1 is pulled
 * back by (1 - u_interp) times its own velocity, and the two blue values are mixed. For example, r
 * 0.6 and g 0.4 give velocity (0.1, 0.1) before scaling; at u_interp 0.25 the value is 0.75 val0
 * plus 0.25 val1.
 */
public class PrecipShader extends Shader
{
  /**
   * The vertex stage sums ambient terms and clamped N·L diffuse terms over at most 8 lights,
   * stopping at u_numLights. It scales the result by u_fade, and with no lights it just fades
   * a_color.
   */
  public PrecipShader(MaplyBaseController controller)
  {
    // At u_interp 1 or more, only frame 0 is used, shifted by (u_interp - 1) times its velocity,
    // so a lone last frame can still be advanced. Intensity is looked up at 0.65 times val along
    // the ramp, so a blue of 1.0 reads ramp position 0.65. Both frames are sampled at v_texCoord0.
    // The base class receives the name, both sources and the controller.
    super(
        "Precip Radar Shader",
        "struct directional_light {\n" +
            "  vec3 direction;\n" +
            "  vec3 halfplane;\n" +
            "  vec4 ambient;\n" +
            "  vec4 diffuse;\n" +
            "  vec4 specular;\n" +
            "  float viewdepend;\n" +
            "};\n" +
            "\n" +
            "struct material_properties {\n" +
            "  vec4 ambient;\n" +
            "  vec4 diffuse;\n" +
            "  vec4 specular;\n" +
            "  float specular_exponent;\n" +
            "};\n" +
            "\n" +
            "uniform mat4  u_mvpMatrix;                   \n" +
            "uniform float u_fade;                        \n" +
            "uniform int u_numLights;                      \n" +
            "uniform directional_light light[8];                     \n" +
            "uniform material_properties material;       \n" +
            "uniform float u_interp;\n" +
            "attribute vec3 a_position;                  \n" +
            "attribute vec2 a_texCoord0;                  \n" +
            "attribute vec2 a_texCoord1;                  \n" +
            "attribute vec4 a_color;                     \n" +
            "attribute vec3 a_normal;                    \n" +
            "\n" +
            "varying vec2 v_texCoord0;                    \n" +
            "varying vec2 v_texCoord1;                    \n" +
            "varying vec4 v_color;                       \n" +
            "\n" +
            "void main()                                 \n" +
            "{                                           \n" +
            "   v_texCoord0 = a_texCoord0;                 \n" +
            "   v_texCoord1 = a_texCoord1;                 \n" +
            "   v_color = vec4(0.0,0.0,0.0,0.0);         \n" +
            "   if (u_numLights > 0)                     \n" +
            "   {\n" +
            "     vec4 ambient = vec4(0.0,0.0,0.0,0.0);         \n" +
            "     vec4 diffuse = vec4(0.0,0.0,0.0,0.0);         \n" +
            "     for (int ii=0;ii<8;ii++)                 \n" +
            "     {\n" +
            "        if (ii>=u_numLights)                  \n" +
            "           break;                             \n" +
            "        vec3 adjNorm = light[ii].viewdepend > 0.0 ? normalize((u_mvpMatrix * vec4(a_normal.xyz, 0.0)).xyz) : a_normal.xzy;\n" +
            "        float ndotl;\n" +
            "        ndotl = max(0.0, dot(adjNorm, light[ii].direction));\n" +
            "        ambient += light[ii].ambient;\n" +
            "        diffuse += ndotl * light[ii].diffuse;\n" +
            "     }\n" +
            "     v_color = vec4(ambient.xyz * material.ambient.xyz * a_color.xyz + diffuse.xyz * a_color.xyz,a_color.a) * u_fade;\n" +
            "   } else {\n" +
            "     v_color = a_color * u_fade;\n" +
            "   }\n" +
            "\n" +
            "   gl_Position = u_mvpMatrix * vec4(a_position,1.0);  \n" +
            "}                                           \n",

        "precision mediump float;" +

            "uniform sampler2D s_baseMap0;" +
            "uniform sampler2D s_baseMap1;" +
            "uniform sampler2D s_colorRamp;" +

            "uniform float u_interp;" +
            "uniform float u_scaleX;" +
            "uniform float u_scaleY;" +


            "varying vec2      v_texCoord0;" +
            "varying vec2      v_texCoord1;" +
            "varying vec4      v_color;" +

            "void main()" +
            "{" +
              "vec4 baseColor0 = texture2D(s_baseMap0, v_texCoord0);" +
              "if(baseColor0.g == 0.0 && baseColor0.r == 0.0) {" +
                "  gl_FragColor = vec4(0, 0, 0, 0);" +
              "} else {" +
                "  vec2 velocity0 = vec2(0.5 - baseColor0.g, baseColor0.r - 0.5);" +
                "  velocity0.x *= u_scaleX;" +
                "  velocity0.y *= u_scaleY;" +
                "  if(u_interp >= 1.0) {" +
                "   float val = texture2D(s_baseMap0, v_texCoord0 + (u_interp-1.0)*velocity0).b;" +
                "   vec4 dispColor = texture2D(s_colorRamp, vec2(0.65*val,0.0));" +
                "   gl_FragColor = vec4(dispColor.r,dispColor.g,dispColor.b,dispColor.a);" +
                "  } else {" +
                "   vec4 baseColor1 = texture2D(s_baseMap1, v_texCoord0);" +
                "   vec2 velocity1 = vec2(0.5 - baseColor1.g, baseColor1.r - 0.5);" +
                "   velocity1.x *= u_scaleX;" +
                "   velocity1.y *= u_scaleY;" +
                "   float val0 = texture2D(s_baseMap0, v_texCoord0 + u_interp*velocity0).b;" +
                "   float val1 = texture2D(s_baseMap1, v_texCoord0 - (1.0 - u_interp)*velocity1).b;" +
                "   float val = mix(val0, val1, u_interp);" +
                "    vec4 dispColor = texture2D(s_colorRamp, vec2(0.65*val,0.0));" +
                "    gl_FragColor = vec4(dispColor.r,dispColor.g,dispColor.b,dispColor.a);" +
                "  }" +
              "}" +
            "}",
        controller
    );

  }
}

/*
 * GLSL shader for a precipitation map layer that blends two time-adjacent tile textures into one
 * coloured overlay. The vertex shader passes both texture coordinates through and works out a
 * vertex colour from up to eight directional lights, scaled by u_fade. The fragment shader reads
 * several time samples packed into the colour channels of the two tiles and blends the four around
 * u_interp. It then looks up the colour ramp and multiplies by the vertex colour. The constructor
 * sets u_blankColor, which is drawn wherever both tiles are pure black.
 */
package net.bravidex.darksky;

import android.graphics.Color;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.Point4d;
import com.mousebird.maply.Shader;

public class PrecipShader extends Shader
{
    /**
     * This is the same controller that the constructor passes to the Shader superclass.
     */
    MaplyBaseController controller = null;

    /**
     * The light loop runs a fixed 8 times and breaks once ii reaches u_numLights, so only the
     * first u_numLights entries of light[] are read. With no lights, the colour is just a_color
     * times u_fade.
     */
    static String vertexShaderTriMultiTex =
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
            "}                                           \n";
    /**
     * Within each tile, blue, green and red hold successive samples, tile 0 before tile 1.
     * u_interp from 0 to 1 is split into three bands, each picking four consecutive samples. For
     * u_interp 0.5 the middle band gives interp about 0.5, so aa=g0, a=r0, b=b1 and bb=g1 get
     * weights 0.125, 0.375, 0.375 and 0.125. The weights always add up to 1, so val stays within 0
     * to 1 and the ramp lookup stays within 0 to 0.75.
     */
    static String fragmentShaderPrecip =
            "precision mediump float;" +
            "uniform sampler2D s_baseMap0;" +
            "uniform sampler2D s_baseMap1;" +
            "uniform sampler2D s_colorRamp;" +
            "uniform float u_interp;" +
            "uniform vec4 u_blankColor;" +
            "varying vec2      v_texCoord0;" +
            "varying vec2      v_texCoord1;" +
            "varying vec4      v_color;" +
            "void main()" +
            "{" +
            "  vec4 baseColor0 = texture2D(s_baseMap0, v_texCoord0);" +
            "  vec4 baseColor1 = texture2D(s_baseMap1, v_texCoord1);" +

            // Pick the four samples around the current time from the packed channels
            "float interp, aa, a, b, bb;"+
            "if(u_interp < 0.3333) {"+
            "    interp = 3.0 * u_interp;"+
            "    aa = baseColor0.b;"+
            "    a = baseColor0.g;"+
            "    b = baseColor0.r;"+
            "    bb = baseColor1.b;"+
            "} else if(u_interp < 0.6667) {"+
            "    interp = 3.0 * (u_interp - 0.3333);"+
            "    aa = baseColor0.g;"+
            "    a = baseColor0.r;"+
            "    b = baseColor1.b;"+
            "    bb = baseColor1.g;"+
            "} else {"+
            "    interp = 3.0 * (u_interp - 0.6667);"+
            "    aa = baseColor0.r;"+
            "    a = baseColor1.b;"+
            "    b = baseColor1.g;"+
            "    bb = baseColor1.r;"+
            "}"+

            // Blend weights for the four neighbouring samples
            "float aa_percent = 0.25 * (1.0 - interp);"+
            "float bb_percent = 0.25 * interp;"+
            "float a_percent = 0.25 + aa_percent;"+
            "float b_percent = 0.25 + bb_percent;"+

            // Weighted blend of the four samples
            "float val = aa * aa_percent + a * a_percent + b * b_percent + bb * bb_percent;"+

            // Only use the lower 0.75 of the color ramp
            "  vec4 dispColor = texture2D(s_colorRamp, vec2(0.75*val,0.0));" +

            // Alpha is stored in color ramp
            " vec4 finalColor = vec4(dispColor.r,dispColor.g,dispColor.b,dispColor.a)*v_color;"+
            // Show the blank color where neither frame has data
            " if (baseColor0.xyz == vec3(0.0,0.0,0.0) && baseColor1.xyz == vec3(0.0,0.0,0.0))"+
            "       finalColor = u_blankColor;" +
            "  gl_FragColor = finalColor;"+

            "}";

    /**
     * After the superclass gets the name, both sources and the controller, the blank colour is set
     * from colour int 0, which gives all four components zero.
     */
    PrecipShader(MaplyBaseController inController)
    {
        super("Precip Shader", vertexShaderTriMultiTex, fragmentShaderPrecip, inController);
        controller = inController;
        setBlankColor(0);
    }

    /**
     * Splits an ARGB colour int into four components between 0 and 1, each channel over 255. For
     * example, 0xFF336699 becomes (0.2, 0.4, 0.6, 1.0).
     */
    void setBlankColor(int color)
    {
        setUniform("u_blankColor", new Point4d(Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0, Color.alpha(color) / 255.0));
    }
}

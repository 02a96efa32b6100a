/*
 * Defines a GPU shader that blends precipitation frames packed into the color channels of two
 * textures and colors the result through a ramp texture. The vertex stage applies up to eight
 * directional lights to the vertex color and passes both texture coordinate sets through. The
 * fragment stage picks four of the six packed samples by u_interp, weights them, and looks the
 * blend up in s_colorRamp. The constructor registers both sources with the controller and sets the
 * blank color uniform.
 */
package net.bravidex.darksky.map;

import android.graphics.Color;

import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.Point4d;
import com.mousebird.maply.Shader;

public class PrecipShader extends Shader
{
	/**
	 * Lighting sums ambient and diffuse terms over the first u_numLights of eight lights. The loop
	 * has a fixed bound of eight plus a break, since GLSL ES loops need a constant bound. A light
	 * with viewdepend above zero uses the normal transformed by u_mvpMatrix; otherwise the raw
	 * normal is used with y and z swapped. With no lights, the vertex color is only scaled by
	 * u_fade.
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
     * The six samples run in order: base0 blue, green, red, then base1 blue, green, red. As
     * u_interp goes from 0 to 1, a window of four slides across them in thirds, each third
     * rescaled to a local t from 0 to 1. The weights 0.25(1−t), 0.5−0.25t, 0.25+0.25t and 0.25t
     * always sum to 1. At u_interp 0.5, t is about 0.5, giving weights 0.125, 0.375, 0.375 and
     * 0.125. The ramp is read at 0.75 times the blend.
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
                    "float interp, aa, a, b, bb;" +
                    "if(u_interp < 0.3333) {" +
                    "    interp = 3.0 * u_interp;" +
                    "    aa = baseColor0.b;" +
                    "    a = baseColor0.g;" +
                    "    b = baseColor0.r;" +
                    "    bb = baseColor1.b;" +
                    "} else if(u_interp < 0.6667) {" +
                    "    interp = 3.0 * (u_interp - 0.3333);" +
                    "    aa = baseColor0.g;" +
                    "    a = baseColor0.r;" +
                    "    b = baseColor1.b;" +
                    "    bb = baseColor1.g;" +
                    "} else {" +
                    "    interp = 3.0 * (u_interp - 0.6667);" +
                    "    aa = baseColor0.r;" +
                    "    a = baseColor1.b;" +
                    "    b = baseColor1.g;" +
                    "    bb = baseColor1.r;" +
                    "}" +
                    "float aa_percent = 0.25 * (1.0 - interp);" +
                    "float bb_percent = 0.25 * interp;" +
                    "float a_percent = 0.25 + aa_percent;" +
                    "float b_percent = 0.25 + bb_percent;" +
                    "float val = aa * aa_percent + a * a_percent + b * b_percent + bb * bb_percent;" +
                    "  vec4 dispColor = texture2D(s_colorRamp, vec2(0.75*val,0.0));" +
					" vec4 finalColor = vec4(dispColor.r,dispColor.g,dispColor.b,dispColor.a)*v_color;" +
                    " if (baseColor0.xyz == vec3(0.0,0.0,0.0) && baseColor1.xyz == vec3(0.0,0.0,0.0))" +
                    "       finalColor = u_blankColor;" +
                    "  gl_FragColor = finalColor;" +
                    "}";

    MaplyBaseController controller = null;

    public PrecipShader(MaplyBaseController inControl)
	{
		// The blank color is set to 0 right away, so u_blankColor starts as all four components
		// 0.0.
		super("Precip Shader", vertexShaderTriMultiTex, fragmentShaderPrecip, inControl);
		controller = inControl;
		setBlankColor(0);
	}
	
	public void setBlankColor(int color)
	{
		// Each ARGB channel is scaled from 0–255 to 0.0–1.0; for example, opaque red 0xFFFF0000
		// becomes (1, 0, 0, 1). The fragment shader outputs this color wherever both frame
		// textures are black in red, green and blue.
		setUniform("u_blankColor", new Point4d(
				Color.red(color)/255.0,
				Color.green(color)/255.0,
				Color.blue(color)/255.0,
				Color.alpha(color)/255.0));
	}

}

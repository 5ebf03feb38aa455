/*
 * Compiles and links a shader pair that keeps each vertex position as given and samples a 2D
 * texture at coordinates passed through a 4x4 texture matrix, then draws a textured quad with it.
 * The constructor links the program and looks up the locations that draw uses. Construction, draw
 * and release all need a current GLES 2 context on the calling thread. draw unbinds its program
 * and texture and disables its attribute arrays at the end, and release deletes the program and
 * stores -1 in its place.
 */
package com.gl.egl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GLES 2 program that draws a texture through a texture matrix.
 */
public class TextureProgram {

	/**
	 * The constructor builds the same 2D program whatever type is passed.
	 */
	public enum ProgramType {
		TEXTURE_2D
	}

	/**
	 * Positions pass through unchanged; only the texture coordinate is multiplied by uTexMatrix,
	 * and its xy is kept, so the matrix decides which part of the texture is sampled.
	 */
	private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\n" + "attribute vec4 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n" + "void main() {\n"
			+ "    gl_Position = aPosition;\n"
			+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" + "}\n";

	private static final String FRAGMENT_SHADER_2D = "precision mediump float;\n"
			+ "varying vec2 vTextureCoord;\n" + "uniform sampler2D sTexture;\n"
			+ "void main() {\n" + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ "}\n";

	private int program;
	private final int texMatrixLoc;
	private final int positionLoc;
	private final int textureCoordLoc;

	public TextureProgram(ProgramType type) {
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
		positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
		textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
		texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
	}

	/**
	 * Draws a triangle strip of 4 vertices (x, y pairs) with matching texture coordinates.
	 */
	void draw(FloatBuffer vertices, FloatBuffer texCoords, int textureId, float[] texMatrix) {
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// One matrix, not transposed, as GLES 2 requires; the array is read as column-major.
		GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(positionLoc);
		// Two floats per vertex with an 8-byte stride, so the buffers hold tightly packed x, y
		// pairs, read from their current position.
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
		GLES20.glEnableVertexAttribArray(textureCoordLoc);
		GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
		// Four vertices drawn as a strip make two triangles, (0,1,2) and (1,2,3).
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Undoing the bindings keeps later GL code on this context from drawing with these arrays
		// or this texture.
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glDisableVertexAttribArray(textureCoordLoc);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}

	void release() {
		GLES20.glDeleteProgram(program);
		program = -1;
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// Attached shaders can be deleted at once; GL keeps them until the program itself is
		// deleted.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	private static int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}

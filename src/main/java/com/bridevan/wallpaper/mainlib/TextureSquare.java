package com.bridevan.wallpaper.mainlib;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * @brief Texture and texture coordinates buffer for a square used for drawing
 */
public class TextureSquare {

    /**
     * no color tinting
     */
    private static final int TEXTURE_COLOR_WHITE_NOTINTED = Color.WHITE;

    /**
     * the vertex data
     */
    private final float vertices[] = {
            0.0f, 0.0f, 0.0f, // V1
            0.0f, 200.0f, 0.0f, // V2
            200.0f, 0.0f, 0.0f, // V3
            200.0f, 200.0f, 0.0f // V4
    };

    /**
     * the texture buffer
     */
    private FloatBuffer textureBuffer; // buffer holding the texture coordinatess

    /**
     * the direct mode texture buffer
     */
    private FloatBuffer textureDirectBuffer = null; // buffer holding the direct mode texture coordinates

    /**
     * map texture coordinates (V1, V2, V3, V4)
     */
    private final float texture[] = {
            0.0f, 1.0f, // V1
            0.0f, 0.0f, // V2
            1.0f, 1.0f, // V3
            1.0f, 0.0f // V4
    };

    /**
     * same texture coordinates for direct mode
     */
    private final float textureDirect[] = {
            0.0f, 1.0f, // V1
            0.0f, 0.0f, // V2
            1.0f, 1.0f, // V3
            1.0f, 0.0f // V4
    };

    /**
     * The generated textures (for OpenGL)
     */
    private final int[] textures = new int[1];

    /**
     * vertical flip the texture coordinates
     */
    private boolean mVerticalFlip = false;

    /**
     * dummy texture must be drawn transparent
     */
    private boolean mIsDummy = false;

    /**
     * the vertex buffer
     */
    private final FloatBuffer vertexBuffer; // buffer holding the vertices

    /**
     * save width
     */
    private int mWidth = 0;
    /**
     * save height
     */
    private int mHeight = 0;


    /**
     * The initialization.
     */
    public TextureSquare() {
        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // GL reads the raw bytes of this direct buffer in platform order, so the buffer must use
        // native byte order rather than Java's default big-endian order.
        byteBuffer.order(ByteOrder.nativeOrder());

        // allocate a float buffer based on the byte buffer
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices); // add the coordinates to the FloatBuffer
        // The buffer is later handed to glVertexPointer, which reads from the current position, so
        // it must point back at the first float after put().
        vertexBuffer.position(0); // set the buffer to read the first coordinate

    }


    /**
     * Load the texture for the square.
     * 
     * @param   gl                  the GL object
     * @param   tex                 image to load from resource
     * @param   verticalFlip        enable vertical flip of texture coordinates
     */
    public void loadGLTexture(GL10 gl, Texture tex, boolean verticalFlip) {

        // The flag must be set before the load, because the load reads it to pick the coordinates.
        // The draw and drawDirect methods also read it to swap the vertex rows. The two-argument
        // overload keeps the previous setting.
        mVerticalFlip = verticalFlip;

        loadGLTexture(gl, tex);
    }


    /**
     * Load the texture for the square.
     *
     * @param   gl                  the GL object
     * @param   tex                 image to load from resource
     */
    public void loadGLTexture(GL10 gl, Texture tex) {

        // A null texture keeps the id, sizes and coordinates from the last successful load.
        if (tex == null) {
            StaticUtil.Log("TextureSquare: texture is NULL!");
            return;
        }

        mIsDummy = tex.isDummy;

        textures[0] = tex.id;

        // save dimensions
        mWidth = tex.useWidth;
        mHeight = tex.useHeight;


        // Only the useWidth x useHeight part of a possibly larger texture holds the image, so the
        // far edge uses a fraction instead of 1.0. For example, useHeight 200 in a 256 high
        // texture gives 0.78125.
        float  texV = ((float) tex.useHeight / (float) tex.height);
        float  texU = ((float) tex.useWidth / (float) tex.width);
        texture[4] = texU;
        texture[6] = texU;
        // Without flip, V1 and V3 take v = texV. With flip, V2 and V4 take 1 - texV (0.21875 in
        // the example above). The other two entries go back to their start values, so a load
        // with the other flip setting leaves none of its own behind.
        if (mVerticalFlip == false) {
            texture[1] = texV;
            texture[5] = texV;
            texture[3] = 0.0f;
            texture[7] = 0.0f;
        } else {
            texture[3] = 1.0f - texV;
            texture[7] = 1.0f - texV;
            texture[1] = 1.0f;
            texture[5] = 1.0f;
        }


        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        // (same as vertex buffer)
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        // allocate a float buffer based on the byte buffer
        textureBuffer = byteBuffer.asFloatBuffer();

        textureBuffer.put(texture); // add the coordinates to the FloatBuffer
        textureBuffer.position(0); // set the buffer to read the first coordinate
    }


    /**
     * draw the texture at the given position.
     */
    public void draw(GL10 gl, float rotation, float rotateYDeepRel, float x, float y, float width, float height) {
        draw(gl, rotation, rotateYDeepRel, x, y, width, height, 255, TEXTURE_COLOR_WHITE_NOTINTED);
    }


    /**
     * draw the texture at the given position.
     */
    public void draw(GL10 gl, float rotation, float rotateYDeepRel, float x, float y, float width, float height, int alpha, int addColorRGB) {


        // define the points of our shape (square)

        // V1
        vertices[0] = x;
        vertices[1] = y + height;

        // V2
        vertices[3] = x;
        vertices[4] = y;

        // V3
        vertices[6] = x + width;
        vertices[7] = y + height;

        // V4
        vertices[9] = x + width;
        vertices[10] = y;

        // The flip swaps the top and bottom rows of the quad to match the changed texture
        // coordinates from the load.
        if (mVerticalFlip == true) {

            vertices[1] = y;
            vertices[7] = y;

            vertices[4] = y + height;
            vertices[10]= y + height;
        }

        // fill buffer with new calculated vertex-data
        vertexBuffer.position(0);
        vertexBuffer.put(vertices); // add the coordinates to the
        // FloatBuffer
        vertexBuffer.position(0); // set the buffer to read the first
        // coordinate


        // select the model view matrix and bind the texture
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

        // Draw the vertices as triangle strip
        // enable the differentOpenGL features we use
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Both pointers share one vertex order: V1, V2, V3, V4. This is a strip whose triangles
        // are V1-V2-V3 and V2-V3-V4.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        // save current matrix
        gl.glPushMatrix();

        // load the identity matrix (reset the grid)
        gl.glLoadIdentity();

        // rotate the bitmap
        rotate(gl, rotation, x + width / 2.0f, y + height * rotateYDeepRel);

        // draw the square with
        // V1, V2, V3 and V2, V3, V4
        // as triangle (GL_TRIANGLE_STRIP):
        // 0,1,2,3
        // G_CCW (counter clock wise), GL_CW (clock wise)

        // handle "dummy" texture: hide it (but don't touch the interface implementation)
        if (mIsDummy == true) {
            // The caller's alpha is replaced, so a dummy texture is always drawn with zero alpha.
            alpha = 0;
        }

        // set colour
        gl.glColor4f((float)Color.red(addColorRGB) / 255.0f, (float)Color.green(addColorRGB) / 255.0f, (float)Color.blue(addColorRGB) / 255.0f, (float)alpha / 255.0f);

        // With 12 vertex floats at 3 per vertex, this draws 4 vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length
                / 3);

        // restore old matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // The pop undoes the earlier push, so the identity load and rotation do not leak to later
        // drawing.
        gl.glPopMatrix();

        // The color is reset to opaque white so later GL drawing is not tinted or faded by this
        // call.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // disable the OpenGL features we used
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * Draw at fixed position with optional scaling
     */
    public void drawFix(GL10 gl, float x, float y, float rotation, float rotateXFix, float rotateYFix, float scale, int alpha, int addColorRGB) {

        // define the points of our shape (with scaled values)

        // V1
        vertices[0] = 0.0f;
        // The quad sits at the origin and is sized by the loaded useWidth/useHeight. Its position
        // comes only from the matrix below, and the z values are rewritten because the other draws
        // leave them at 0.
        vertices[1] = mHeight;
        vertices[2] = 0.0f;

        // V2
        vertices[3] = 0.0f;
        vertices[4] = 0.0f;
        vertices[5] = 0.0f;

        // V3
        vertices[6] = mWidth;
        vertices[7] = mHeight;
        vertices[8] = 0.0f;

        // V4
        vertices[9] = mWidth;
        vertices[10] = 0.0f;
        vertices[11] = 0.0f;


        // fill buffer with new calculated vertexdata
        vertexBuffer.position(0);
        vertexBuffer.put(vertices); // add the coordinates to the
        // FloatBuffer
        vertexBuffer.position(0); // set the buffer to read the first
        // coordinate


        // select the model view matrix and bind the texture
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

        // Draw the vertices as triangle strip
        // enable the differentOpenGL features we use
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        // save current matrix
        gl.glPushMatrix();

        // rotate the bitmap
        rotate(gl, rotation, rotateXFix, rotateYFix);

        // translate
        gl.glTranslatef(x, y, 0);

        // scale
        if (scale != 1.0f) {
            // No identity matrix is loaded, so these transforms stack on the caller's modelview.
            // They act on vertices in reverse call order: scale about the origin, then move to (x,
            // y), then rotate about the fixed pivot.
            gl.glScalef(scale, scale, 1.0f);
        }

        // draw the square with
        // V1, V2, V3 and V2, V3, V4
        // as triangle (GL_TRIANGLE_STRIP):
        // 0,1,2,3
        // G_CCW (counter clock wise), GL_CW (clock wise)

        // handle "dummy" texture: hide it (but don't touch the interface implementation)
        if (mIsDummy == true) {
            alpha = 0;
        }

        // set colour
        gl.glColor4f((float)Color.red(addColorRGB) / 255.0f, (float)Color.green(addColorRGB) / 255.0f, (float)Color.blue(addColorRGB) / 255.0f, (float)alpha / 255.0f);

        // draw
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);


        // restore old matrix
        gl.glPopMatrix();

        // The colour is reset to opaque white, as draw and drawDirect do.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);


        // disable the OpenGL features we used
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * rotation around the center point
     */
    protected void rotate(GL10 gl, float rotation, float rotateXFix, float rotateYFix) {
        // Rotating at 0 degrees is skipped. Otherwise the point is moved to the origin, rotated
        // about z, and moved back. For example, 90 degrees around (100, 50) maps (150, 50) to
        // (100, 100).
        if (rotation != 0.0f) {
            gl.glTranslatef(rotateXFix, rotateYFix, 0.0f);
            gl.glRotatef(rotation, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef((-rotateXFix), (-rotateYFix), 0.0f);
        }
    }


    /**
     * draw the texture at the given position.
     * use the full texture as vertex coordinates
     */
    public void drawDirect(GL10 gl, float x, float y, float useWidthRotate, float useHeightRotate, int alpha, int addColorRGB, float rotation, float magnifyFactor) {

        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        if (textureDirectBuffer == null) {
            // This buffer is built once on first use. It always spans 0..1, so the whole texture
            // is shown, including any area beyond useWidth/useHeight.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(textureDirect.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());

            // allocate a float buffer based on the byte buffer
            textureDirectBuffer = byteBuffer.asFloatBuffer();

            textureDirectBuffer.put(textureDirect); // add the coordinates to the FloatBuffer
        }
        // The position is reset on every call because GL reads from the current position.
        textureDirectBuffer.position(0);  // set the buffer to read the first coordinate

        // V1
        vertices[0] = x;
        // The size comes from the loaded dimensions times magnifyFactor. For example, mWidth 100
        // with factor 2.0 gives a 200 wide quad.
        vertices[1] = y + mHeight * magnifyFactor;

        // V2
        vertices[3] = x;
        vertices[4] = y;

        // V3
        vertices[6] = x + mWidth * magnifyFactor;
        vertices[7] = y + mHeight * magnifyFactor;

        // V4
        vertices[9] = x + mWidth * magnifyFactor;
        vertices[10] = y;

        if (mVerticalFlip == true) {

            vertices[1] = y;
            vertices[7] = y;

            vertices[4] = y + mHeight * magnifyFactor;
            vertices[10]= y + mHeight * magnifyFactor;
        }

        // fill buffer with new calculated vertexdata
        vertexBuffer.position(0);
        vertexBuffer.put(vertices); // add the coordinates to the
        // FloatBuffer
        vertexBuffer.position(0); // set the buffer to read the first
        // coordinate


        // select the model view matrix and bind the texture
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

        // Draw the vertices as triangle strip
        // enable the different openGL features we use
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureDirectBuffer);

        // save current matrix
        gl.glPushMatrix();

        // load the identity matrix (reset the grid)
        gl.glLoadIdentity();

        // rotate the bitmap
        rotate(gl, rotation, x + useWidthRotate / 2.0f, y + useHeightRotate / 2.0f);

        // draw the square with
        // V1, V2, V3 and V2, V3, V4
        // as triangle (GL_TRIANGLE_STRIP):
        // 0,1,2,3
        // G_CCW (counter clock wise), GL_CW (clock wise)

        // handle "dummy" texture: hide it (but don't touch the interface implementation)
        if (mIsDummy == true) {
            alpha = 0;
        }

        // set colour
        gl.glColor4f((float)Color.red(addColorRGB) / 255.0f, (float) Color.green(addColorRGB) / 255.0f, (float)Color.blue(addColorRGB) / 255.0f, (float)alpha / 255.0f);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

        // restore old matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // disable the openGL features we used
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * @return      texture width
     */
    public int getWidth() {
        // This returns the used width from the last successful load, or 0 before any load.
        return mWidth;
    }


    /**
     * @return      texture height
     */
    public int getHeight() {
        return mHeight;
    }
}

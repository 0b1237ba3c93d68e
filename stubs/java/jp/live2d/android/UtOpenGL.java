// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
package jp.live2d.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class UtOpenGL {
    /** Decodes the image and binds it to a new texture name taken from the GL. */
    public static int loadTexture(GL10 gl, InputStream in, boolean mipmap) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        bitmap.recycle();
        return names[0];
    }
}

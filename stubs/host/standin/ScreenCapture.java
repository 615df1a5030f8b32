package standin;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the system compositor under Robolectric: an image taken from an ImageReader (its
 * shadow gives images without pixels) holds one RGBA plane of the screen's colour.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ScreenCapture extends ShadowImageReader.ShadowSurfaceImage {
    private static final int SCREEN_COLOR = 0xff2050a0;

    @RealObject Image realImage;

    @Implementation
    protected synchronized Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        // numPlanes, hardwareBufferFormat and usage are ignored, so there is always one RGBA plane
        // with row stride width*4 and pixel stride 4, filled with one colour. Android instead
        // builds the planes that the image's format needs, from the pixels actually drawn.
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        int color = SCREEN_COLOR;
        byte[] rgba = {(byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >>> 24)};
        for (int i = 0; i < width * height; i++) pixels.put(rgba);
        pixels.rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object plane = ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(realImage.getClass(), realImage), ClassParameter.from(int.class, width * 4),
                ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, pixels));
        Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
        java.lang.reflect.Array.set(planes, 0, plane);
        return planes;
    }
}

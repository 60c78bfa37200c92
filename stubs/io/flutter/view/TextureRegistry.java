// Stands in for the Flutter engine, which no registry serves: the textures the screens draw.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        long id();

        SurfaceTexture surfaceTexture();

        void release();
    }

    interface SurfaceProducer {
        long id();

        Surface getSurface();

        int getWidth();

        int getHeight();

        void setCallback(Callback callback);

        void scheduleFrame();

        void setSize(int width, int height);

        void release();

        interface Callback {
        }
    }
}

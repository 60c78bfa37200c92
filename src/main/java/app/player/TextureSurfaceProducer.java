/*
 * Adapts a Flutter texture entry to the SurfaceProducer interface. One Surface wraps the entry's
 * SurfaceTexture for the object's whole life, and setSize pushes new dimensions into the texture's
 * default buffer size. release frees the surface and the entry exactly once.
 */
package app.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

public final class TextureSurfaceProducer implements TextureRegistry.SurfaceProducer {
    public final TextureRegistry.SurfaceTextureEntry entry;
    public final Surface surface;
    public int width = 1;
    public int height = 1;
    public boolean released;

    public TextureSurfaceProducer(TextureRegistry.SurfaceTextureEntry entry) {
        this.entry = entry;
        SurfaceTexture texture = entry.surfaceTexture();
        // Gives the texture a valid 1x1 buffer before the Surface is created and before any
        // setSize call.
        texture.setDefaultBufferSize(width, height);
        this.surface = new Surface(texture);
    }

    @Override
    public long id() {
        return entry.id();
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setCallback(Callback callback) {
        // Sans effet.
    }

    @Override
    public void scheduleFrame() {
        // Sans effet.
    }

    @Override
    public void setSize(int width, int height) {
        // Ignores calls after release, when the entry is gone, and non-positive sizes, so
        // setSize(0, 720) keeps the previous dimensions.
        if (released || width <= 0 || height <= 0) {
            return;
        }
        this.width = width;
        this.height = height;
        entry.surfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        // The flag is set first, so a repeated call returns early even if an earlier surface
        // release threw.
        released = true;
        try {
            surface.release();
        } finally {
            // Runs even if releasing the Surface fails, so the Flutter texture entry is not left
            // allocated.
            entry.release();
        }
    }
}

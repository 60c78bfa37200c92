// Stands in for the Flutter engine, which no registry serves: its messenger and its texture
// registry, whose entries each wrap a new SurfaceTexture with ids counting up.
package io.flutter.embedding.engine;

import android.graphics.SurfaceTexture;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private long nextTextureId = 1;

    private final TextureRegistry renderer = () -> {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(false);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    };

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }
}

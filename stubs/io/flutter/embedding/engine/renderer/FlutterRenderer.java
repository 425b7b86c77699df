// Stands in for Flutter's Android embedding (FlutterRenderer), which no registry here serves.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;

/** Hands out SurfaceTextures with ids counting up from 0; nothing draws them. */
public final class FlutterRenderer implements TextureRegistry {
  private long nextTextureId = 0;

  @Override
  public SurfaceTextureEntry createSurfaceTexture() {
    final long id = nextTextureId++;
    final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    return new SurfaceTextureEntry() {
      @Override
      public SurfaceTexture surfaceTexture() {
        return surfaceTexture;
      }

      @Override
      public long id() {
        return id;
      }

      @Override
      public void release() {
        surfaceTexture.release();
      }
    };
  }
}

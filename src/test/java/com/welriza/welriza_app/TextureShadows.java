package com.welriza.welriza_app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPixelCopy;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * The host's compositor for a texture, which Robolectric's legacy graphics lack: a Surface made from a
 * SurfaceTexture draws into a buffer of the texture's default size, unlockCanvasAndPost posts it, and PixelCopy
 * from that Surface scales the last posted buffer into the bitmap (none posted: no data). Registered for all
 * tests in robolectric.properties.
 */
public final class TextureShadows {
  @Implements(SurfaceTexture.class)
  public static class Texture extends ShadowSurfaceTexture {
    int width = 1;
    int height = 1;

    @Implementation
    protected void setDefaultBufferSize(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  @Implements(Surface.class)
  public static class TextureSurface extends ShadowSurface {
    Bitmap buffer;
    Bitmap posted;

    @Implementation
    @Override
    protected Canvas lockCanvas(Rect dirty) {
      Canvas canvas = super.lockCanvas(dirty);
      if (getSurfaceTexture() == null) {
        return canvas;
      }
      Texture texture = Shadow.extract(getSurfaceTexture());
      buffer = Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888);
      return new Canvas(buffer);
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
      super.unlockCanvasAndPost(canvas);
      posted = buffer;
    }
  }

  @Implements(PixelCopy.class)
  public static class Copy extends ShadowPixelCopy {
    @Implementation
    protected static void request(Surface source, Rect sourceRect, Bitmap dest,
        PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
      Bitmap posted = ((TextureSurface) Shadow.extract(source)).posted;
      if (posted != null) {
        new Canvas(dest).drawBitmap(Bitmap.createScaledBitmap(posted, dest.getWidth(), dest.getHeight(), true), 0f, 0f, null);
      }
      handler.post(() -> listener.onPixelCopyFinished(posted != null ? PixelCopy.SUCCESS : PixelCopy.ERROR_SOURCE_NO_DATA));
    }
  }
}

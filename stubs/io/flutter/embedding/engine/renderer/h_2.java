// Stand-in for Flutter's TextureRegistry.SurfaceTextureEntry (R8 name renderer.h_2): a = texture id, b = its producer.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class h_2 {
    public final long a;
    public final Producer b = new Producer();
    private final k_2 owner;

    h_2(k_2 owner, long id) {
        this.owner = owner;
        this.a = id;
    }

    public void release() {
        b.release();
        owner.released(this);
    }

    public static final class Producer {
        private SurfaceTexture texture;
        private boolean released;

        /** Made on first use; null once released. */
        public synchronized SurfaceTexture surfaceTexture() {
            if (texture == null && !released) {
                texture = new SurfaceTexture(false);
            }
            return texture;
        }

        synchronized void release() {
            released = true;
            if (texture != null) {
                texture.release();
                texture = null;
            }
        }
    }
}

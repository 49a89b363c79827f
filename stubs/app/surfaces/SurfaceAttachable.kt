// Stand-in for Flutter RenderSurface (R8-renamed); compile-only.
package app.surfaces

import io.flutter.embedding.engine.renderer.k_2

interface SurfaceAttachable {
    fun setRenderer(renderer: k_2)
    fun startRendering()
    fun stopRendering()
}

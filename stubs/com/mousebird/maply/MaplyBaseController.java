// Stand-in for WhirlyGlobe-Maply's MaplyBaseController: not the real renderer; keeps layers, objects and shaders, runs active objects on the main thread, fetches the tiles its layers show (TileLoader), draws nothing.
package com.mousebird.maply;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaplyBaseController {
  public enum ThreadMode { ThreadCurrent, ThreadAny }

  public static class TextureSettings {}

  final Activity activity;
  final FrameLayout contentView;
  final Handler main = new Handler(Looper.getMainLooper());
  final LayerThread layerThread = new LayerThread();
  final List<Object> layers = new ArrayList<>();
  final List<ComponentObject> objects = new ArrayList<>();
  final Map<String, Shader> shaders = new HashMap<>();
  final List<ActiveObject> activeObjects = new ArrayList<>();
  boolean running = true;

  MaplyBaseController(Activity activity) {
    this.activity = activity;
    contentView = new FrameLayout(activity);
  }

  public Activity getActivity() { return activity; }

  public View getContentView() { return contentView; }

  public LayerThread getLayerThread() { return layerThread; }

  public boolean rendererIsAttached() { return running; }

  /**
   * Runs on the next main-loop turn rather than after a rendering surface exists, as in the
   * library, and is dropped once shut down.
   */
  public void addPostSurfaceRunnable(Runnable r) { main.post(() -> { if (running) r.run(); }); }

  public void addLayer(Object layer) {
    if (layer != null && !layers.contains(layer)) layers.add(layer);
    TileLoader.load(this, layer);
  }

  public void removeLayer(Object layer) { layers.remove(layer); }

  public void addShaderProgram(Shader shader, String name) { shaders.put(name, shader); }

  public MaplyTexture addTexture(Bitmap image, TextureSettings settings, ThreadMode mode) { return new MaplyTexture(image); }

  public void removeTexture(MaplyTexture texture, ThreadMode mode) { texture.image = null; }

  ComponentObject add(Object contents) {
    ComponentObject o = new ComponentObject(contents);
    objects.add(o);
    return o;
  }

  /**
   * ThreadMode is ignored here and below; each change happens at once on the calling thread,
   * whereas the library may defer ThreadAny work.
   */
  public ComponentObject addScreenMarker(ScreenMarker marker, MarkerInfo info, ThreadMode mode) { return add(marker); }

  public ComponentObject addScreenLabels(List<ScreenLabel> labels, LabelInfo info, ThreadMode mode) { return add(labels); }

  public ComponentObject addStickers(List<Sticker> stickers, StickerInfo info, ThreadMode mode) { return add(stickers); }

  public void changeSticker(ComponentObject obj, StickerInfo info, ThreadMode mode) { if (obj != null) obj.info = info; }

  public void enableObject(ComponentObject obj, ThreadMode mode) { if (obj != null) obj.enabled = true; }

  public void disableObject(ComponentObject obj, ThreadMode mode) { if (obj != null) obj.enabled = false; }

  public void removeObject(ComponentObject obj, ThreadMode mode) { objects.remove(obj); }

  public void addActiveObject(ActiveObject obj) {
    activeObjects.add(obj);
    if (activeObjects.size() == 1) main.post(this::tick);
  }

  private void tick() {
    if (!running || activeObjects.isEmpty()) return;
    for (ActiveObject o : new ArrayList<>(activeObjects)) if (o.hasChanges()) o.activeUpdate();
    // Polls about every 33 ms in place of once per rendered frame.
    main.postDelayed(this::tick, 33);
  }

  public void shutdown() {
    running = false;
    layers.clear();
    objects.clear();
    activeObjects.clear();
    layerThread.shutdown();
  }
}

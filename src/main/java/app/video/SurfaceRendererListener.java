package app.video;

/** Told when a video renderer has drawn or changed. */
public interface SurfaceRendererListener {
    void onRendererUpdated();
}

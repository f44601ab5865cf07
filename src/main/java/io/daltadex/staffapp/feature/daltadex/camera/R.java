package io.daltadex.staffapp.feature.daltadex.camera;

public final class R {
    private R() {}
}

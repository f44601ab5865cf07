package io.daltadex.staffapp.feature.daltadex.config;

public final class R {
    private R() {}
}

package io.daltadex.staffapp.feature.daltadex.search.core;

public final class R {
    private R() {}
}

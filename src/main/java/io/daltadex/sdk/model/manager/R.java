package io.daltadex.sdk.model.manager;

public final class R {
    private R() {}
}

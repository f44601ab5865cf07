package io.daltadex.sdk.license;

public final class R {
    private R() {}
}

package io.daltadex.sdk.runtime.litert;

public final class R {
    private R() {}
}

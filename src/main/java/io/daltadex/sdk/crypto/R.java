package io.daltadex.sdk.crypto;

public final class R {
    private R() {}
}

package io.daltadex.sdk.recognizer.api;

public final class R {
    private R() {}
}

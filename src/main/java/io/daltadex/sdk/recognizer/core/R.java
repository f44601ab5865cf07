package io.daltadex.sdk.recognizer.core;

public final class R {
    private R() {}
}

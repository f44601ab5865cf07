package io.daltadex.sdk.recognizer.fake;

public final class R {
    private R() {}
}

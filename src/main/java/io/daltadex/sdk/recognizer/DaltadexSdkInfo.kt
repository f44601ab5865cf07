/*
 * Exposes the SDK version string as a compile-time constant.
 */
package io.daltadex.sdk.recognizer

public object DaltadexSdkInfo {
    public const val VERSION: String = "0.0.1-SNAPSHOT"
}

/*
 * Four text rotations in quarter-turn steps, beginning with upright.
 */
package io.daltadex.sdk.recognizer

public enum class TextOrientation {
    UPRIGHT,
    ROTATED_90,
    ROTATED_180,
    ROTATED_270,
}

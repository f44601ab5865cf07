/*
 * Declares an empty marker type that ImageFrame holds as its pixel buffer.
 */
package io.daltadex.sdk.recognizer

interface FrameBuffer

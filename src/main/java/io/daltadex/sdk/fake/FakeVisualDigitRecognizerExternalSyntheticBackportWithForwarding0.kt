package io.daltadex.sdk.fake

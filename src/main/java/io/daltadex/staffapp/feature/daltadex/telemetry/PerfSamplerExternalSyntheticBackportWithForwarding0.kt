package io.daltadex.staffapp.feature.daltadex.telemetry

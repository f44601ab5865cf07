/*
 * Exception that carries a rejected sync result; its message joins the failure and the message
 * text.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.config.SyncResult

class ModelRejectedException(val result: SyncResult.Rejected) :
    Exception("${result.failure}: ${result.message}")

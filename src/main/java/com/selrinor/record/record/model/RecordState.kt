package com.selrinor.record.record.model

enum class RecordState { RECORD, PAUSE, STOP }

enum class StopReason { STOP, ROUTE_CHANGE, ERROR }

/** How a recording ended: [path] is null when its file was deleted, [error] set when it failed. */
data class RecordStop(val reason: StopReason, val path: String?, val error: String?)

package com.zalberio.bunkyo.cast

enum class CastSessionState(val rawValue: Int) {
    NONE(0),
    STARTED(1),
    RESUMED(2),
    SUSPENDED(3),
    ENDED(4),
}

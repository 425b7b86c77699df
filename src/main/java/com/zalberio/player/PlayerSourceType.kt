package com.zalberio.player

enum class PlayerSourceType {
    ASSET,
    NETWORK,
    FILE,
}

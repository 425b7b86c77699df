package com.zalberio.bunkyo.cast

import io.flutter.plugin.common.BinaryMessenger

/**
 * Holds the messenger the cast message channels are registered on.
 */
class CastMessageChannel(val messenger: BinaryMessenger)

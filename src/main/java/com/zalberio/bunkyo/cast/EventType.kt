/*
 * Represents one event-stream item: a success map, a failure with code and details, or end of
 * stream.
 */
package com.zalberio.bunkyo.cast

import java.util.HashMap

sealed class EventType {
  data class Success(
    val event: HashMap<String, Any?>
  ) : EventType()

  data class Failure(
    val code: String?,
    val message: String?,
    val details: Any?
  ) : EventType()

  object EndOfStream : EventType()
}

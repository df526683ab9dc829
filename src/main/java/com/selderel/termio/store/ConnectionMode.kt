/*
 * Parses stored raw strings into modes by exact match; null, unknown or differently cased values
 * give AUTO.
 */
package com.selderel.termio.store

/**
 * 用户级连接方式偏好。AUTO 是默认，未知值也回落到 AUTO。
 */
enum class ConnectionMode(val raw: String) {
  AUTO("auto"),
  CLOUDFLARE("cloudflare"),
  DIRECT("direct");

  companion object {
    fun from(raw: String?): ConnectionMode = entries.firstOrNull { it.raw == raw } ?: AUTO
  }
}

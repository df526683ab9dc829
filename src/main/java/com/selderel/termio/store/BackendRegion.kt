package com.selderel.termio.store

/**
 * 后端区域 — 不同区域使用不同的 relay。
 */
enum class BackendRegion {
  GLOBAL,
  CHINA,
  ;

  /** 该 region 下 relay 的 base URL。*/
  val relayBaseUrl: String
    get() = when (this) {
      // No else branch, so adding a region won't compile until it is given a relay URL.
      GLOBAL -> "https://relay-global.example"
      CHINA -> "https://relay-cn.example"
    }

}

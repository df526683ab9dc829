/*
 * Serializable per-project routing settings: main agent, per-agent configs, update time and an
 * optional capability-fit flag. Legacy alias keys can be folded into "agy", and defaults are built
 * from a catalog's agent list.
 */
package com.selderel.termio.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class RoutingConfig(
  @EncodeDefault val project: String = globalProject,
  @EncodeDefault val main: String = "claude",
  @EncodeDefault val agents: Map<String, RoutingAgentConfig> = emptyMap(),
  @EncodeDefault val updatedAt: Double = 0.0,
  /**
   * 能力×决策点适配开关；null = 字段缺省。
   */
  val capabilityFitEnabled: Boolean? = null,
) {
  /** 把历史遗留 "gemini" / "antigravity" 别名合并成当前法定键 "agy"（幂等）。 */
  fun consolidatingLegacyGemini(): RoutingConfig {
    val legacy = listOf("gemini", "antigravity")
    // Returns this same instance when neither an agent key nor main uses a legacy name.
    if (!agents.keys.any { it in legacy } && main !in legacy) return this
    val merged = agents.toMutableMap()
    for (k in legacy) {
      val cfg = merged.remove(k) ?: continue
      // An existing "agy" entry wins; otherwise "gemini" beats "antigravity" because it is
      // processed first, e.g. {gemini:A, antigravity:B} becomes {agy:A}.
      if ("agy" !in merged) merged["agy"] = cfg
    }
    return copy(
      main = if (main in legacy) "agy" else main,
      agents = merged,
    )
  }

  companion object {
    const val globalProject = "*"

    fun defaults(project: String, catalog: RoutingCatalog = RoutingCatalog.fallback): RoutingConfig {
      // For duplicate kinds, associate keeps the last agent's settings.
      val byKind = catalog.agents.associate { agent ->
        agent.kind to RoutingAgentConfig(
          weight = agent.defaultWeight,
          maxDifficulty = agent.defaultMaxDifficulty,
          enabled = agent.defaultEnabled,
        )
      }
      return RoutingConfig(project = project, agents = byKind)
    }
  }
}

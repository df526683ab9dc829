package com.selderel.termio.ui.inbox

/**
 * Default per-item function of `items`: returns null for every item.
 */
public class DefaultItemKey : Function1<Any?, Void?> {
  override operator fun invoke(item: Any?): Nothing? = null

  public companion object {
    /**
     * The class holds no state, so one shared INSTANCE serves every caller.
     */
    @JvmField
    public val INSTANCE: DefaultItemKey = DefaultItemKey()
  }
}

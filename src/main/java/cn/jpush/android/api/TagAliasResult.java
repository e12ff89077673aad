package cn.jpush.android.api;

import java.util.Set;

/** A pending tag/alias request and whom to tell its result. */
public class TagAliasResult {
  public TagAliasCallback callback;
  public String alias;
  public Set<String> tags;

  public TagAliasResult(TagAliasCallback callback, String alias, Set<String> tags) {
    this.callback = callback;
    this.alias = alias;
    this.tags = tags;
  }
}

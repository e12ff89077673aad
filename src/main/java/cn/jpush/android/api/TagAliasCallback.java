package cn.jpush.android.api;

import java.util.Set;

/** Told the result of a tag/alias request. */
public interface TagAliasCallback {
  void gotResult(int code, String alias, Set<String> tags);
}

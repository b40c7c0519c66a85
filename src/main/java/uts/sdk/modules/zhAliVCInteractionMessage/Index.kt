package uts.sdk.modules.zhAliVCInteractionMessage

import com.google.gson.Gson

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

/**
 * Serializes SDK objects for the listeners and callbacks of this module.
 */
var gson:Gson = Gson()
val TAG = "[zh-alivcIm]"

//将 UTSJSONObject 中非空的值复制到 Map 中

fun setValueMap(obj: UTSJSONObject?): Map<String, Any> {
  var map = Map<String, Any>();
  if (obj != null) {
    val keys = UTSJSONObject.keys(obj);
    for (key in keys) {
      // Null values are skipped, so the !! below never throws; a null obj yields an empty map.
      if (obj.get(key) != null) {
        val value = obj.get(key);
        map.set(key, value!!)
      }
    }
  }
  return map
}

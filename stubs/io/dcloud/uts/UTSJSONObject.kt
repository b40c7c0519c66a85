// Stand-in for the app runtime's script object model (io.dcloud.uts): the JSON object, arrays,
// Map and JSON that the host hands to plug-ins. Only the members the project calls.
package io.dcloud.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/** Marks a property that the runtime's JSON mapping never leaves null. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** Base of the plug-ins' typed option and result objects. */
open class UTSObject

/** A script object: string keys in insertion order. */
open class UTSJSONObject() : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    open operator fun get(key: String): Any? = values[key]
    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    /** A plain map of the values, nested objects turned into maps too. */
    fun toMap(): kotlin.collections.Map<String, Any?> =
        values.mapValuesTo(LinkedHashMap()) { (_, v) -> if (v is UTSJSONObject) v.toMap() else v }

    fun toJSONObject(): JSONObject = JSON.toFastjson(this) as JSONObject

    override fun toString(): String = JSON.stringify(this)

    companion object {
        fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray(obj.values.keys)
    }
}

/** A script array. */
open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    pairs.forEach { obj[it.first] = it.second }
    return obj
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.toList())

/** A script Map: keys in insertion order. */
open class Map<K, V>() {
    private val entries = LinkedHashMap<K, V>()

    constructor(pairs: List<List<Any?>>) : this() {
        @Suppress("UNCHECKED_CAST")
        pairs.forEach { entries[it[0] as K] = it[1] as V }
    }

    operator fun get(key: K): V? = entries[key]
    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }
    fun forEach(callback: (value: V, key: K) -> Unit) {
        entries.toList().forEach { callback(it.second, it.first) }
    }
    override fun toString(): String = entries.toString()
}

object JSON {
    /** Parses script JSON into UTSJSONObject, UTSArray, String, Number, Boolean or null. */
    @JvmName("parseAny")
    fun parse(text: String): Any? = fromFastjson(com.alibaba.fastjson.JSON.parse(text))

    /** Parses into T: a UTSJSONObject, or a typed object mapped by its properties. */
    inline fun <reified T> parse(text: String): T? = parseAs(text, T::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <T> parseAs(text: String, type: Class<T>): T? {
        val value = parse(text)
        if (value == null || type.isInstance(value)) return value as T?
        return com.google.gson.Gson().fromJson(text, type)
    }

    fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(toFastjson(value))

    internal fun toFastjson(value: Any?): Any? = when (value) {
        is UTSJSONObject -> JSONObject(LinkedHashMap<String, Any?>().also { m ->
            UTSJSONObject.keys(value).forEach { m[it] = toFastjson(value[it]) }
        })
        is Collection<*> -> JSONArray(value.map { toFastjson(it) })
        is kotlin.collections.Map<*, *> -> JSONObject(LinkedHashMap<String, Any?>().also { m ->
            value.forEach { (k, v) -> m[k.toString()] = toFastjson(v) }
        })
        else -> value
    }

    private fun fromFastjson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { o -> value.forEach { (k, v) -> o[k] = fromFastjson(v) } }
        is JSONArray -> UTSArray(value.map { fromFastjson(it) })
        is java.math.BigDecimal -> value.toDouble()
        else -> value
    }
}

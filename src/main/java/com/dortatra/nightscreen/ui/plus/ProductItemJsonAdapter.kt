/*
 * Converts ProductItem to and from a JSON object with the keys id, isActive and isSubscription.
 * Reading matches each key against a prebuilt options table, stores the decoded value and clears
 * one bit of a mask for each key seen. When all three keys arrive, the constructor is called
 * directly; otherwise a reflectively found constructor receives the mask. Writing always emits the
 * three keys in fixed order, and the looked-up constructor is cached in a field shared by all
 * calls.
 */
package com.dortatra.nightscreen.ui.plus

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProductItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ProductItem>() {
  /**
   * Index order here must match the when branches in fromJson: 0 is id, 1 is isActive, 2 is
   * isSubscription.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "isActive",
      "isSubscription")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * One Boolean adapter serves both isActive and isSubscription.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isActive")

  /**
   * Volatile so a constructor found on one thread is seen by others; threads that race here just
   * repeat the lookup.
   */
  @Volatile
  private var cachedConstructor: Constructor<ProductItem>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ProductItem").append(')')
    }

  override fun fromJson(reader: JsonReader): ProductItem {
    var id: String? = null
    var isActive: Boolean? = false
    var isSubscription: Boolean? = false
    // Starts with every bit set; bits 0, 1 and 2 are cleared when id, isActive and isSubscription
    // are read, so any bit still set marks a missing key.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "isActive", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          isSubscription = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "isSubscription", "isSubscription", reader)
          mask = mask and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: input with only id leaves mask 0xfffffffe, so the reflective branch runs with bits
    // 1 and 2 still set.
    if (mask == 0xfffffff8.toInt()) {
      // All parameters with defaults are provided, so we don't need reflection at all
      return ProductItem(
        id = id!!,
        isActive = isActive!!,
        isSubscription = isSubscription!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily looked up).
      @Suppress("UNCHECKED_CAST")
      val localConstructor = cachedConstructor
      val constructor = localConstructor ?: ProductItem::class.java.getDeclaredConstructor(
          String::class.java,
          Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { cachedConstructor = it }
      // The trailing null fills the marker parameter of the looked-up constructor.
      return constructor.newInstance(
          id,
          isActive,
          isSubscription,
          mask,
          null
          )
    }
  }

  override fun toJson(writer: JsonWriter, value: ProductItem?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("isActive")
    booleanAdapter.toJson(writer, value.isActive)
    writer.name("isSubscription")
    booleanAdapter.toJson(writer, value.isSubscription)
    writer.endObject()
  }
}

/*
 * Wraps a mutable list of page items together with a cursor and an end-reached flag, and converts
 * that bundle to and from JSON. Reads and removals go straight to the wrapped list through
 * delegation, while every add overload is blocked once the flag is set. The companion writes the
 * three values as a Triple and reads them back as a Triple in the same order, so the cursor, flag
 * and items must keep that order for a round trip to work.
 */
package com.zendavel.cloud

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.type.TypeFactory
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudSpace
import com.lanmetro.common.library.util.QCL_JacksonUtil

/**
 * 自定義的 List，確保 cursor 存在
 */
class CloudLayer<T>(
	val cursor: String = "",
	val isEndReached: Boolean = false,
	val data: MutableList<T> = mutableListOf(),
) : MutableList<T> by data {

	/**
	 * Once isEndReached is true the item is dropped and false is returned, so the caller can tell
	 * the list stayed unchanged; the flag is a val, so a layer built as ended never accepts new
	 * items.
	 */
	override fun add(element: T): Boolean {
		if (isEndReached) {
			return false
		}
		return data.add(element)
	}

	/**
	 * This overload has no return value, so on an ended layer the insert is skipped silently.
	 */
	override fun add(index: Int, element: T) {
		if (isEndReached) {
			return
		}
		data.add(index, element)
	}

	override fun addAll(elements: Collection<T>): Boolean {
		if (isEndReached) {
			return false
		}
		return data.addAll(elements)
	}

	override fun addAll(index: Int, elements: Collection<T>): Boolean {
		if (isEndReached) {
			return false
		}
		return data.addAll(index, elements)
	}

	override fun toString(): String {
		return data.toString()
	}

	companion object {
		@Throws(JsonProcessingException::class)
		fun <T> toJsonString(data: CloudLayer<T>): String {
			val cacheStr = Triple(data.cursor, data.isEndReached, data.data)
			return QCL_JacksonUtil.jsonMapper.writeValueAsString(cacheStr)
		}

		@Throws(JsonProcessingException::class)
		fun toCloudObjectLayer(stringData: String): CloudLayer<CloudObject> {
			val result: Triple<String, Boolean, MutableList<CloudObject>> =
				QCL_JacksonUtil.jsonMapper.readValue(
					stringData,
					object : TypeReference<Triple<String, Boolean, MutableList<CloudObject>>>() {},
				)
			return CloudLayer(
				cursor = result.first,
				isEndReached = result.second,
				data = result.third,
			)
		}

		@Throws(JsonProcessingException::class)
		fun toCloudSpaceLayer(stringData: String): CloudLayer<CloudSpace> {
			val result: Triple<String, Boolean, MutableList<CloudSpace>> =
				QCL_JacksonUtil.jsonMapper.readValue(
					stringData,
					object : TypeReference<Triple<String, Boolean, MutableList<CloudSpace>>>() {},
				)
			return CloudLayer(
				cursor = result.first,
				isEndReached = result.second,
				data = result.third,
			)
		}

		@Throws(JsonProcessingException::class)
		inline fun <reified T> toData(stringData: String): CloudLayer<T> {
			TypeFactory.defaultInstance()
			val layer: Triple<String, Boolean, MutableList<T>> =
				QCL_JacksonUtil.jsonMapper.readValue(stringData, object : TypeReference<Triple<String, Boolean, MutableList<T>>>() {})
			return CloudLayer(cursor = layer.first, isEndReached = layer.second, data = layer.third)
		}

	}
}

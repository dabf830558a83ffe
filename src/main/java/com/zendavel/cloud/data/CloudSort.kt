/*
 * Models a list sort key plus an ascending flag, and converts it to and from a preference string
 * in which a "-" prefix marks descending order. parseReferenceStr and toPreferenceStr are inverses
 * for every subclass except ParentId, which is always ascending and is stored without a prefix.
 * Unknown or null preference values fall back to Name. toCgiArgument reuses the preference string,
 * but only for the three space sorts.
 */
package com.zendavel.cloud.data

/**
 * isAsc is an open var that each data subclass overrides, so a sort object's direction can be
 * flipped in place; ParentId keeps the constructor's fixed true.
 */
sealed class CloudSort private constructor(open var isAsc: Boolean) {

    object ParentId : CloudSort(true)
    data class Name(override var isAsc: Boolean = true) : CloudSort(isAsc)

    data class Kind(override var isAsc: Boolean = true) : CloudSort(isAsc)

    // cloud-service
    data class Status(override var isAsc: Boolean = true) : CloudSort(isAsc)

    data class CreateAt(override var isAsc: Boolean = true) : CloudSort(isAsc)

    data class ClientModifiedTime(override var isAsc: Boolean = true) : CloudSort(isAsc)

    // cloud-space
    data class SpaceName(override var isAsc: Boolean = true) : CloudSort(isAsc)

    data class Region(override var isAsc: Boolean = true) : CloudSort(isAsc)

    data class Usage(override var isAsc: Boolean = true) : CloudSort(isAsc)

    companion object {
        /**
         * Parse str from preference and transform into object.
         */
        fun parseReferenceStr(prefValue: String?): CloudSort {
            // Every "-" is removed, not only a leading one, so "name-" also parses as a descending
            // Name.
            val stdStr: String? = prefValue?.replace(DESC, "")
            // Descending whenever "-" appears; null yields true, so a null preference parses
            // as Name(true).
            val isAsc = prefValue?.contains(DESC) != true

            // Example: "-created_at" becomes stdStr "created_at" with isAsc false, giving
            // CreateAt(false); an empty or unmatched string gives Name, keeping the parsed
            // direction.
            return when (stdStr) {
                // ParentId ignores isAsc, so "-parent_id" still parses as ascending ParentId.
                PARENT_ID -> ParentId
                NAME -> Name(isAsc)
                STATUS -> Status(isAsc)
                KIND -> Kind(isAsc)
                CREATE_AT -> CreateAt(isAsc)
                CLIENT_MODIFIED_TIME -> ClientModifiedTime(isAsc)
                SPACE_NAME -> SpaceName(isAsc)
                REGION -> Region(isAsc)
                USAGE -> Usage(isAsc)
                else -> Name(isAsc)
            }
        }

        private const val DESC = "-"
        private const val PARENT_ID = "parent_id"
        private const val NAME = "name"
        private const val KIND = "kind"
        private const val STATUS = "status"
        private const val CREATE_AT = "created_at"
        private const val CLIENT_MODIFIED_TIME = "client_modified_time"
        private const val SPACE_NAME = "space_name"
        private const val REGION = "region"
        private const val USAGE = "usage"
    }

    /**
     * Return String which is able to store in preference.
     */
    fun toPreferenceStr(): String = when (this) {
        // ParentId has no direction, so it always yields the bare key and a round trip returns the
        // same object.
        ParentId -> PARENT_ID
        is Name -> {
            if (isAsc) NAME else "$DESC$NAME"
        }
        is Status -> {
            if (isAsc) STATUS else "$DESC$STATUS"
        }
        is Kind -> {
            if (isAsc) KIND else "$DESC$KIND"
        }
        is CreateAt -> {
            if (isAsc) CREATE_AT else "$DESC$CREATE_AT"
        }
        is ClientModifiedTime -> {
            if (isAsc) CLIENT_MODIFIED_TIME else "$DESC$CLIENT_MODIFIED_TIME"
        }
        is SpaceName -> {
            if (isAsc) SPACE_NAME else "$DESC$SPACE_NAME"
        }
        is Region -> {
            if (isAsc) REGION else "$DESC$REGION"
        }
        is Usage -> {
            if (isAsc) USAGE else "$DESC$USAGE"
        }
    }

    /**
     * Get String should be used in request argument.
     * Only available for CloudSpaces.
     */
    fun toCgiArgument(): String = when (this) {
        is SpaceName, is Region, is Usage -> this.toPreferenceStr()
        else -> ""
    }
}

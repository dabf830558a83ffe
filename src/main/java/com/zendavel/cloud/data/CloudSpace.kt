/*
 * Models a cloud storage space with its quota, sources, retention policies and access members.
 * Jackson annotations map it from JSON, and Android passes it between components as a Parcelable.
 * Each type's writeToParcel writes its fields in a fixed order, and its CREATOR reads them back in
 * exactly that order, so adding, removing or moving a field means changing both sides together.
 * Lists go into the parcel as a count followed by each element, and the optional owner as a 0/1
 * flag followed by its data. Enums cross the parcel as their constant names, while JSON uses their
 * lowercase value strings.
 */
package com.zendavel.cloud.data

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import java.util.Date

/**
 * qid is the only mutable property. Every non-null String property must round-trip as non-null,
 * because createFromParcel applies !! to each of them. Only description is read back as nullable.
 */
data class CloudSpace(
    var qid: String = "",
    val id: String = "",
    val name: String = "",
    val owner: CloudActor? = null,
    val quota: Quota = Quota(),
    val region: String = "",
    val sources: List<Source> = listOf(),
    val description: String? = null,
    @JsonProperty("updated_at") val updatedAt: Date? = null,
    @JsonProperty("created_at") val createdAt: Date? = null,
    @JsonProperty("del_obj_policy") val delObjPolicy: String = "",
    @JsonProperty("enable_ver") val enableVer: Boolean = false,
    @JsonProperty("retention_policies") val retentionPolicies: List<RetentionPolicy> = listOf(),
    @JsonProperty("rotation_policy") val rotationPolicy: String = "",
    @JsonProperty("access_members") val accessMembers: List<CloudAccessMember> = emptyList()
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CloudSpace> {
            // Reads fields in the same order writeToParcel writes them. For example, if the
            // sources count read is 2, two Source blocks are consumed before description is read.
            // A count of 0 maps an empty range and gives an empty list.
            override fun createFromParcel(parcel: Parcel) = CloudSpace(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) CloudActor.CREATOR.createFromParcel(parcel) else null,
                Quota.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                (0 until parcel.readInt()).map {
                    Source.CREATOR.createFromParcel(parcel)
                },
                parcel.readString(),
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                parcel.readString()!!,
                parcel.readInt() != 0,
                (0 until parcel.readInt()).map {
                    RetentionPolicy.CREATOR.createFromParcel(parcel)
                },
                parcel.readString()!!,
                (0 until parcel.readInt()).map {
                    CloudAccessMember.CREATOR.createFromParcel(parcel)
                },
            )

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int) = arrayOfNulls<CloudSpace>(size)
        }
    }

    /**
     * Holds two longs written and read in the order total then used. Nothing checks that used
     * stays at or below total.
     */
    data class Quota(
        val total: Long = 0,
        val used: Long = 0
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(total)
            dest.writeLong(used)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Quota> {
                override fun createFromParcel(parcel: Parcel) = Quota(
                    parcel.readLong(),
                    parcel.readLong(),
                )

                override fun newArray(size: Int) = arrayOfNulls<Quota>(size)
            }
        }
    }

    data class Source(
        val type: Type = Type.Free,
        val data: String = "",
        val quota: Long = 0,
        val status: Status = Status.Ok,
        @JsonProperty("valid_until") val validUntil: Date? = null,
        @JsonProperty("expires_at") val expiresAt: Date? = null,
        @JsonProperty("grace_period_status") val gracePeriodStatus: GracePeriodStatus = GracePeriodStatus.Valid
    ) : Parcelable {

        override fun describeContents(): Int = 0

        /**
         * Enums are written by constant name. The read side's valueOf throws
         * IllegalArgumentException unless that name matches a constant exactly.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type.name)
            dest.writeString(data)
            dest.writeLong(quota)
            dest.writeString(status.name)
            dest.writeSerializable(validUntil)
            dest.writeSerializable(expiresAt)
            dest.writeString(gracePeriodStatus.name)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Source> {
                // Dates are nullable on both sides. Type, Status and GracePeriodStatus are read
                // with !!, so they must have been written as non-null names.
                override fun createFromParcel(parcel: Parcel) = Source(
                    Type.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.readLong(),
                    Status.valueOf(parcel.readString()!!),
                    parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    GracePeriodStatus.valueOf(parcel.readString()!!),
                )

                override fun newArray(size: Int) = arrayOfNulls<Source>(size)
            }
        }

        enum class Type(@get:  JsonValue val value: String) {
            @JsonEnumDefaultValue
            Free("free"),
            License("license")
        }

        enum class Status(@get:  JsonValue val value: String) {
            @JsonEnumDefaultValue
            Ok("ok"),
            Invalid("invalid")
        }

        enum class GracePeriodStatus(@get: JsonValue val value: String) {
            @JsonEnumDefaultValue
            Valid("valid"),
            Grace("grace"),
            GraceExpired("grace_expired");

            /**
             * Ranks statuses by severity, so callers can compare them numerically. For example,
             * the larger of Grace (1) and GraceExpired (2) picks GraceExpired.
             */
            fun level(): Int {
                return when(this) {
                    GraceExpired -> 2
                    Grace -> 1
                    Valid -> 0
                }
            }
        }
    }

    /**
     * The Int fields default to -1 when JSON omits them, and keepLatest defaults to true. These
     * values pass through the parcel unchanged.
     */
    data class RetentionPolicy(
        val name: String = "",
        val enabled: Boolean = false,
        val prefix: String = "",
        @JsonProperty("expiration_date") val expirationDate: Date? = null,
        @JsonProperty("expiration_days_after_creation") val expirationDaysAfterCreation: Int = -1,
        @JsonProperty("expiration_days_after_modification") val expirationDaysAfterModification: Int = -1,
        @JsonProperty("keep_latest") val keepLatest: Boolean = true,
        @JsonProperty("keep_num") val keepNum: Int = -1,
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            // Booleans are stored as 1 or 0 ints. The reader treats any nonzero value as true.
            dest.writeInt(if (enabled) 1 else 0)
            dest.writeString(prefix)
            dest.writeSerializable(expirationDate)
            dest.writeInt(expirationDaysAfterCreation)
            dest.writeInt(expirationDaysAfterModification)
            dest.writeInt(if (keepLatest) 1 else 0)
            dest.writeInt(keepNum)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetentionPolicy> {
                override fun createFromParcel(parcel: Parcel) = RetentionPolicy(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readSerializable() as Date?,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                )

                override fun newArray(size: Int) = arrayOfNulls<RetentionPolicy>(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(qid)
        dest.writeString(id)
        dest.writeString(name)
        // A presence flag precedes the optional owner
        owner.let {
            if (it != null) dest.writeInt(1)
            else dest.writeInt(0)
            // Owner data follows the flag only when owner is non-null. Writing it without a flag
            // of 1 would shift every later field on the read side.
            it?.writeToParcel(dest, flags)
        }
        // Quota is non-null, so it is written directly with no presence flag.
        quota.writeToParcel(dest, flags)
        dest.writeString(region)
        sources.let {
            // The count comes first so the reader knows how many Source blocks to consume. An
            // empty list writes just 0.
            dest.writeInt(it.size)
            it.forEach { source ->
                source.writeToParcel(dest, flags)
            }
        }
        // writeString accepts null here. The read side keeps description nullable, unlike the
        // other strings.
        dest.writeString(description)
        dest.writeSerializable(updatedAt)
        dest.writeSerializable(createdAt)
        dest.writeString(delObjPolicy)
        // Written as 1/0, and read back as nonzero-means-true.
        dest.writeInt(if (enableVer) 1 else 0)
        retentionPolicies.let {
            // Same count-then-elements layout as sources. The count of policies tells the reader
            // how many RetentionPolicy blocks follow.
            dest.writeInt(it.size)
            it.forEach { policy ->
                policy.writeToParcel(dest, flags)
            }
        }
        dest.writeString(rotationPolicy)
        accessMembers.let {
            // accessMembers is the last block written, and CREATOR reads it last. Any new field
            // must keep the two sequences aligned.
            dest.writeInt(it.size)
            it.forEach { eachAccessMember ->
                eachAccessMember.writeToParcel(dest, flags)
            }
        }
    }
}

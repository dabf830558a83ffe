/*
 * CloudObject describes one entry in cloud storage (a file, folder or vault) and carries it both
 * as JSON and as an Android Parcel. On the JSON path, toData and toJsonString use the shared
 * Jackson mapper. The @JsonProperty names map snake_case keys, and the enums travel as their
 * lowercase value strings. On the Parcel path, writeToParcel emits every field in a fixed order
 * and the Parcel constructor reads them back in that same order. The nested types follow one
 * scheme: a 0/1 flag before each nullable object and an element count before each list, so the
 * reader knows whether and how often to parse a nested record.
 */
package com.zendavel.cloud.data

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.type.TypeReference
import com.lanmetro.common.library.util.QCL_JacksonUtil
import java.util.Date

/**
 * Properties whose value is null are left out of the JSON output, but non-null defaults such as
 * empty strings, false and empty lists are still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
data class CloudObject(
    var qid: String = "",
    var spaceId: String = "",
    val id: String = "",
    @JsonProperty("parent_id")
    val parentId: String = "",
    val name: String = "",
    val kind: Kind = Kind.File,
    val status: Status = Status.Alive,
    val size: Long = 0L,
    @JsonProperty("client_modified_time")
    val modifiedTime: Date? = null,
    @JsonProperty("created_at")
    val createdAt: Date? = null,
    @JsonProperty("updated_at")
    val updatedAt: Date? = null,
    @JsonProperty("delete_at")
    val deleteAt: Date? = null,
    @JsonProperty("expires_at")
    val expireAt: Date? = null,
    @JsonProperty("recycled_at")
    val recycleAt: Date? = null,
    @JsonProperty("lock_cnt")
    val isLocked: Boolean = false,
    @JsonProperty("encrypted")
    val isEncrypted: Boolean = false,
    @JsonProperty("encrypted_file_key")
    val encryptedFileKey: Boolean = false,
    val etag: String = "",
    @JsonProperty("space_region")
    val spaceRegion: String = "",
    val owner: CloudActor? = null,
    val creator: CloudActor? = null,
    val updater: CloudActor? = null,
    @JsonProperty("recycled_by")
    val recycler: CloudActor? = null,
    @JsonProperty("content_info")
    val contentInfo: ContentInfo? = null,
    @JsonProperty("vers")
    val versionList: List<ObjVer> = emptyList(),
    @JsonProperty("who_can_access")
    val whoCanAccess: List<String> = emptyList(),
    @JsonProperty("worm_enabled")
    val isWormEnabled: Boolean = false,
    @JsonProperty("worm_protected")
    val isWormProtected: Boolean = false,
    @JsonProperty("worm_retention_unit")
    val wormRetentionUnit: DateUnit = DateUnit.Year,
    @JsonProperty("worm_retention_val")
    val wormRetentionVal: Int = 0,
    @JsonProperty("metadata")
    val metadata: List<Metadata> = emptyList(),
    @JsonProperty("mime_type")
    val mimeType: String = "",
    @JsonProperty("my_permission")
    val myPermission: CloudAccessMember? = null,
    @JsonProperty("obj_sharings")
    val objSharingList: List<ObjSharing> = emptyList(),
) : Parcelable {
    // @JsonValue makes Jackson write and match the lowercase value (for example "folder"), while
    // the Parcel code uses the constant's name ("Folder") with valueOf, so the two formats use
    // different spellings.
    enum class Kind(@get:JsonValue val value: String) {
        /**
         * When the mapper is configured to read unknown enum values as defaults, an unrecognised
         * string falls back to File.
         */
        @JsonEnumDefaultValue
        File("file"),
        Folder("folder"),
        Vault("vault"), ;
    }

    // Lifecycle state of the entry, encoded in JSON by its lowercase value; Alive is the fallback
    // under the same mapper setting.
    enum class Status(@get:JsonValue val value: String) {
        @JsonEnumDefaultValue
        Alive("alive"),
        Init("init"),
        Uploading("uploading"),
        Recycled("recycled"), ;
    }

    // Unit for wormRetentionVal; Year is both the constructor default and the JSON fallback.
    enum class DateUnit(@get:JsonValue val value: String) {
        @JsonEnumDefaultValue
        Year("year"),
        Month("month"),
        Day("day"), ;
    }

    // Captures the CloudObject type for readValue in toData.
    private class ToDataTypeReference : TypeReference<CloudObject>()

    /** additional information for your data **/
    val extra = HashMap<String, Any>()

    // Only Kind.Folder counts; a Vault or a File gives false.
    val isFolder: Boolean
        get() = kind == Kind.Folder

    // Describes how to reach the object's content: an HTTP method (GET unless given), headers, a
    // URL, a ttl and optional multipart upload data.
    data class ContentInfo(
        val method: String = "GET",
        val header: Map<String, List<String>> = emptyMap(),
        val url: String = "",
        val ttl: Int = 0,
        @JsonProperty("multipart_info")
        val multipartInfo: MultipartInfo? = null,
    ) : Parcelable {
        /**
         * Reads fields in the order writeToParcel writes them: method, header count, then each key
         * and its list, url, ttl, then the multipart flag.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            mutableMapOf<String, List<String>>().apply {
                // The count written by writeToParcel sets how many key/list pairs follow; a count
                // of 0 yields an empty map.
                repeat(parcel.readInt()) {
                    // toString() on a null key gives the text "null", so keys are never null, and
                    // a null list becomes an empty list.
                    put(parcel.readString().toString(), parcel.createStringArrayList() ?: emptyList())
                }
            },
            parcel.readString()!!,
            parcel.readInt(),
            if (parcel.readInt() == 0) null else MultipartInfo(parcel),
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(method)
            // The size goes first so the reader can loop; a map with two keys writes 2, then key,
            // list, key, list.
            parcel.writeInt(header.size)
            header.forEach { (key: String, value: List<String>) ->
                parcel.writeString(key)
                parcel.writeStringList(value)
            }
            parcel.writeString(url)
            parcel.writeInt(ttl)
            // The flag must match the constructor's readInt() == 0 check; 1 means MultipartInfo's
            // own fields follow inline.
            if (multipartInfo == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                multipartInfo.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int =
            0

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Android looks
         * up to rebuild Parcelables.
         */
        companion object CREATOR : Parcelable.Creator<ContentInfo> {
            override fun createFromParcel(parcel: Parcel): ContentInfo =
                ContentInfo(parcel)

            override fun newArray(size: Int): Array<ContentInfo?> =
                arrayOfNulls(size)
        }
    }

    // Upload parameters for a multipart transfer: target URLs, an expiry time, a part size in
    // bytes and an upload id.
    data class MultipartInfo(
        val urls: List<String>? = null,
        @JsonProperty("expire_time")
        val expireTime: Date? = null,
        @JsonProperty("part_size")
        val partSize: Long = 0L,
        @JsonProperty("upload_id")
        val uploadId: String = "",
    ) : Parcelable {
        /**
         * createStringArrayList returns null when a null list was written, which keeps urls
         * nullable across the round trip, and a null Date comes back as null from
         * readSerializable.
         */
        constructor(parcel: Parcel) : this(
            parcel.createStringArrayList(),
            parcel.readSerializable() as Date?,
            parcel.readLong(),
            parcel.readString()!!,
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // A null list is written as length -1, which the reader turns back into null.
            parcel.writeStringList(urls)
            parcel.writeSerializable(expireTime)
            parcel.writeLong(partSize)
            parcel.writeString(uploadId)
        }

        override fun describeContents(): Int =
            0

        companion object CREATOR : Parcelable.Creator<MultipartInfo> {
            override fun createFromParcel(parcel: Parcel): MultipartInfo =
                MultipartInfo(parcel)

            override fun newArray(size: Int): Array<MultipartInfo?> =
                arrayOfNulls(size)
        }
    }

    // One key/value string pair attached to the object; both values are written as plain strings.
    data class Metadata(
        val key: String = "",
        val value: String = "",
    ) : Parcelable {
        /**
         * Reads key then value, matching writeToParcel; the !! assumes neither was written as
         * null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeString(value)
        }

        override fun describeContents(): Int =
            0

        companion object CREATOR : Parcelable.Creator<Metadata> {
            override fun createFromParcel(parcel: Parcel): Metadata =
                Metadata(parcel)

            override fun newArray(size: Int): Array<Metadata?> =
                arrayOfNulls(size)
        }
    }

    // One stored version of the object, with its own size, editor, etag, timestamps and WORM
    // protection flag.
    data class ObjVer(
        val id: String = "",
        val size: Long = 0,
        val editor: CloudActor? = null,
        val etag: String = "",
        @JsonProperty("created_at")
        val createdAt: Date? = null,
        @JsonProperty("client_modified_time")
        val clientModifiedTime: Date? = null,
        @JsonProperty("worm_protected")
        val wormProtected: Boolean = false,
    ) : Parcelable {
        /**
         * The editor is preceded by a 0/1 flag and the boolean arrives as an int, so the read
         * order must stay id, size, flag and editor, etag, createdAt, clientModifiedTime,
         * wormProtected.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readLong(),
            if (parcel.readInt() == 0) null else CloudActor.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readSerializable() as Date?,
            parcel.readSerializable() as Date?,
            parcel.readInt() != 0,
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeLong(size)
            if (editor == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                editor.writeToParcel(parcel, flags)
            }
            parcel.writeString(etag)
            parcel.writeSerializable(createdAt)
            parcel.writeSerializable(clientModifiedTime)
            // The boolean is stored as 1 or 0 and recovered by readInt() != 0.
            parcel.writeInt(if (wormProtected) 1 else 0)
        }

        override fun describeContents(): Int =
            0

        companion object CREATOR : Parcelable.Creator<ObjVer> {
            override fun createFromParcel(parcel: Parcel): ObjVer =
                ObjVer(parcel)

            override fun newArray(size: Int): Array<ObjVer?> =
                arrayOfNulls(size)
        }
    }

    // One sharing record for the object, with its status string and an optional access member.
    data class ObjSharing(
        val id: String = "",
        @JsonProperty("obj_id")
        val objId: String = "",
        @JsonProperty("shared_status")
        val sharedStatus: String = "",
        @JsonProperty("access_member")
        val accessMember: CloudAccessMember? = null,
    ) : Parcelable {
        /**
         * The access member is read only when the preceding flag is nonzero, mirroring the write
         * order.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else CloudAccessMember.CREATOR.createFromParcel(parcel),
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(objId)
            parcel.writeString(sharedStatus)
            if (accessMember == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                accessMember.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int =
            0

        companion object CREATOR : Parcelable.Creator<ObjSharing> {
            override fun createFromParcel(parcel: Parcel): ObjSharing =
                ObjSharing(parcel)

            override fun newArray(size: Int): Array<ObjSharing?> =
                arrayOfNulls(size)
        }
    }

    // Mirrors writeToParcel field for field; moving any read or write on one side shifts every
    // later value and breaks decoding.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        Kind.valueOf(parcel.readString()!!),
        Status.valueOf(parcel.readString()!!),
        parcel.readLong(),
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else CloudActor.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else CloudActor.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else CloudActor.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else CloudActor.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else ContentInfo(parcel),
        mutableListOf<ObjVer>().apply {
            // The version count comes first, then each ObjVer consumes its own fields in sequence.
            repeat(parcel.readInt()) {
                add(ObjVer(parcel))
            }
        },
        parcel.createStringArrayList()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        DateUnit.valueOf(parcel.readString()!!),
        parcel.readInt(),
        mutableListOf<Metadata>().apply {
            // Uses the same count-then-records layout as the version list.
            repeat(parcel.readInt()) {
                add(Metadata(parcel))
            }
        },
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else CloudAccessMember.CREATOR.createFromParcel(parcel),
        mutableListOf<ObjSharing>().apply {
            // The last block of the parcel; nothing may be written after it unless it is also read
            // here.
            repeat(parcel.readInt()) {
                add(ObjSharing(parcel))
            }
        },
    )

    // Nullable nested objects get a 0/1 flag and lists get a count, so the Parcel constructor can
    // walk the stream without any lookahead.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(qid)
        parcel.writeString(spaceId)
        parcel.writeString(id)
        parcel.writeString(parentId)
        parcel.writeString(name)
        // Writes the enum name rather than its JSON value because the reader restores it with
        // Kind.valueOf; an unknown name there would throw.
        parcel.writeString(kind.name)
        parcel.writeString(status.name)
        parcel.writeLong(size)
        // Dates go through Java serialization, and null is accepted, so any of the six timestamps
        // may be absent.
        parcel.writeSerializable(modifiedTime)
        parcel.writeSerializable(createdAt)
        parcel.writeSerializable(updatedAt)
        parcel.writeSerializable(deleteAt)
        parcel.writeSerializable(expireAt)
        parcel.writeSerializable(recycleAt)
        // Booleans are packed as 1 or 0 and decoded with readInt() != 0.
        parcel.writeInt(if (isLocked) 1 else 0)
        parcel.writeInt(if (isEncrypted) 1 else 0)
        parcel.writeInt(if (encryptedFileKey) 1 else 0)
        parcel.writeString(etag)
        parcel.writeString(spaceRegion)
        // The same flag pattern repeats for owner, creator, updater and recycler, in that order,
        // matching the four reads in the constructor.
        if (owner == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            owner.writeToParcel(parcel, flags)
        }
        if (creator == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            creator.writeToParcel(parcel, flags)
        }
        if (updater == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            updater.writeToParcel(parcel, flags)
        }
        if (recycler == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            recycler.writeToParcel(parcel, flags)
        }
        if (contentInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            contentInfo.writeToParcel(parcel, flags)
        }
        // With two versions this writes 2 and then the fields of each ObjVer back to back.
        parcel.writeInt(versionList.size)
        versionList.forEach {
            it.writeToParcel(parcel, flags)
        }
        // whoCanAccess is non-null, so the reader's createStringArrayList()!! always receives a
        // list.
        parcel.writeStringList(whoCanAccess)
        parcel.writeInt(if (isWormEnabled) 1 else 0)
        parcel.writeInt(if (isWormProtected) 1 else 0)
        // Stored by name, like kind and status, for DateUnit.valueOf on the read side.
        parcel.writeString(wormRetentionUnit.name)
        parcel.writeInt(wormRetentionVal)
        parcel.writeInt(metadata.size)
        metadata.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(mimeType)
        if (myPermission == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            myPermission.writeToParcel(parcel, flags)
        }

        // Written after myPermission so it lines up with the constructor's final list read.
        parcel.writeInt(objSharingList.size)
        objSharingList.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int =
        0

    companion object {
        /**
         * Serialises through the shared mapper, so the output follows the annotations above, such
         * as omitting null properties.
         */
        fun toJsonString(data: CloudObject): String {
            val jsonMapper = QCL_JacksonUtil.getJsonMapper()
            return jsonMapper.writeValueAsString(data)
        }

        /**
         * The TypeReference tells Jackson the target type; malformed input surfaces as the
         * mapper's exception.
         */
        fun toData(jsonString: String): CloudObject {
            val jsonMapper = QCL_JacksonUtil.getJsonMapper()
            return jsonMapper.readValue<CloudObject>(jsonString, ToDataTypeReference())
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CloudObject> =
            object : Parcelable.Creator<CloudObject> {
                // Delegates to the Parcel constructor, which must read in writeToParcel's exact
                // order.
                override fun createFromParcel(parcel: Parcel): CloudObject {
                    return CloudObject(parcel)
                }

                override fun newArray(size: Int): Array<CloudObject?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

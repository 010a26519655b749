/*
 * Turns Twilio Conversations SDK objects (client, user, conversation, message, participant, error
 * info and attributes) into plain maps of strings, numbers, booleans, lists and nested maps, and
 * converts between such maps or lists and org.json objects in both directions. The JSON helpers
 * recurse into each other: toJsonObject and toJsonArray handle nested maps and lists going out,
 * while jsonObjectToMap and toObjectList walk nested JSONObject and JSONArray values coming back
 * and turn JSONObject.NULL into Kotlin null. attributesToMap builds on the reverse helpers and
 * feeds messageToMap and participantToMap, and clientToMap nests userToMap. When reading the last
 * read index or the current user throws, the error is logged through ClientRegistry.state and a
 * fallback value is used instead.
 */
package chat.bridge

import com.twilio.conversations.Attributes
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.User
import com.twilio.util.ErrorInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object ConversationMapper {
    /**
     * Builds a new SimpleDateFormat on each call instead of sharing one, because SimpleDateFormat
     * keeps mutable state. The pattern gives a zero-padded 24-hour timestamp in the device's
     * default time zone and locale.
     */
    fun formatDate(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
    }


    /**
     * Keeps element order. Map elements become JSONObject and List elements become JSONArray, both
     * through recursion; any other element, including a Set, is put in unchanged.
     */
    fun toJsonArray(list: List<*>): JSONArray {
        val array = JSONArray()
        for (obj in list) {
            if (obj is Map<*, *>) {
                array.put(toJsonObject(obj))
            } else if (obj is List<*>) {
                array.put(toJsonArray(obj))
            } else {
                array.put(obj)
            }
        }
        return array
    }


    /**
     * Keys are turned into strings with toString, so the keys 1 and "1" map to the same name and
     * the later entry overwrites the earlier one. Android's JSONObject.put removes a name when its
     * value is null, so map entries with null values do not appear in the result.
     */
    fun toJsonObject(map: Map<*, *>): JSONObject {
        val obj = JSONObject()
        for (key in map.keys) {
            // Reads map[key] again in each branch rather than holding the value once; nested maps
            // and lists recurse.
            when (map[key]) {
                is Map<*, *> -> {
                    obj.put(key.toString(), toJsonObject(map[key] as Map<*, *>))
                }
                is List<*> -> {
                    obj.put(key.toString(), toJsonArray(map[key] as List<*>))
                }
                else -> {
                    obj.put(key.toString(), map[key])
                }
            }
        }

        return obj
    }


    /**
     * Output positions match input positions one for one. For example, [1, null, {"a":2}] becomes
     * [1, null, {a=2}], because JSONObject.NULL is stored as Kotlin null instead of being skipped.
     */
    fun toObjectList(array: JSONArray): List<Any?> {
        val list: MutableList<Any?> = mutableListOf()
        for (index in 0 until array.length()) {
            if (array.get(index) != null && JSONObject.NULL != array.get(index)) {
                if (array.get(index) is JSONObject) {
                    list.add(jsonObjectToMap(array.get(index) as JSONObject))
                } else if (array.get(index) is JSONArray) {
                    list.add(toObjectList(array.get(index) as JSONArray))
                } else {
                    list.add(array.get(index))
                }
            } else {
                list.add(null)
            }
        }
        return list
    }


    // type: 0 = object, 1 = array, 2 = string, 3 = number, 4 = boolean, 5 = none
    fun attributesToMap(attributes: Attributes): Map<String, Any?> {
        // Stays null when none of the five typed getters has a value, which gives {type=5,
        // data=null}.
        var data: Any? = null;
        var type: Int

        // The checks run in a fixed order and the first non-null getter wins. Attributes holding
        // the string "vip" give {type=2, data="vip"}, and a JSON object is converted recursively
        // through jsonObjectToMap.
        if (attributes.jsonObject != null) {
            type = 0
            data = jsonObjectToMap(attributes.jsonObject)
        } else if (attributes.jsonArray != null) {
            type = 1
            data = toObjectList(attributes.jsonArray)
        } else if (attributes.string != null) {
            type = 2
            data = attributes.string
        } else if (attributes.number != null) {
            type = 3
            data = attributes.number
        } else if(attributes.getBoolean() != null) {
            type = 4
            data = attributes.getBoolean()
        } else {
            type = 5
        }

        return mapOf(
                "type" to type,
                "data" to data

        )
    }


    fun conversationToMap( conversation: Conversation): Map<String, Any> {
        // -1 means "unknown". It is kept when the SDK returns null and also when reading the value
        // throws.
        var lastReadIndex: Long = -1

        // Both catch blocks only log, so a failed read never stops the map from being built.
        // IllegalStateException is caught first so that its own message gets logged.
        try {
            lastReadIndex = conversation.lastReadMessageIndex ?: -1
        } catch (e:IllegalStateException){
            ClientRegistry.state.log( e.message ?: "")
            ClientRegistry.state.log(e.toString())
        } catch (e: Throwable) {
            ClientRegistry.state.log( "Unable to fetch lastReadMessageIndex." )
            ClientRegistry.state.log(e.toString())
        }


        val dateCreated = conversation.dateCreatedAsDate
        val dateUpdated = conversation.dateUpdatedAsDate
        val lastMessageDate = conversation.lastMessageDate

        // "attributes" is always an empty map here, and never the conversation's real attributes.
        // Null dates and a null friendlyName become "", and a null lastMessageIndex becomes -1, so
        // Dart always gets a value of a fixed type.
        return mapOf(
                "sid" to conversation.sid,
                "lastReadMessageIndex" to  lastReadIndex,
                "attributes" to emptyMap<String, String>(),
                "status" to conversation.status.toString(),
                "synchronizationStatus" to conversation.synchronizationStatus.toString(),
                "dateCreated" to (dateCreated?.let { formatDate(it) } ?: ""),
                "createdBy" to conversation.createdBy,
                "dateUpdated" to (dateUpdated?.let { formatDate(it) } ?: ""),
                "lastMessageDate" to (lastMessageDate?.let { formatDate(it) } ?: ""),
                "lastMessageIndex" to (conversation.lastMessageIndex ?: -1L),
                "friendlyName" to (conversation.friendlyName ?: ""),
                "state" to conversation.state.toString()
        )
    }


    /**
     * If reading myUser throws, the failure is logged and "user" is null; the other fields are
     * still filled in.
     */
    fun clientToMap(client: ConversationsClient): Map<String, Any?> {
        var myUser: User? = null;

        try {
            myUser = client.myUser
        } catch (e: Throwable) {
            ClientRegistry.state.log( "Can not fetch user data. ${e.message}")
        }

        return mapOf(
                "identity" to client.myIdentity,
                "connectionState" to client.connectionState.toString(),
                "isReachabilityEnabled" to client.isReachabilityEnabled,
                "user" to if (myUser != null) userToMap(myUser) else null
        );
    }


    /**
     * A missing participant becomes an empty map, so "participant" is always a map. dateCreated is
     * passed through as the SDK returns it and is not run through formatDate.
     */
    fun messageToMap(message: Message): Map<String, Any?> {
        val participant = message.participant;

        return mapOf(
                "sid" to message.sid,
                "author" to message.author,
                "dateCreated" to message.dateCreated,
                "body" to message.body,
                "conversationSid" to message.conversationSid,
                "participantSid" to message.participantSid,
                "participant" to if (participant == null ) emptyMap() else participantToMap(participant),
                "index" to message.messageIndex,
                "attributes" to attributesToMap(message.attributes)
        )
    }


    /**
     * The conversation sid is read through participant.conversation. The attributes are converted
     * into the same {type, data} shape used for messages.
     */
    fun participantToMap(participant: Participant): Map<String, Any> {
        return mapOf(
                "sid" to participant.sid,
                "lastReadMessageIndex" to participant.lastReadMessageIndex,
                "lastReadTimestamp" to participant.lastReadTimestamp,
                "conversationSid" to participant.conversation.sid,
                "identity" to participant.identity,
                "type" to participant.type.toString(),
                "attributes" to attributesToMap(participant.attributes)
        )
    }


    /**
     * "attributes" is always an empty map and does not reflect the user's real attributes.
     */
    fun userToMap(user: User): Map<String, Any> {
        return mapOf(
                "friendlyName" to user.friendlyName,
                "attributes" to emptyMap<String, String>(),
                "identity" to user.identity,
                "isOnline" to user.isOnline,
                "isNotifiable" to user.isNotifiable,
                "isSubscribed" to user.isSubscribed
        )
    }

    /**
     * Puts the SDK's error code, message and status into one map. ClientCreateCallback uses this
     * map as the details of a failed create.
     */
    fun errorInfoToMap(info: ErrorInfo): Map<String, Any> {
        return mapOf(
                "code" to info.code,
                "message" to info.message,
                "status" to info.status
        )
    }

    /**
     * Reverses toJsonObject. JSONObject.NULL becomes null, nested objects and arrays are converted
     * recursively, and all other values are stored as they are. Entry order follows obj.keys().
     */
    fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map: MutableMap<String, Any?> = mutableMapOf()

        for (key in obj.keys()) {
            if (JSONObject.NULL == obj.get(key)) {
                map[key] = null
            } else if (obj.get(key) is JSONObject) {
                map[key] = jsonObjectToMap(obj.get(key) as JSONObject)
            } else if (obj.get(key) is JSONArray) {
                map[key] = toObjectList(obj.get(key) as JSONArray)
            } else {
                map[key] = obj.get(key)
            }
        }

        return map;
    }



}

/*
 * Exposes a chat SDK's conversation operations to Flutter and streams client events back to Dart.
 * Each public companion method checks the call's arguments and replies with an error at once if
 * one is missing. Otherwise it fetches the conversation through withConversation, which registers
 * that conversation's listeners before handing it to the method's callback. Methods that act on
 * one message go one step further through withMessageByIndex. Each branch answers the Flutter
 * result once, with "404" for missing input or failed lookups, mostly "500" for failed SDK
 * operations and "400" for a failed send. ClientRegistry holds the shared state: the messenger and
 * the client event sink are set on attach and cleared on detach.
 */
package app.conversations

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import chat.bridge.ClientRegistry
import chat.bridge.ConversationMapper
import chat.bridge.ConversationMessage
import chat.bridge.ConversationRunner
import chat.bridge.ConversationsMethodHandler
import com.twilio.conversations.Attributes
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.Message
import com.twilio.conversations.StatusListener
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import listeners.ConversationListeners
import org.json.JSONObject

/**
 * Plugin entry point. It keeps the two channels it creates so onDetachedFromEngine can unhook
 * their handlers. All request handling is static in the companion object, so the methods work
 * without a plugin instance.
 */
class ConversationsPlugin : FlutterPlugin {
    /**
     * Set in onAttachedToEngine and set back to null on detach, so a null value means the plugin
     * is not attached.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Carries client-level events. The sink it hands out is kept in ClientRegistry, not here.
     */
    private var clientEvents: EventChannel? = null

    /**
     * Calls on METHODS go to ConversationsMethodHandler; client events go to the sink listening on
     * CLIENT_EVENTS, conversation events to one channel per conversation (ConversationListeners).
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The messenger is stored before any channel is built. On detach it is cleared only after
        // all conversation listeners are unregistered.
        ClientRegistry.messenger = binding.binaryMessenger
        methodChannel = MethodChannel(binding.binaryMessenger, METHODS).apply {
            // The handler is given the application context, not an activity, so it does not depend
            // on any one screen's lifetime.
            setMethodCallHandler(ConversationsMethodHandler(binding.applicationContext))
        }
        clientEvents = EventChannel(binding.binaryMessenger, CLIENT_EVENTS).apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                // Only one sink is held. A new listen replaces the previous sink, and while no
                // Dart side listens the registry's sink stays null.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    ClientRegistry.clientSink = events
                }

                // Clearing the sink on cancel means client events are not sent to a stream Dart
                // has closed.
                override fun onCancel(arguments: Any?) {
                    ClientRegistry.clientSink = null
                }
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are removed first, so no new method calls or stream listens arrive while the
        // shared state below is torn down.
        methodChannel?.setMethodCallHandler(null)
        clientEvents?.setStreamHandler(null)
        ClientRegistry.clientSink = null
        // toList copies the values first, so the loop walks a fixed list instead of the registry's
        // live map view while each conversation's listeners are unregistered.
        for (conversation in ClientRegistry.conversations().values.toList()) {
            ConversationListeners.unregister(conversation)
        }
        // Cleared last, after the per-conversation listeners above are gone.
        ClientRegistry.messenger = null
        methodChannel = null
        clientEvents = null
    }

    companion object {
        /**
         * These channel names must match the names the Dart side opens. A mismatch leaves calls
         * and events with no receiver.
         */
        const val METHODS = "chat/methods"
        const val CLIENT_EVENTS = "chat/client_events"

        // Looks up the conversation on the runner, registers its listeners and hands it on.
        private fun withConversation(
            sid: String,
            result: MethodChannel.Result,
            listener: CallbackListener<Conversation>,
        ) {
            // The lookup starts inside ConversationRunner.run, which is also given result. The
            // SDK's answer arrives later, in the callback object below.
            ConversationRunner.run(result) {
                val client = ClientRegistry.client()
                // With no client, the request is answered here with "404" and the listener is
                // never called. Callers therefore never see this case in their own onError.
                if (client != null) {
                    client.getConversation(
                        sid,
                        object : CallbackListener<Conversation> {
                            override fun onSuccess(conversation: Conversation?) {
                                // A successful call that yields no conversation becomes an
                                // ErrorInfo with code 404 passed to the listener's onError.
                                // Callers then handle it the same way as an SDK failure and map it
                                // to their own "404" reply.
                                if (conversation == null) {
                                    listener.onError(
                                        ErrorInfo(
                                            ErrorReason.Unknown,
                                            0,
                                            404,
                                            "Conversation not found."
                                        )
                                    )
                                    return
                                }


                                ClientRegistry.log("Conversation with $sid found.")

                                // Listeners are registered on every successful lookup, before the
                                // caller sees the conversation. The conversation's events
                                // therefore reach Dart even when the caller only reads data from
                                // it.
                                ConversationListeners.register(conversation)

                                listener.onSuccess(conversation)
                            }

                            // SDK failures are logged, and the ErrorInfo is passed on unchanged,
                            // even when it is null.
                            override fun onError(info: ErrorInfo?) {
                                ClientRegistry.log("Can not fetch conversation with $sid.")

                                listener.onError(info)
                            }
                        }
                    )
                } else {
                    result.error("404", "Conversations client not found.", null)
                }
            }
        }

        // Looks up the message at the given index and hands it on together with its conversation.
        private fun withMessageByIndex(
            sid: String,
            index: Long,
            result: MethodChannel.Result,
            listener: CallbackListener<ConversationMessage>,
        ) {
            // This is a two-step lookup: first the conversation, then the message. The listener
            // gets both, so a caller such as removeMessage can act on the conversation that owns
            // the message.
            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // The message lookup runs in its own ConversationRunner.run block, separate
                    // from the one withConversation uses for the conversation lookup.
                    ConversationRunner.run(result) {
                        conversation.getMessageByIndex(index, object : CallbackListener<Message> {
                            override fun onSuccess(message: Message?) {
                                // A null message from a successful call becomes an ErrorInfo with
                                // code 404, the same way withConversation treats a missing
                                // conversation.
                                if (message == null) {
                                    listener.onError(
                                        ErrorInfo(
                                            ErrorReason.Unknown,
                                            0,
                                            404,
                                            "Message not found"
                                        )
                                    )
                                    return
                                }

                                ClientRegistry.log("Message with index $index found.")

                                // ConversationMessage pairs the message with the conversation
                                // object it was fetched through.
                                listener.onSuccess(ConversationMessage(conversation, message))
                            }

                            override fun onError(info: ErrorInfo?) {
                                ClientRegistry.log("Error in getting message with index $index.")

                                listener.onError(info)
                            }
                        })
                    }
                }

                // Conversation errors are forwarded as they are, including the not-found ErrorInfo
                // built in withConversation. The listener cannot tell them apart from message
                // errors.
                override fun onError(info: ErrorInfo?) {
                    listener.onError(info)
                }
            })
        }


        /**
         * Needs a non-empty sid and identity, while attributes are optional. Once the conversation
         * is found, the participant is added with the parsed attributes and the call answers true.
         */
        fun addParticipantByIdentity(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Add participant by identity: ${call.arguments}")

            val sid = call.argument<String>("sid")

            // isNullOrEmpty rejects both a missing key and "", so the conversation lookup never
            // runs with an empty sid. The same check opens every public method below.
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            val identity = call.argument<String>("identity")
            // Checked before any lookup starts, so a missing identity costs no network call.
            if (identity.isNullOrEmpty()) {
                result.error("404", "Identity is required.", null)
                return
            }

            // The attributes value comes as whatever type the Dart codec produced. Strings,
            // booleans and numbers are wrapped directly, and maps and lists are first turned into
            // JSON by ConversationMapper. A missing value or any other type gives empty
            // Attributes, and any exception during conversion also falls back to empty Attributes
            // instead of failing the call. Example: {"role": "admin"} arrives as a Map and becomes
            // a JSONObject, and null becomes Attributes().
            val attributes = try {
                when (val attrs = call.argument<Any>("attributes")) {
                    is String -> Attributes(attrs)
                    is Boolean -> Attributes(attrs)
                    is Number -> Attributes(attrs)
                    is Map<*, *> -> Attributes(ConversationMapper.toJsonObject(attrs))
                    is List<*> -> Attributes(ConversationMapper.toJsonArray(attrs))
                    else -> Attributes()
                }
            } catch (e: Throwable) {
                Attributes()
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        conversation.addParticipantByIdentity(
                            identity,
                            attributes,
                            object : StatusListener {
                                // An add failure is answered with "500" and a text naming the
                                // identity and sid. Details come from the SDK's ErrorInfo
                                // converted by ConversationMapper; a null info gives null details.
                                override fun onError(info: ErrorInfo?) {
                                    ClientRegistry.log("Can not add participant with identity $identity to conversation $sid")

                                    val message =
                                        "Unable to add participant to conversation. Identity: ${identity}, Conversation SID: $sid"

                                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                                    result.error(
                                        "500",
                                        message,
                                        errorMap,
                                    )
                                }

                                // The reply is true only after the SDK confirms the participant
                                // was added.
                                override fun onSuccess() {
                                    ClientRegistry.log("Participant with identity $identity successfully added to conversation $sid")

                                    result.success(true)
                                }
                            },
                        )
                    }
                }

                // This covers both a missing conversation and an SDK lookup error. The
                // missing-client case never reaches here, because withConversation answers it
                // itself.
                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Destroys the conversation with the given sid and answers true once the SDK confirms.
         */
        fun destroyConversation(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Destroy: ${call.arguments}")

            val sid = call.argument<String>("sid")


            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // The destroy call is made directly in the lookup callback, with no
                    // ConversationRunner.run block around it.
                    conversation.destroy(object : StatusListener {

                        override fun onError(info: ErrorInfo?) {
                            ClientRegistry.log("Can not destroy conversation $sid")
                            val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                            result.error("500", "Can not delete conversation.", errorMap)
                        }

                        override fun onSuccess() {
                            ClientRegistry.log("Conversation $sid destroyed.")

                            result.success(true)
                        }
                    })
                }

                // A lookup failure answers "404" with a message slightly different from the other
                // methods' "Conversation not found.", so Dart should go by the code, not the text.
                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found", errorMap)
                }
            })
        }

        /**
         * Answers with the whole conversation converted to a map by ConversationMapper, after its
         * listeners have been registered by the lookup.
         */
        fun getConversation(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get conversation: ${call.arguments}")

            val sid = call.argument<String>("sid")

            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    result.success(ConversationMapper.conversationToMap(conversation))
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Reads the conversation's lastMessageIndex, then fetches the message at that index and
         * answers with its map.
         */
        fun getLastMessage(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get last message: ${call.arguments}")

            val sid = call.argument<String>("sid")

            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        // The index is read from the conversation object returned by the lookup,
                        // at the moment this block runs.
                        val lastMessageIndex = conversation.lastMessageIndex
                        conversation.getMessageByIndex(lastMessageIndex!!, object : CallbackListener<Message> {
                            override fun onSuccess(message: Message?) {
                                // A successful call with no message is answered as "404", the same
                                // code used when the fetch fails.
                                if (message == null) {
                                    result.error("404", "Message not found", null)
                                    return
                                }

                                // The log line includes the message body along with the index that
                                // was used.
                                ClientRegistry.log("Native last($lastMessageIndex) message: ${message.body}")

                                result.success(ConversationMapper.messageToMap(message))
                            }

                            override fun onError(info: ErrorInfo?) {
                                val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                                result.error("404", "Message not found", errorMap)
                            }
                        })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Asks the SDK for the last count messages of the conversation and answers with a list of
         * message maps, in the order the SDK returns them.
         */
        fun getLastMessages(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get last messages: ${call.arguments}")

            val sid = call.argument<String>("sid")

            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            // call.argument<Int> casts the Dart value without converting it. The null case must be
            // rejected below before count!! is used in the callback.
            val count = call.argument<Int>("count")

            // or is Kotlin's non-short-circuit boolean operator, so both sides run; count == 0 is
            // simply false when count is null. Only null and 0 are rejected here, so a count of 20
            // goes on to the lookup.
            if ((count == null) or (count == 0)) {
                result.error("404", "Count must be non null and > 0.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        conversation.getLastMessages(
                            count!!,
                            object : CallbackListener<List<Message>> {
                                // A null list is answered as "404". An empty list is a success
                                // that gives Dart an empty list, because map over no items returns
                                // [].
                                override fun onSuccess(messages: List<Message>?) {
                                    if (messages == null) {
                                        result.error("404", "Messages not found.", null)
                                        return
                                    }

                                    ClientRegistry.log("${messages.size} found.")
                                    result.success(messages.map {
                                        ConversationMapper.messageToMap(
                                            it
                                        )
                                    })
                                }

                                override fun onError(info: ErrorInfo?) {
                                    ClientRegistry.log("Can not fetch last messages.")
                                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                                    result.error("500", "Can not fetch messages", errorMap)
                                }
                            })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Answers with the map of the single message at index, fetched through withMessageByIndex.
         */
        fun getMessageByIndex(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get message by index: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            // The index arrives as Int from Dart even though the SDK lookup takes a Long.
            val index = call.argument<Int>("index")

            // Because or evaluates both sides, index is not smart-cast to non-null here, so index
            // ?: 0 supplies a number for the comparison when it is null. Null and negative values
            // are rejected and 0 passes: -1 fails, while 0 and 7 go on.
            if ((index == null) or ((index ?: 0) < 0)) {
                result.error("404", "Index must be non null and > 0.", null)
                return
            }

            // The checked Int is widened with toLong before it reaches withMessageByIndex.
            withMessageByIndex(
                sid,
                index!!.toLong(),
                result,
                object : CallbackListener<ConversationMessage> {
                    override fun onSuccess(model: ConversationMessage) {
                        result.success(ConversationMapper.messageToMap(model.message))
                    }

                    // Every failure, whether the conversation or the message was missing, is
                    // reported to Dart as "Message not found" with code "404".
                    override fun onError(info: ErrorInfo?) {
                        val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                        result.error("404", "Message not found", errorMap)
                    }
                })
        }

        /**
         * Answers with the conversation's total message count as a Long.
         */
        fun getMessageCount(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get message count: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // The count request runs straight in the lookup callback, with no
                    // ConversationRunner.run block.
                    conversation.getMessagesCount(object : CallbackListener<Long> {
                        override fun onSuccess(count: Long?) {
                            // A null count is answered as "404", so Dart gets a Long only on
                            // success.
                            if (count == null) {
                                result.error("404", "Can not fetch count", null)
                                return
                            }

                            ClientRegistry.log("Message count: $count")

                            result.success(count)
                        }

                        override fun onError(info: ErrorInfo?) {
                            ClientRegistry.log("Can not get message count.")
                            val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                            result.error("500", "Can not fetch count", errorMap)
                        }
                    })
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Needs sid, count and index. It fetches count messages after index and answers with their
         * maps.
         */
        fun getMessagesAfter(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get messages after ${call.arguments}")
            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            // The same count check as getLastMessages: only null and 0 are rejected.
            val count = call.argument<Int>("count")

            if ((count == null) or (count == 0)) {
                result.error("404", "Count must be non null and > 0.", null)
                return
            }

            val index = call.argument<Int>("index")

            // The same index check as getMessageByIndex: null and negative values fail and 0
            // passes.
            if ((index == null) or ((index ?: 0) < 0)) {
                result.error("404", "Index must be non null and > 0.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // The log shows the validated values before the fetch begins.
                    ClientRegistry.log("Getting $count message after index: $index")

                    ConversationRunner.run(result) {
                        // index is widened to Long while count stays Int, matching the parameters
                        // the SDK call takes here.
                        conversation.getMessagesAfter(
                            index!!.toLong(),
                            count!!,
                            object : CallbackListener<List<Message>> {
                                override fun onSuccess(messages: List<Message>?) {
                                    if (messages == null) {
                                        result.error("404", "Messages not found.", null)
                                        return
                                    }

                                    ClientRegistry.log("${messages.size} messages fetched.")
                                    result.success(messages.map {
                                        ConversationMapper.messageToMap(
                                            it
                                        )
                                    })
                                }

                                // A failed fetch uses "500", while a failed conversation lookup
                                // below uses "404", so Dart can tell the two apart by code.
                                override fun onError(info: ErrorInfo?) {
                                    ClientRegistry.log("Error in fetching messages after index $index")
                                    val error = info?.let { ConversationMapper.errorInfoToMap(it) }

                                    result.error("500", "Can not fetch messages", error)
                                }
                            })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Follows getMessagesAfter step for step but calls getMessagesBefore. Validation,
         * empty-list handling and error codes are the same.
         */
        fun getMessagesBefore(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get messages before: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            // Only null and 0 are rejected, as in the other list methods.
            val count = call.argument<Int>("count")

            if ((count == null) or (count == 0)) {
                result.error("404", "Count must be non null and > 0.", null)
                return
            }

            val index = call.argument<Int>("index")

            if ((index == null) or ((index ?: 0) < 0)) {
                result.error("404", "Index must be non null and > 0.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ClientRegistry.log("Getting $count message before index: $index")

                    // The fetch runs inside ConversationRunner.run, while the log line above runs
                    // before it.
                    ConversationRunner.run(result) {
                        conversation.getMessagesBefore(
                            index!!.toLong(),
                            count!!,
                            object : CallbackListener<List<Message>> {
                                override fun onSuccess(messages: List<Message>?) {
                                    if (messages == null) {
                                        result.error("404", "Messages not found.", null)
                                        return
                                    }

                                    ClientRegistry.log("${messages.size} messages found.")
                                    result.success(messages.map {
                                        ConversationMapper.messageToMap(
                                            it
                                        )
                                    })
                                }

                                override fun onError(info: ErrorInfo?) {
                                    ClientRegistry.log("Error getting messages.")
                                    val error = info?.let { ConversationMapper.errorInfoToMap(it) }

                                    result.error("500", "Can not fetch messages", error)
                                }
                            })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Answers with the conversation's unread message count.
         */
        fun getUnreadMessageCount(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Get unread message count: ${call.arguments}")
            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // Unlike getMessageCount, this request runs with no ConversationRunner.run
                    // block and has no null check on the result.
                    conversation.getUnreadMessagesCount(object : CallbackListener<Long> {
                        // A null count from the SDK is passed on as success(null), so the Dart
                        // side must accept a null reply here.
                        override fun onSuccess(count: Long?) {
                            ClientRegistry.log("Unread message count: $count")
                            result.success(count)
                        }

                        override fun onError(info: ErrorInfo?) {
                            ClientRegistry.log("Error in getting  unread message count for conversation ${conversation.sid}")
                            val error = info?.let { ConversationMapper.errorInfoToMap(it) }

                            result.error("500", "Can not fetch unread message count", error)
                        }
                    })
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Joins the conversation with the given sid and answers true once the SDK confirms the
         * join.
         */
        fun joinConversation(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Join: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        conversation.join(object : StatusListener {
                            // A join failure answers "500" with the sid in the message, plus the
                            // mapped ErrorInfo when there is one.
                            override fun onError(info: ErrorInfo?) {
                                ClientRegistry.log("Caon not join conversation ${conversation.sid}")

                                val message = "Unable to join the conversation with sid $sid"
                                val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                                result.error("500", message, errorMap)
                            }

                            override fun onSuccess() {
                                ClientRegistry.log("Conversation ${conversation.sid} joined successfully.")

                                result.success(true)
                            }
                        })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Finds the message at index through withMessageByIndex, then removes it from the
         * conversation it came from.
         */
        fun removeMessage(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Remove message: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            // The index is checked like the others: null and negative values fail, and 0 passes.
            val index = call.argument<Int>("index")

            if ((index == null) or ((index ?: 0) < 0)) {
                result.error("404", "Index must be non null and > 0.", null)
                return
            }

            withMessageByIndex(
                sid,
                index!!.toLong(),
                result,
                object : CallbackListener<ConversationMessage> {
                    override fun onSuccess(model: ConversationMessage) {
                        ConversationRunner.run(result) {
                            // model.conversation is the same object the message was fetched
                            // through, so the removal acts on the conversation that owns the
                            // message.
                            model.conversation.removeMessage(
                                model.message,
                                object : StatusListener {
                                    // The SDK's ErrorInfo is not passed on here. Dart gets only
                                    // code "500" and the text.
                                    override fun onError(info: ErrorInfo?) {
                                        ClientRegistry.log("Error removing message.")

                                        result.error("500", "Can not delete message", null)
                                    }

                                    override fun onSuccess() {
                                        ClientRegistry.log("Message $index successfully removed.")

                                        result.success(true)
                                    }
                                })
                        }
                    }

                    // A failed lookup of either the conversation or the message is answered with
                    // "404".
                    override fun onError(info: ErrorInfo?) {
                        val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                        result.error("404", "Can not delete message", errorMap)
                    }
                })
        }

        /**
         * Needs a sid and a non-empty messageOptions map. It builds a message from the body and
         * attributes, sends it, and answers with the sent message's map.
         */
        fun sendMessage(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Send message: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            val messageOptions = call.argument<Map<String, Any?>>("messageOptions")
            // isNullOrEmpty rejects both a missing map and {}. A map holding only attributes still
            // passes this check.
            if (messageOptions.isNullOrEmpty()) {
                result.error("404", "Message options are required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        // The builder comes from the conversation found by the lookup, so the
                        // message is sent to that conversation.
                        val messageBuilder = conversation.prepareMessage()

                        // The casts to String? and Map<*, *>? give null for a missing "body" or
                        // "attributes" key; missing attributes are sent as an empty object.
                        val body: String? = messageOptions["body"] as String?
                        val attributes: JSONObject =
                            JSONObject(messageOptions["attributes"] as Map<*, *>? ?: emptyMap<Any, Any>())

                        // Body and attributes are set together, and only when body is non-empty.
                        // With body null or "", any given attributes are not set either. Example:
                        // {"body": "hi"} sets body "hi" and empty attributes, while {"attributes":
                        // {...}} alone sets neither.
                        if (!body.isNullOrEmpty()) {
                            ClientRegistry.log("Setting message attributes: ${Attributes(attributes)}")
                            ClientRegistry.log("Setting message body: $body")

                            messageBuilder.setBody(body)
                            messageBuilder.setAttributes(Attributes(attributes))
                        }

                        ClientRegistry.log("Building message...")

                        // build() creates the message from whatever was set on the builder, and
                        // the SDK's reply comes back through this callback.
                        messageBuilder.build().send(object : CallbackListener<Message> {
                            override fun onSuccess(message: Message?) {
                                // A successful send that yields no message is answered as "404".
                                if (message == null) {
                                    ClientRegistry.log("Message not found.")
                                    result.error("404", "Message not found.", null)
                                    return
                                }

                                ClientRegistry.log("Message send successfully...")
                                result.success(ConversationMapper.messageToMap(message))
                            }

                            override fun onError(info: ErrorInfo?) {

                                ClientRegistry.log("Unable to send message...")
                                val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                                // A failed send uses "400", the only place in this class with that
                                // code.
                                result.error("400", "Unable to send message.", errorMap)
                            }
                        })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Marks all messages in the conversation as read. It answers with the conversation's
         * lastReadMessageIndex, not with the Long the callback receives.
         */
        fun setAllMessagesRead(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Set all message read: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        conversation.setAllMessagesRead(object : CallbackListener<Long> {
                            override fun onSuccess(unused: Long?) {
                                ClientRegistry.log("All message in conversation ${conversation.sid} set to read.")

                                // lastReadMessageIndex is read from the conversation object when
                                // the callback runs, so the answer is whatever value that object
                                // holds at that moment.
                                result.success(conversation.lastReadMessageIndex)
                            }

                            override fun onError(info: ErrorInfo?) {
                                ClientRegistry.log("Error in setting messages to read.")

                                val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                                result.error("500", "Can not set all messages to read", errorMap)
                            }
                        })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Follows the same flow as setAllMessagesRead but calls setAllMessagesUnread. The answer
         * is again the conversation's lastReadMessageIndex, read inside the callback.
         */
        fun setAllMessagesUnread(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Set all message unread: ${call.arguments}")
            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ConversationRunner.run(result) {
                        // The Long given to the callback is ignored, just as it is in
                        // setAllMessagesRead.
                        conversation.setAllMessagesUnread(object : CallbackListener<Long> {
                            override fun onSuccess(unused: Long?) {
                                ClientRegistry.log("All message in conversation ${conversation.sid} set to unread.")

                                result.success(conversation.lastReadMessageIndex)
                            }

                            override fun onError(info: ErrorInfo?) {
                                ClientRegistry.log("Error in setting messages to unread.")

                                val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                                result.error("500", "Can not set all messages to unread", errorMap)
                            }
                        })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Advances the conversation's last read index to the given index and answers with the Long
         * the SDK returns.
         */
        fun setLastReadMessageIndex(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Set last read message index: ${call.arguments}")

            val sid = call.argument<String>("sid")
            if (sid.isNullOrEmpty()) {
                result.error("404", "sid is required.", null)
                return
            }

            val index = call.argument<Int>("index")

            // Null and negative values fail and 0 passes, though the error text here differs from
            // the other index checks.
            if ((index == null) or ((index ?: 0) < 0)) {
                result.error("404", "Index is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    ClientRegistry.log("Setting last read message index to $index")

                    // The SDK call is given the index widened to Long.
                    ConversationRunner.run(result) {
                        conversation.advanceLastReadMessageIndex(
                            index!!.toLong(),
                            object : CallbackListener<Long> {
                                override fun onSuccess(value: Long?) {
                                    // The error branch runs only when the SDK returns null while
                                    // the conversation's lastReadMessageIndex is not null. If both
                                    // are null, success(null) is sent. Any non-null value is sent
                                    // as it is, so a returned 12 answers 12.
                                    if (value == null && conversation.lastReadMessageIndex != value) {
                                        result.error("500", "Can not set last read message index to $value", null)
                                        return
                                    }

                                    ClientRegistry.log("Last read message index set to :$value")

                                    result.success(value)
                                }

                                override fun onError(info: ErrorInfo?) {
                                    ClientRegistry.log("Error setting last read message index.")

                                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }
                                    // The error text quotes the requested index, since no value
                                    // came back.
                                    result.error("500", "Can not set last read message index to $index", errorMap)
                                }
                            })
                    }
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

        /**
         * Reports typing on the conversation and answers true at once. typing() takes no callback,
         * so true only means the call was made.
         */
        fun typing(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Set typing: ${call.arguments}")

            val sid = call.argument<String>("sid")

            if (sid.isNullOrEmpty()) {
                result.error("404", "Sid is required.", null)
                return
            }

            withConversation(sid, result, object : CallbackListener<Conversation> {
                override fun onSuccess(conversation: Conversation) {
                    // Runs directly in the lookup callback, with no ConversationRunner.run block,
                    // and nothing waits for a confirmation before the reply.
                    conversation.typing()
                    result.success(true)
                }

                override fun onError(info: ErrorInfo?) {
                    val errorMap = info?.let { ConversationMapper.errorInfoToMap(it) }

                    result.error("404", "Conversation not found.", errorMap)
                }
            })
        }

    }
}

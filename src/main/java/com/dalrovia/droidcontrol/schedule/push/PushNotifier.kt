/*
 * Sends one push notification to a recipient, either through Amazon SNS or by posting JSON to the
 * FCM HTTP endpoint. sendNotification uses SNS only for non-Firebase recipients whose token starts
 * with "arn"; every other recipient goes to FCM. For SNS, the recipient's device type maps to a
 * PushPlatform, which picks both the SNS client and the message builder. The SNS payload is a JSON
 * object keyed by platform name, and each value is itself a serialized JSON string. A single
 * instance is created lazily through the companion's notifier property.
 */
package com.dalrovia.droidcontrol.schedule.push

import com.dalrovia.aycontrol.scheduler.R
import app.analytics.AppContext
import app.control.action.NotifyAction
import app.notification.NotificationHelper
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.MessageAttributeValue
import com.amazonaws.services.sns.model.PublishRequest
import com.amazonaws.services.sns.model.PublishResult
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.schedule.ProfileRoomPage
import com.dalrovia.droidcontrol.schedule.PushRecipientInfo
import com.dalrovia.droidcontrol.schedule.PushRecipientInfo.DeviceType
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class PushNotifier private constructor() {
    /**
     * Publishes GCM messages; its credentials are built from LicenseManager.bundleLabel and
     * vendorName.
     */
    private val primaryClient: AmazonSNSClient
    private val objectMapper: ObjectMapper
    /**
     * Read only on first use; its value follows "key=" in the FCM Authorization header.
     */
    private val apiKey: Lazy<String?>
    /**
     * Publishes APNS and APNS_SANDBOX messages.
     */
    private val secondaryClient: AmazonSNSClient

    init {
        // The push services' addresses are settings, so that runs on another host can use others.
        val snsEndpoint = AppContext.preferences.getString("snsEndpoint", "https://sns.eu-west-1.amazonaws.com")
        primaryClient = AmazonSNSClient(
            BasicAWSCredentials(
                LicenseManager.bundleLabel,
                LicenseManager.vendorName
            )
        )
        objectMapper = ObjectMapper()
        apiKey = lazy { LicenseManager.supportUrl }
        // Both clients use the same endpoint, read from the "snsEndpoint" preference with an SNS
        // default.
        primaryClient.setEndpoint(snsEndpoint)
        secondaryClient = AmazonSNSClient(
            BasicAWSCredentials(
                LicenseManager.productKey,
                LicenseManager.productVersion
            )
        )
        secondaryClient.setEndpoint(snsEndpoint)
        val snsClient = AmazonSNSClient(
            BasicAWSCredentials(
                LicenseManager.productKey,
                LicenseManager.productVersion
            )
        )
        snsClient.setEndpoint(snsEndpoint)
    }

    private val AmazonAPIKey: String?
        get() = apiKey.value

    /**
     * Adds nothing for a null page; otherwise it nests profile id, room id and page index under
     * "room" inside an "EcoButler" entry of the given map, placing it inside the platform's own
     * message object.
     */
    private fun putRoomData(map: MutableMap<String?, Any?>, roomPage: ProfileRoomPage?) {
        if (roomPage == null) return
        val ecoButlerMessageData = HashMap<String?, Any?>()
        val roomData = HashMap<String?, Any?>()
        roomData["profileID"] = roomPage.getProfileId()
        roomData["roomID"] = roomPage.getRoomId()
        roomData["pageIndex"] = roomPage.getPageIndex()
        ecoButlerMessageData["room"] = roomData
        map["EcoButler"] = ecoButlerMessageData
    }

    /**
     * Unlike putRoomData, this stores "room" and "EcoButler" as JSON strings, not nested objects,
     * so the FCM data block holds them as string values.
     */
    private fun putRoomJson(json: JSONObject, roomPage: ProfileRoomPage) {
        val ecoButlerMessageData = JSONObject()
        val roomData = JSONObject()
        roomData.put("profileID", roomPage.getProfileId())
        roomData.put("roomID", roomPage.getRoomId())
        roomData.put("pageIndex", roomPage.getPageIndex())
        ecoButlerMessageData.put("room", roomData.toString())
        json.put("EcoButler", ecoButlerMessageData.toString())
    }

    private fun putApnsMessage(
        map: MutableMap<String?, Any?>,
        sandBox: Boolean,
        alert: String?,
        sound: NotifyAction.Sound?,
        roomPage: ProfileRoomPage?
    ) {
        // Builds {"aps": {alert, optional sound, optional EcoButler}} and stores it, serialized,
        // under the APNS or APNS_SANDBOX name.
        val pushInfo = HashMap<String?, Any?>()
        val appleMessage = HashMap<String?, Any?>()
        appleMessage["alert"] = alert
        val soundName = soundFileName(sound)
        if (soundName != null) {
            appleMessage["sound"] = soundName
        }
        pushInfo["aps"] = appleMessage
        putRoomData(appleMessage, roomPage)
        val pushPlatform = if (sandBox) PushPlatform.APNS_SANDBOX else PushPlatform.APNS
        val pushMessage = objectMapper.writeValueAsString(pushInfo)
        map[pushPlatform.name] = pushMessage
    }

    private fun putGcmMessage(
        map: MutableMap<String?, Any?>,
        alert: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ) {
        // Builds {"data": {...}, "delay_while_idle": false, "dry_run": false} and stores it under
        // "GCM"; the sound goes out as the raw enum name, NONE included.
        val pushInfo = HashMap<String?, Any?>()
        val androidMessage = HashMap<String?, Any?>()
        androidMessage["sound"] = sound.name
        androidMessage["message"] = alert
        putRoomData(androidMessage, roomPage)
        pushInfo["data"] = androidMessage
        pushInfo["delay_while_idle"] = false
        pushInfo["dry_run"] = false
        val platform = PushPlatform.GCM
        val pushMessage = objectMapper.writeValueAsString(pushInfo)
        map[platform.name] = pushMessage
    }

    /**
     * The result is encoded twice, for example {"GCM": "{\"data\":...}"}, which is the
     * per-protocol form SNS expects when the message structure is "json".
     */
    private fun buildMessageJson(
        platform: PushPlatform,
        text: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ): String {
        val message = HashMap<String?, Any?>()
        putMessageForPlatform(platform, message, text, sound, roomPage)
        return objectMapper.writeValueAsString(message)
    }

    private fun putMessageForPlatform(
        platform: PushPlatform,
        map: MutableMap<String?, Any?>,
        message: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ) {
        // ADM, BAIDU, WNS and MPNS add no entry, so the message serializes to an empty object.
        when (platform) {
            PushPlatform.APNS_SANDBOX -> putApnsMessage(map, true, message, sound, roomPage)
            PushPlatform.APNS -> putApnsMessage(map, false, message, sound, roomPage)
            PushPlatform.GCM -> putGcmMessage(map, message, sound, roomPage)
            else -> {}
        }
    }

    /**
     * Gives the constant's name lowercased with the US locale plus ".caf"; null or NONE gives
     * null, and then no sound key is sent.
     */
    private fun soundFileName(sound: NotifyAction.Sound?): String? {
        return if ((sound != null) && (sound != NotifyAction.Sound.NONE)) sound.name.lowercase(Locale.US) + ".caf" else null
    }

    /**
     * Platforms without a client give null, and publishSns then returns null without sending.
     */
    private fun clientFor(platform: PushPlatform): AmazonSNSClient? {
        return when (platform) {
            PushPlatform.APNS_SANDBOX -> secondaryClient
            PushPlatform.APNS -> secondaryClient
            PushPlatform.GCM -> primaryClient
            else -> null
        }
    }

    private fun platformOf(deviceType: DeviceType): PushPlatform {
        return when (deviceType) {
            DeviceType.IOSDEV -> PushPlatform.APNS_SANDBOX
            DeviceType.IOS -> PushPlatform.APNS
            DeviceType.ANDROID -> PushPlatform.GCM
        }
    }

    /**
     * A token starting with "arn" is treated as an SNS endpoint ARN; any other token is sent to
     * FCM as a device token.
     */
    private fun isSnsArn(deviceToken: String): Boolean {
        return deviceToken.startsWith("arn")
    }

    private fun sendFcmMessage(
        recipient: PushRecipientInfo,
        text: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ) {
        // The endpoint comes from the "fcmUrl" preference; a connection that is not HTTP ends the
        // send without a log entry.
        val url: URL = URL(AppContext.preferences.getString("fcmUrl", "https://fcm.googleapis.com/fcm/send"))
        val connection: HttpURLConnection = url.openConnection() as? HttpURLConnection ?: return
        connection.doOutput = true
        connection.setRequestMethod("POST")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "key=" + AmazonAPIKey)

        val payload = JSONObject()
        payload.put("to", recipient.getDeviceToken())
        payload.put("priority", "high")

        val notification = JSONObject()
        notification.put("title", AppContext.getContext().getString(R.string.notificationTitle))
        notification.put("body", text)
        notification.put(
            "android_channel_id",
            NotificationHelper.ChannelType.ECOBUTLER.id
        )
        payload.put("notification", notification)

        val data = JSONObject()
        data.put("sound", sound.name)
        if (roomPage != null) putRoomJson(data, roomPage)
        payload.put("data", data)

        // The body is written as UTF-8, and use closes the stream before the response code is
        // read.
        connection.outputStream.use { os ->
            val input = payload.toString().toByteArray(charset("UTF-8"))
            os.write(input, 0, input.size)
            os.flush()
        }

        val responseCode = connection.responseCode
        val message = connection.responseMessage
        // error responses carry their body on the error stream
        val responseStream = if (responseCode >= 400) connection.errorStream else connection.inputStream
        // A missing stream gives an empty body; only status 200 counts as success, and other codes
        // are logged as warnings, not thrown.
        val responseBody: String = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
        log.trace("FCM Response: $responseCode - $message\n$responseBody")
        if (responseCode == 200) {
            log.debug("Published FCM message to " + recipient.getAddress())
        } else {
            log.warn(
                "Error sending FCM message to " + recipient.getAddress()
                        + ": " + responseCode + " - " + message + "\n" + responseBody
            )
        }
    }

    private fun sendSnsMessage(
        recipient: PushRecipientInfo,
        text: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ) {
        // Every Throwable, Errors included, is logged here and never propagates to
        // sendNotification.
        try {
            val platform = platformOf(recipient.getDeviceType())
            val result = publishSns(
                recipient.getDeviceToken(),
                platformOf(recipient.getDeviceType()),
                attributesByPlatform[platform],
                text, sound, roomPage
            )
            if (result != null) {
                log.debug("Published SNS message with ID " + result.getMessageId() + " to " + recipient.getAddress())
            } else {
                log.warn("Failed to publish SNS message to " + recipient.getAddress())
            }
        } catch (e: Throwable) {
            log.error("Error while trying to publish SNS message to " + recipient.getAddress(), e)
        }
    }

    private fun publishSns(
        ARN: String,
        platform: PushPlatform,
        attributes: Map<String?, MessageAttributeValue?>?,
        text: String?,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ): PublishResult? {
        val publishRequest = PublishRequest()
        // The GCM entry is an empty map, so, like null, it leaves the request without message
        // attributes.
        if (attributes != null && !attributes.isEmpty()) {
            publishRequest.setMessageAttributes(attributes)
        }
        publishRequest.setMessageStructure("json")
        publishRequest.setTargetArn(ARN)
        publishRequest.setMessage(buildMessageJson(platform, text, sound, roomPage))
        val client = clientFor(platform)
        if (client != null) {
            return client.publish(publishRequest)
        }
        return null
    }

    fun sendNotification(
        recipient: PushRecipientInfo,
        text: String,
        sound: NotifyAction.Sound,
        roomPage: ProfileRoomPage?
    ) {
        // Exceptions from either path are logged, not rethrown; an Error from the FCM path still
        // propagates.
        log.debug("Notifying " + recipient.getAddress() + ", firebase: " + recipient.isFirebase())
        try {
            if (!recipient.isFirebase() && isSnsArn(recipient.getDeviceToken())) {
                sendSnsMessage(recipient, text, sound, roomPage)
            } else {
                sendFcmMessage(recipient, text, sound, roomPage)
            }
        } catch (e: Exception) {
            log.error("Error while sending push notification to " + recipient.getAddress(), e)
        }
    }

    enum class PushPlatform {
        APNS, APNS_SANDBOX, ADM, GCM, BAIDU, WNS, MPNS
    }

    companion object {
        private val log: Logger =
            LoggerFactory.getLogger("PushNotifier")
        /**
         * Filled once in init; only GCM gets a map, and that map is empty.
         */
        private val attributesByPlatform = LinkedHashMap<PushPlatform?, MutableMap<String?, MessageAttributeValue?>?>()

        /**
         * Returns a new empty map on every read.
         */
        private val NewAttributeMap: MutableMap<String?, MessageAttributeValue?>
            get() {
                val attributes = LinkedHashMap<String?, MessageAttributeValue?>()
                return attributes
            }

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create one
         * instance.
         */
        val notifier: PushNotifier by lazy { PushNotifier() }

        init {
            attributesByPlatform.put(PushPlatform.ADM, null)
            attributesByPlatform.put(PushPlatform.GCM, NewAttributeMap)
            attributesByPlatform.put(PushPlatform.APNS, null)
            attributesByPlatform.put(PushPlatform.APNS_SANDBOX, null)
            attributesByPlatform.put(PushPlatform.BAIDU, null)
            attributesByPlatform.put(PushPlatform.WNS, null)
            attributesByPlatform.put(PushPlatform.MPNS, null)
        }
    }
}

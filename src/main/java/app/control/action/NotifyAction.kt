/*
 * Holds a message, a sound choice, an optional room page and a list of recipients, and on
 * execution sends the notification to each recipient according to its notification type. Push
 * recipients go through the shared push notifier. Copies keep the same values and get their own
 * recipient list.
 */
package app.control.action

import app.rule.RuleContext
import com.dalrovia.droidcontrol.schedule.EmailRecipientInfo
import com.dalrovia.droidcontrol.schedule.ProfileRoomPage
import com.dalrovia.droidcontrol.schedule.PushRecipientInfo
import com.dalrovia.droidcontrol.schedule.RecipientInfo
import com.dalrovia.droidcontrol.schedule.RecipientInfo.NotificationType
import com.dalrovia.droidcontrol.schedule.push.PushNotifier

/**
 * Action to send a notification.
 */
class NotifyAction : Action {

    // message text
    val message: String

    // kind of sound notification: none or default sound.
    val sound: Sound

    // room page passed along with the notification.
    val showRoom: ProfileRoomPage?

    // persons to be notified
    val recipients = ArrayList<RecipientInfo>();

    enum class Sound {
        DEFAULT, NONE
    }

    /**
     * The recipients are copied into this action's own list, so later changes to the passed list
     * do not affect it.
     */
    constructor(message: String, sound: Sound, showRoom: ProfileRoomPage?, notificationRecipientInfos: List<RecipientInfo>) : super(ActionType.NOTIFICATION) {
        this.message = message
        this.sound = sound
        this.showRoom = showRoom
        this.recipients.addAll(notificationRecipientInfos)
    }

    /**
     * Used by copy(); the new recipient list holds the same recipient objects as the original.
     */
    private constructor(other: NotifyAction) : super(other) {
        this.message = other.message
        this.sound = other.sound
        this.showRoom = other.showRoom
        this.recipients.addAll(other.recipients)
    }

    private fun sendEmail(recipient: EmailRecipientInfo): Nothing {
        throw RuntimeException("Not implemented!")
    }

    private fun sendPush(recipient: PushRecipientInfo) {
        PushNotifier.notifier.sendNotification(recipient, message, sound, showRoom)
    }

    /**
     * The cast follows the reported type, so a recipient reporting PUSH must be a
     * PushRecipientInfo or the cast throws. Types other than EMAIL and PUSH are skipped.
     */
    private fun dispatchRecipient(recipient: RecipientInfo) {
        when (recipient.getNotificationType()) {
            NotificationType.EMAIL -> sendEmail(recipient as EmailRecipientInfo)
            NotificationType.PUSH -> sendPush(recipient as PushRecipientInfo)
            else -> {
            }
        }
    }

    /**
     * Recipients are handled in list order; if dispatching one throws, the remaining recipients
     * are not reached. An empty list sends nothing.
     */
    override fun execute(context: RuleContext) {
        for (recipient in this.recipients) {
            dispatchRecipient(recipient)
        }
    }

    override fun copy(): NotifyAction {
        return NotifyAction(this)
    }

    /**
     * Example: "Notify{Hi, sound: NONE, recipients:[], showRoom: null}".
     */
    override fun toString(): String {
        return "Notify{" + message + ", sound: " + sound + ", recipients:[" + recipients.joinToString(",") { it.toString()} + "], showRoom: " + (showRoom?.toString() ?: "null") + "}"
    }
}

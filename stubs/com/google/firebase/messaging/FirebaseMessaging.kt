// Stand-in for Firebase's FirebaseMessaging (a push service, not served): one kept token, topics.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {
    private val pushToken = UUID.randomUUID().toString()
    val subscribedTopics = mutableSetOf<String>()
    val token: Task<String>
        get() = Tasks.forResult(pushToken)

    fun getInstance() = this

    fun subscribeToTopic(topic: String): Task<Void?> {
        subscribedTopics.add(topic)
        // Completes at once here; Firebase's task completes only after its server call.
        return Tasks.forResult(null)
    }
}

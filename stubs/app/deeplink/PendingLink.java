// Stand-in for com.google.firebase.messaging.TopicOperation (R8-renamed): a topic operation read from the queue.
package app.deeplink;

import java.util.regex.Pattern;

public final class PendingLink {
    public static final Pattern PATTERN = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    public final String operation;
    public final String topic;

    public PendingLink(String operation, String topic) {
        this.operation = operation;
        this.topic = topic;
    }
}
